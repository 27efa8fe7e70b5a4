package com.torrerio.services.rest.repository;

/**
 * HSQLDB 仓库的工具方法。
 */
public class HsqldbRepoUtils {

    private HsqldbRepoUtils() {
    }

    /**
     * 返回 HSQLDB 服务中一个数据库的 JDBC URL。
     */
    public static String getURL(String host, int port, String dbName) {
        return "jdbc:hsqldb:hsql://" + host + ":" + port + "/" + dbName;
    }
}
