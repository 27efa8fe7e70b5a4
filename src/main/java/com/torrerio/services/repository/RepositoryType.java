/*
 * The three backend kinds a repository setting can name.
 */
package com.torrerio.services.repository;

/**
 * 仓库后端的类型。
 */
public enum RepositoryType {
    Ehcache, Redis, Hsqldb
}
