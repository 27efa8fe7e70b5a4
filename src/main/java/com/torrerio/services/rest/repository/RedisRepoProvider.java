/*
 * Stores status objects in Redis under keys made of a group name, "@@" and an ID, each value
 * holding the object's class name, a separator and its FastJSON text so that get can rebuild the
 * object. init must succeed before save, get and the two listing methods, which otherwise throw
 * IllegalStateException; destroy closes the pool and resets that state. Beside Redis it keeps, per
 * group, an in-memory stack of up to 30 IDs, filled by save and, the first time a group is listed,
 * by a KEYS scan; remove takes IDs out of it.
 */
package com.torrerio.services.rest.repository;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrerio.services.repository.RepositoryProvider;
import com.torrerio.services.repository.RepositorySetting;
import com.torrerio.services.repository.RepositoryType;
import com.torrerio.services.util.FastJSONUtils;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.Tool;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.cal10n.LocLogger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisRepoProvider implements RepositoryProvider {

    /**
     * Per-group cap on cached IDs; at 30, addStatusKey drops the oldest before adding.
     */
    private static final int maxHistorySize = 30;
    /**
     * get splits each value at the first occurrence of this text, so the JSON after it may contain
     * the same text.
     */
    private static final String valueSeparator = ";;;value=";
    private static ResourceManager resourceManager = new ResourceManager("resource.rest");
    private static LocLogger logger = LogUtil.getLocLogger(RedisRepoProvider.class, resourceManager);
    private AtomicBoolean available = new AtomicBoolean(false);
    /**
     * IDs per group in insertion order, oldest at index 0; shared by save, the listing methods and
     * remove, and emptied by destroy.
     */
    private ConcurrentMap<String, Stack<String>> statusKeysByGroup = Maps.newConcurrentMap();
    private JedisPool jedisPool;
    private static final String keySeparator = "@@";
    private JedisPoolFactory poolFactory = new JedisPoolFactory() {
        @Override
        public JedisPool newJedisPool(JedisPoolConfig poolConfig, String host, int port, int timeOut, String password) {
            return new JedisPool(poolConfig, host, port, timeOut, password);
        }
    };

    /**
     * Takes effect only if called before init, because the factory is read only when init builds
     * the pool.
     */
    protected void setPoolFactory(JedisPoolFactory poolFactory) {
        this.poolFactory = poolFactory;
    }

    /**
     * Accepts only a RedisRepoSetting with a host and a positive port. Any earlier pool is
     * destroyed first, which also clears the cached IDs. The new pool is kept only if one
     * connection can be borrowed; otherwise it is destroyed again and false is returned.
     */
    @Override
    public boolean init(RepositorySetting repositorySetting) {
        if (!(repositorySetting instanceof RedisRepoSetting)) {
            return false;
        }
        RedisRepoSetting setting = (RedisRepoSetting) repositorySetting;
        if (!validateSetting(setting)) {
            return false;
        }

        destroy();
        jedisPool = createJedisPool(setting);
        // 能取到连接即视为可用
        try (Jedis jedis = jedisPool.getResource()) {
            available.set(true);
        } catch (Exception e) {
            logger.debug("jedisPool getResource exception  ", e);
            logger.warn("failed to connect to redis " + setting.host + ":" + setting.port);
            // Leaves jedisPool null and available false, so later calls fail in ensureAvailable.
            destroy();
            return false;
        }

        return true;
    }

    /**
     * Returns true only on an "OK" reply to SET, and only then records the ID in the group's
     * cache.
     */
    @Override
    public boolean save(String statusGroup, String statusID, Object status, int holdTime) {
        ensureAvailable();
        try (Jedis resource = jedisPool.getResource()) {
            // Example: an object of class a.B whose JSON is {"x":1} is stored as
            // "a.B;;;value={"x":1}".
            String okOrNot = resource.set(buildKey(statusGroup, statusID), status.getClass().getName() + valueSeparator + FastJSONUtils.toFastJson(status));
            if ("OK".equalsIgnoreCase(okOrNot)) {
                // 如果操作成功才记录 key
                addStatusKey(statusGroup, statusID);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Gets or creates the group's stack; putIfAbsent makes two concurrent creators share one
     * stack. IDs are not checked for duplicates, so saving one ID twice lists it twice. A 31st
     * entry removes the one at index 0.
     */
    private void addStatusKey(String statusGroup, String statusID) {
        Stack<String> statusKeys = new Stack<>();
        if (statusKeysByGroup.containsKey(statusGroup)) {
            statusKeys = statusKeysByGroup.get(statusGroup);
        } else {
            Stack<String> putValue = statusKeysByGroup.putIfAbsent(statusGroup, statusKeys);
            if (putValue != null) {
                statusKeys = putValue;
            }
        }

        if (statusKeys.size() >= maxHistorySize) {
            statusKeys.remove(0);
        }
        statusKeys.addElement(statusID);
    }

    /**
     * The first time a group is asked for, its stack is seeded from the matching Redis keys. Each
     * cached ID is then read through get, so an ID whose key is gone maps to null. A group already
     * cached (for example through save) is not rescanned.
     */
    @Override
    public Map<String, Object> getAllStatusObject(String statusGroup) {
        ensureAvailable();
        Map<String, Object> allStatus = Maps.newHashMap();
        if (!statusKeysByGroup.containsKey(statusGroup)) {
            // With no matching key nothing is added and the group stays uncached, so the next call
            // scans again.
            Set<String> statusKeySet = getKeys(statusGroup + keySeparator + "*");
            for (String key : statusKeySet) {
                // Cuts at the first "@@", e.g. "task@@42" gives "42".
                addStatusKey(statusGroup, extractIdFromKey(key));
            }
        }

        Stack<String> statusKeys = statusKeysByGroup.get(statusGroup);
        if (statusKeys != null) {
            for (String keyID : statusKeys) {
                allStatus.put(keyID, get(statusGroup, keyID));
            }
        }
        return allStatus;
    }

    /**
     * Same seeding as getAllStatusObject, but returns a copy of the cached IDs in insertion order
     * without reading their values.
     */
    @Override
    public List<String> getAllStatusKeys(String statusGroup) {
        ensureAvailable();
        List<String> allStatus = Lists.newArrayList();
        if (!statusKeysByGroup.containsKey(statusGroup)) {
            Set<String> statusKeySet = getKeys(statusGroup + keySeparator + "*");
            for (String key : statusKeySet) {
                addStatusKey(statusGroup, extractIdFromKey(key));
            }
        }
        Stack<String> statusKeys = statusKeysByGroup.get(statusGroup);
        if (statusKeys != null) {
            allStatus.addAll(statusKeys);
        }
        return allStatus;
    }

    /**
     * Returns null for a missing or empty value, for a value without the separator, or when the
     * class lookup returns null. Otherwise it parses the JSON into the loaded class.
     */
    @Override
    public Object get(String statusGroup, String statusID) {
        ensureAvailable();
        String key = buildKey(statusGroup, statusID);
        try (Jedis jedis = jedisPool.getResource()) {
            long start = System.currentTimeMillis();
            String value = jedis.get(key);
            long fetched = System.currentTimeMillis();
            logger.debug("get the string value from redis costs " + (fetched - start) + " ms");
            if (StringUtils.isEmpty(value)) {
                return null;
            }

            int valueIndex = value.indexOf(valueSeparator);
            if (valueIndex == -1) {
                return null;
            }
            String className = value.substring(0, valueIndex);
            String jsonString = value.substring(valueIndex + valueSeparator.length());
            Class<?> clazz = Tool.safeClassForName(className);
            if (clazz == null) {
                return null;
            }

            Object obj = FastJSONUtils.parse(jsonString, clazz);
            long parsed = System.currentTimeMillis();
            logger.debug("parse the json string value to java object costs " + (parsed - fetched) + " ms");
            logger.debug("");
            return obj;
        }
    }

    /**
     * The "XX" flag writes only if the key already exists; otherwise Redis returns no "OK", so the
     * result is false. The ID cache is not touched.
     */
    @Override
    public boolean update(String statusGroup, String statusID, Object status) {
        try (Jedis jedis = jedisPool.getResource()) {
            String okOrNot = jedis.set(buildKey(statusGroup, statusID), status.getClass().getName() + valueSeparator + FastJSONUtils.toFastJson(status), "XX");
            if ("OK".equalsIgnoreCase(okOrNot)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Removes the first matching ID from the group's cache even when Redis deleted nothing;
     * returns true only if at least one key was deleted.
     */
    @Override
    public boolean remove(String statusGroup, String statusID) {
        try (Jedis jedis = jedisPool.getResource()) {
            Long delCount = jedis.del(buildKey(statusGroup, statusID));
            // 从对应分组的栈中移除指定的 statusID
            if (statusKeysByGroup.containsKey(statusGroup)) {
                Stack<String> statusKeys = statusKeysByGroup.get(statusGroup);
                statusKeys.remove(statusID);
            }
            if (delCount > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * No-op without a pool; otherwise it closes the pool, clears every cached group and marks the
     * provider unavailable, so a later init starts fresh.
     */
    @Override
    public void destroy() {
        if (jedisPool != null) {
            jedisPool.destroy();
            jedisPool = null;
            statusKeysByGroup.clear();
            available.set(false);
        }
    }

    @Override
    public boolean contain(String statusGroup, String statusID) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.exists(buildKey(statusGroup, statusID));
        }
    }

    public Set<String> getKeys(String pattern) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.keys(pattern);
        }
    }

    interface JedisPoolFactory {
        JedisPool newJedisPool(JedisPoolConfig poolConfig, String host, int port, int timeOut, String password);
    }

    /**
     * Fills in a missing type as Redis, then rejects an empty host or a port of zero or below.
     */
    private boolean validateSetting(RedisRepoSetting setting) {
        if (setting.type == null) {
            setting.type = RepositoryType.Redis;
        }
        if (StringUtils.isEmpty(setting.host)) {
            return false;
        }
        if (setting.port <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Up to 128 connections with 32 kept idle, each tested on create, on borrow and while idle.
     * Idle connections older than 60 s are evicted by a run every 30 s that checks 3 at a time,
     * and borrowers wait when all are in use.
     */
    private JedisPool createJedisPool(RedisRepoSetting setting) {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(128);
        config.setMaxIdle(128);
        config.setMinIdle(32);
        config.setTestOnBorrow(true);
        config.setTestOnCreate(true);
        config.setTestWhileIdle(true);
        config.setMinEvictableIdleTimeMillis(Duration.ofSeconds(60).toMillis());
        config.setTimeBetweenEvictionRunsMillis(Duration.ofSeconds(30).toMillis());
        config.setNumTestsPerEvictionRun(3);
        config.setBlockWhenExhausted(true);

        return poolFactory.newJedisPool(config, setting.host, setting.port, 0, setting.password);
    }

    private String buildKey(String statusGroup, String statusID) {
        return statusGroup + keySeparator + statusID;
    }

    private String extractIdFromKey(String key) {
        if (key.indexOf(keySeparator) != -1) {
            return key.substring(key.indexOf(keySeparator) + keySeparator.length());
        }
        return key;
    }

    /**
     * Throws unless init has succeeded and destroy has not run since.
     */
    private void ensureAvailable() {
        if (!available.get()) {
            throw new IllegalStateException("the redis repo provider is not avaiable");
        }
    }

}
