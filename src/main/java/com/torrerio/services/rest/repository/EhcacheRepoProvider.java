/*
 * Stores objects in Ehcache caches, using one cache per group name. init builds the CacheManager
 * from an EhcacheRepoSetting after filling in defaults, and must run before any other method. save
 * creates a group's cache lazily on its first write. get, contain and the status methods return
 * null, false or empty results for groups that do not exist yet. A shared listener calls dispose
 * on Disposable results held in ParamResultEntity values when entries are removed, expired or
 * evicted; destroy shuts the manager down.
 */
package com.torrerio.services.rest.repository;

import com.google.common.collect.Lists;
import com.torrerio.services.components.spi.Disposable;
import com.torrerio.services.repository.RepositoryProvider;
import com.torrerio.services.repository.RepositorySetting;
import com.torrerio.services.repository.RepositoryType;
import com.torrerio.services.rest.ParamResultEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.commons.lang3.StringUtils;

public class EhcacheRepoProvider implements RepositoryProvider {

    /**
     * Null until init succeeds; every other method dereferences it.
     */
    private CacheManager cacheManager;

    /**
     * The setting after withDefaults; save reads it whenever it configures a new group cache.
     */
    private EhcacheRepoSetting repoSetting;

    @Override
    public boolean init(RepositorySetting setting) {
        // Any other setting type is rejected without creating a manager.
        if(!(setting instanceof EhcacheRepoSetting)){
            return false;
        }

        this.repoSetting = withDefaults((EhcacheRepoSetting) setting);
        Configuration config = new Configuration();

        String name = EhcacheRepoSetting.DEFAULT_CACHE_NAME;
        if(!StringUtils.isEmpty(repoSetting.name)){
            name = repoSetting.name;
        }
        // The millisecond suffix gives each init's manager a distinct name, e.g. "smcache_"
        // followed by the current time.
        config.setName(name+"_"+System.currentTimeMillis());
        config.setUpdateCheck(false);
        config.setDynamicConfig(true);

        // A disk store path and a disk byte limit are configured only for the localtempswap
        // strategy (case-insensitive); other strategies get no disk store.
        if(EhcacheRepoSetting.DEFAULT_PERSISTENCE_STRATEGY.equalsIgnoreCase(repoSetting.persistenceStrategy)){
            config.diskStore(new DiskStoreConfiguration().path(repoSetting.diskStorePath));
            config.setMaxBytesLocalDisk(repoSetting.maxBytesLocalDisk);
        }

        // Sets a manager-wide heap byte limit from a size string such as "200m".
        if(!StringUtils.isEmpty(repoSetting.maxBytesOnHeap)){
            config.setMaxBytesLocalHeap(repoSetting.maxBytesOnHeap);
        }

        cacheManager = CacheManager.newInstance(config);
        return true;
    }

    @Override
    public Object get(String group, String id) {
        // getEhcache returns null for a group that has never been saved to, so the lookup yields
        // null.
        Ehcache cache = cacheManager.getEhcache(group);

        if(cache == null){
            return null;
        }

        Element element = cache.get(id);
        return element == null ? null : element.getObjectValue();
    }

    @Override
    public boolean contain(String group, String id) {
        Ehcache cache = cacheManager.getEhcache(group);
        if(cache == null){
            return false;
        }else{
            return cache.isKeyInCache(id);
        }
    }

