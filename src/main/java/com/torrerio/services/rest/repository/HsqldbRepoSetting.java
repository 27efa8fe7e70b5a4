/*
 * Holds the settings of an HSQLDB repository and tags itself with RepositoryType.Hsqldb in its
 * constructor.
 */
package com.torrerio.services.rest.repository;

import com.torrerio.services.repository.RepositorySetting;
import com.torrerio.services.repository.RepositoryType;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * HSQLDB 仓库的设置，可让提供者在本进程中启动 HSQLDB 服务。
 */
public class HsqldbRepoSetting extends RepositorySetting {

    private static final long serialVersionUID = 4130270926658815447L;

    private static final String DEFAULT_HOST = "localhost";

    private static final int DEFAULT_PORT = 9001;

    /**
     * host and port are not filled from the defaults: host stays null and port 0 until set, with
     * defaultHost() and defaultPort() for callers to apply.
     */
    public String host;

    public int port;

    //数据文件的根目录，为空时使用 java.io.tmpdir
    public String outputpath;

    //是否在本进程中启动 HSQLDB 服务
    public boolean startServer;

    public HsqldbRepoSetting() {
        type = RepositoryType.Hsqldb;
    }

    public static String defaultHost() {
        return DEFAULT_HOST;
    }

    public static int defaultPort() {
        return DEFAULT_PORT;
    }

    @Override
    public String toString() {
        // Reflection prints every field, host and outputpath included, in short-prefix style.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
