/*
 * Holds the Ehcache settings that EhcacheRepoProvider reads from public fields. Its protected
 * constants are the defaults that the provider's withDefaults fills in. Two factory presets build
 * complete settings: one disk-backed with a heap byte limit, one memory-only with an entry cap.
 */
package com.torrerio.services.rest.repository;

import com.torrerio.services.repository.RepositorySetting;
import com.torrerio.services.repository.RepositoryType;

import java.io.File;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class EhcacheRepoSetting extends RepositorySetting {

    private static final long serialVersionUID = 1668648886099847770L;
    protected static final String DEFAULT_CACHE_NAME = "smcache";
    protected static final String DIR_TMP = "java.io.tmpdir";
    /**
     * DIR_TMP holds the property name itself, not its value, so on Unix the default path string is
     * literally java.io.tmpdir/tmpResources.
     */
    protected static final String DEFAULT_DISK_STORE_PATH = DIR_TMP+File.separator+"tmpResources";
    protected static final String DEFAULT_PERSISTENCE_STRATEGY = "localtempswap";
    protected static final String DEFAULT_MEMORY_STORE_EVITION_POLICY = "LRU";
    protected static final String DEFAULT_MAX_BYTES_LOCALDISK = "10g";
    /**
     * 2 * 60 = 120 seconds between disk expiry scans.
     */
    protected static final int DEFAULT_DISK_EXPIRY_THREAD_INTERVAL_SECONDS = 2 * 60;
    protected static final int DEFAULT_DISK_SPOOL_BUFFER_SIZE_MB = 30;

    //当持久化策略为localtempswap时，配置磁盘可占用的字节数
    public String maxBytesLocalDisk;
    //当持久化策略为localtempswap时，配置磁盘缓存路径
    public String diskStorePath;
    //磁盘回收线程扫描的间隔
    public long diskExpiryThreadIntervalSeconds;
    //缓存组缓存对象个数
    public int maxElementsPerGroupInMemory;
    //缓存退移策略(LFU, LRU, FIFO), 默认LRU
    public String memoryStoreEvictionPolicy;
    //磁盘写入缓冲区大小(MB)
    public int diskSpoolBufferSizeMB;
    //最大堆内存
    public String maxBytesOnHeap;
    //持久化策略none, localtempswap, localrestartable, 默认localtempswap
    public String persistenceStrategy;
    //缓存组名
    public String name;

    /**
     * The type is set here, so the provider's null-type default only matters if a caller clears
     * it.
     */
    public EhcacheRepoSetting(){
        this.type = RepositoryType.Ehcache;
    }

    /**
     * Disk-backed preset with a 200m heap limit and a cap of -1, so save never applies a per-group
     * entry cap. Its name "defaultcache" differs from DEFAULT_CACHE_NAME.
     */
    public static EhcacheRepoSetting defaultSetting(){
        EhcacheRepoSetting setting = new EhcacheRepoSetting();
        setting.name = "defaultcache";
        setting.persistenceStrategy = DEFAULT_PERSISTENCE_STRATEGY;
        setting.diskStorePath = DEFAULT_DISK_STORE_PATH;
        setting.maxBytesLocalDisk = DEFAULT_MAX_BYTES_LOCALDISK;
        setting.diskExpiryThreadIntervalSeconds = DEFAULT_DISK_EXPIRY_THREAD_INTERVAL_SECONDS;
        setting.diskSpoolBufferSizeMB = DEFAULT_DISK_SPOOL_BUFFER_SIZE_MB;
        setting.maxBytesOnHeap = "200m";
        setting.maxElementsPerGroupInMemory = -1;
        setting.memoryStoreEvictionPolicy = DEFAULT_MEMORY_STORE_EVITION_POLICY;
        return setting;
    }

    /**
     * The "none" strategy makes withDefaults skip the disk defaults and init skip the disk store.
     * With no heap byte limit set, the 100-entry LRU cap per group is kept.
     */
    public static RepositorySetting memoryStoreSetting(){
        EhcacheRepoSetting setting = new EhcacheRepoSetting();
        setting.name = "memoryCache";
        setting.persistenceStrategy = "none";
        setting.maxElementsPerGroupInMemory = 100;
        setting.memoryStoreEvictionPolicy =  DEFAULT_MEMORY_STORE_EVITION_POLICY;
        return setting;
    }

    @Override
    public String toString() {
        // Reflection includes every field in the output, the inherited ones too.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * Always returns false.
     */
    public boolean shareable() {
        return false;
    }
}