    @Override
    public boolean save(String group, String id, Object entity, int cacheTime) {

        // The group's cache is created on the first save to that group and configured from
        // repoSetting.
        Ehcache ehcache = cacheManager.getCache(group);
        if(ehcache == null){
            CacheConfiguration cacheConfig = new CacheConfiguration();
            cacheConfig.name(group)
                    .memoryStoreEvictionPolicy(StringUtils.isEmpty(repoSetting.memoryStoreEvictionPolicy)?EhcacheRepoSetting.DEFAULT_MEMORY_STORE_EVITION_POLICY:repoSetting.memoryStoreEvictionPolicy)
                    .diskSpoolBufferSizeMB(repoSetting.diskSpoolBufferSizeMB)
                    .eternal(false);
            // The per-group entry cap applies only when positive. withDefaults sets it to -1
            // whenever a heap byte limit is set, so the two limits are never both configured.
            if(repoSetting.maxElementsPerGroupInMemory > 0){
                cacheConfig.maxEntriesLocalHeap(repoSetting.maxElementsPerGroupInMemory);
            }
            if(EhcacheRepoSetting.DEFAULT_PERSISTENCE_STRATEGY.equalsIgnoreCase(repoSetting.persistenceStrategy)){
                cacheConfig.persistence(new PersistenceConfiguration().strategy(PersistenceConfiguration.Strategy.LOCALTEMPSWAP));
            }
            if(repoSetting.diskExpiryThreadIntervalSeconds > 0){
                cacheConfig.diskExpiryThreadIntervalSeconds(repoSetting.diskExpiryThreadIntervalSeconds);
            }
            ehcache = new Cache(cacheConfig);

            ehcache.getCacheEventNotificationService().registerListener(new CacheEventListenerImpl());
            // addCacheIfAbsent returns the cache that is actually registered, which may be one
            // another caller added first; the put then goes to that cache.
            Ehcache added = cacheManager.addCacheIfAbsent(ehcache);
            if(added != null){
                ehcache = added;
            }
        }

        // cacheTime is used as both the time-to-idle and the time-to-live in seconds. With 60, the
        // entry expires after 60 seconds or after 60 idle seconds, whichever comes first. An
        // existing id is overwritten, and the method always reports true.
        ehcache.put(new Element(id,entity, cacheTime, cacheTime));
        return true;
    }

    @Override
    public Map<String, Object> getAllStatusObject(String group) {
        Ehcache cache = cacheManager.getEhcache(group);
        if (cache == null) {
            return new HashMap<String, Object>();
        }
        
        Map<String, Object> results = new HashMap<String, Object>();
        // Only keys whose element and value are both non-null are included; each key is cast to
        // String, so ids must be Strings.
        List<Object> keys = cache.getKeys();
        for (Object o : keys) {
            if (cache.get(o) != null && cache.get(o).getObjectValue() != null) {
                Object object = cache.get(o).getObjectValue();
                results.put((String) o, object);
            }
        }

        return results;
    }

    @Override
    public List<String> getAllStatusKeys(String group) {
        Ehcache cache = cacheManager.getEhcache(group);
        if (cache == null) {
            return Lists.newArrayList();
        }

        // Unlike getKeys, getKeysWithExpiryCheck leaves out expired keys.
        return cache.getKeysWithExpiryCheck();
    }

