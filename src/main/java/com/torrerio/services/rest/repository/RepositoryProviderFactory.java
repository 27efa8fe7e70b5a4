/*
 * Creates a repository provider of the given class by delegating to Tool.safeNewInstance.
 */
package com.torrerio.services.rest.repository;

import com.torrerio.services.repository.RepositoryProvider;
import com.torrerio.services.util.Tool;

public class RepositoryProviderFactory {

    public RepositoryProvider newInstance(Class<? extends RepositoryProvider> type) {
        return Tool.safeNewInstance(type);
    }
}
