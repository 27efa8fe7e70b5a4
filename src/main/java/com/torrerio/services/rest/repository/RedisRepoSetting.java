/*
 * Holds the host, port, username and password for the Redis repository, set directly or through
 * chained setters, with the type preset to Redis.
 */
package com.torrerio.services.rest.repository;

import com.torrerio.services.repository.RepositorySetting;
import com.torrerio.services.repository.RepositoryType;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class RedisRepoSetting extends RepositorySetting {

    public String host;

    public int port;

    public String username;

    public String password;

    public RedisRepoSetting() {
        type = RepositoryType.Redis;
    }

    public RedisRepoSetting host(String host) {
        this.host = host;
        return this;
    }

    public RedisRepoSetting port(int port) {
        this.port = port;
        return this;
    }

    public RedisRepoSetting username(String username) {
        this.username = username;
        return this;
    }

    public RedisRepoSetting password(String password) {
        this.password = password;
        return this;
    }

    @Override
    public String toString() {
        // Lists every field by reflection in short-prefix style.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    public boolean shareable() {
        // Reports true for every instance.
        return true;
    }

}