    @Override
    public boolean update(String group, String id, Object entity) {
        boolean result = false;

        // A null or empty group returns false, as does a missing group or id.
        if(!StringUtils.isEmpty(group)){
            Cache cache = cacheManager.getCache(group);
            if(cache == null){
                return false;
            }else{
                Element old = cache.get(id);
                if(old == null){
                    return false;
                }
                // Only the old time-to-live is copied, and it counts from the new element's
                // creation. A 60-second entry updated at second 50 therefore lives until second
                // 110, and its time-to-idle is not carried over.
                int timeToLive = old.getTimeToLive();
                Element element = new Element(id,entity);
                element.setTimeToLive(timeToLive);
                cache.put(element);
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean remove(String group, String id) {
        Cache cache = cacheManager.getCache(group);

        // A missing group or key counts as success and returns true; otherwise the result of
        // cache.remove is returned.
        if(cache != null&& cache.isKeyInCache(id)){
            return cache.remove(id);
        }else{
            return true;
        }
    }

    @Override
    public void destroy() {
        cacheManager.shutdown();
    }

    /**
     * Writes the defaults into the caller's setting object itself and returns that same object.
     */
    private EhcacheRepoSetting withDefaults(EhcacheRepoSetting setting){
        if(setting.type == null){
            setting.type = RepositoryType.Ehcache;
        }

        if(StringUtils.isEmpty(setting.name)){
            setting.name = EhcacheRepoSetting.DEFAULT_CACHE_NAME;
        }

        // With maxBytesOnHeap "200m" and a cap of 100, the cap becomes -1, and save then skips
        // maxEntriesLocalHeap.
        if(!StringUtils.isEmpty(setting.maxBytesOnHeap) && setting.maxElementsPerGroupInMemory > 0){
            setting.maxElementsPerGroupInMemory = -1;
        }

        if(StringUtils.isEmpty(setting.memoryStoreEvictionPolicy)){
            setting.memoryStoreEvictionPolicy = EhcacheRepoSetting.DEFAULT_MEMORY_STORE_EVITION_POLICY;
        }

        if(StringUtils.isEmpty(setting.persistenceStrategy)){
            setting.persistenceStrategy = EhcacheRepoSetting.DEFAULT_PERSISTENCE_STRATEGY;
        }

        // Disk defaults are filled in only for localtempswap; other strategies keep their disk
        // fields exactly as given.
        if(EhcacheRepoSetting.DEFAULT_PERSISTENCE_STRATEGY.equalsIgnoreCase(setting.persistenceStrategy)){
            if(StringUtils.isEmpty(setting.diskStorePath)){
                setting.diskStorePath = EhcacheRepoSetting.DEFAULT_DISK_STORE_PATH;
            }

            if(StringUtils.isEmpty(setting.maxBytesLocalDisk)){
                setting.maxBytesLocalDisk = EhcacheRepoSetting.DEFAULT_MAX_BYTES_LOCALDISK;
            }

            if(setting.diskExpiryThreadIntervalSeconds <= 0){
                setting.diskExpiryThreadIntervalSeconds = EhcacheRepoSetting.DEFAULT_DISK_EXPIRY_THREAD_INTERVAL_SECONDS;
            }

            if(setting.diskSpoolBufferSizeMB <= 0){
                setting.diskSpoolBufferSizeMB = EhcacheRepoSetting.DEFAULT_DISK_SPOOL_BUFFER_SIZE_MB;
            }

        }

        return setting;
    }

    /**
     * Releases resources held by cached results: removal, expiry and eviction each dispose a
     * Disposable arithResultObj inside a ParamResultEntity value. Put, update and removeAll do
     * nothing, and the listener holds no state, so clone returns a fresh instance.
     */
    private static class CacheEventListenerImpl implements CacheEventListener{
        @Override
        public void notifyElementRemoved(Ehcache ehcache, Element element) throws CacheException {
            Object object = element.getObjectValue();
            if (object instanceof ParamResultEntity) {
                Object arithResultObj = ((ParamResultEntity) object).arithResultObj;
                if (arithResultObj instanceof Disposable) {
                    ((Disposable) arithResultObj).dispose();
                }
            }
        }

        @Override
        public void notifyElementPut(Ehcache ehcache, Element element) throws CacheException {
            
        }

        @Override
        public void notifyElementUpdated(Ehcache ehcache, Element element) throws CacheException {
            
        }

        @Override
        public void notifyElementExpired(Ehcache ehcache, Element element) {
            Object object = element.getObjectValue();
            if (object instanceof ParamResultEntity) {
                Object arithResultObj = ((ParamResultEntity) object).arithResultObj;
                if (arithResultObj instanceof Disposable) {
                    ((Disposable) arithResultObj).dispose();
                }
            }
        }

        @Override
        public void notifyElementEvicted(Ehcache ehcache, Element element) {
            Object object = element.getObjectValue();
            if (object instanceof ParamResultEntity) {
                Object arithResultObj = ((ParamResultEntity) object).arithResultObj;
                if (arithResultObj instanceof Disposable) {
                    ((Disposable) arithResultObj).dispose();
                }
            }
        }

        @Override
        public void notifyRemoveAll(Ehcache ehcache) {
            
        }

        @Override
        public void dispose() {
            
        }

        @Override
        public CacheEventListenerImpl clone() {
            return new CacheEventListenerImpl();
        }

    }
}
