/*
 * Serializable base for repository settings; type names the repository backend to use.
 */
package com.torrerio.services.repository;

import java.io.Serializable;

/**
 * 仓库提供者的设置基类。
 */
public class RepositorySetting implements Serializable {

    private static final long serialVersionUID = -2620306253400563471L;

    /**
     * 仓库类型。
     */
    public RepositoryType type;
}
