package com.torrerio.services.rest.repository;

import com.torrerio.services.repository.RepositoryProvider;
import com.torrerio.services.util.Tool;

public class RepositoryProviderFactory {

    public RepositoryProvider newInstance(Class<? extends RepositoryProvider> type) {
        RepositoryProvider repositoryProvider = (RepositoryProvider) Tool.safeNewInstance(type);
        if (repositoryProvider == null) {
            return null;
        }
        return repositoryProvider;
    }
}
