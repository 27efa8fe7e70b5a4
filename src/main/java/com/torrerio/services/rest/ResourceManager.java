/*
 * Collects resource configurations from each finder once, in the constructor, into one list.
 * getAllResourceConfigs returns that same shared object. A finder that is null is skipped, and one
 * that throws a RuntimeException is skipped with a logged warning, so one broken finder does not
 * stop the others from loading.
 */
package com.torrerio.services.rest;

import com.torrerio.services.rest.commontypes.ResourceConfigList;
import com.torrerio.services.rest.util.ResourceFinder;
import com.torrerio.services.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.cal10n.LocLogger;

/**
 * 资源配置管理器：汇总各资源查找器（ResourceFinder）找到的全部资源配置。
 * 查找器按给定顺序加载，同一配置 ID 以先找到的为准。
 */
public class ResourceManager {

    /**
     * Fully qualified because this class shares its simple name with the util message manager.
     */
    private static final com.torrerio.services.util.ResourceManager resources = new com.torrerio.services.util.ResourceManager(
            "resource/rest");
    private static final LocLogger logger = LogUtil.getLocLogger(ResourceManager.class, resources);

    private final List<ResourceFinder> resourceFinders;
    private final ResourceConfigList allResourceConfigs = new ResourceConfigList();

    public ResourceManager(List<ResourceFinder> resourceFinders) {
        // Copied so that later changes to the caller's list do not affect this manager; null means
        // no finders.
        this.resourceFinders = resourceFinders == null ? new ArrayList<ResourceFinder>()
                : new ArrayList<ResourceFinder>(resourceFinders);
        for (ResourceFinder finder : this.resourceFinders) {
            if (finder == null) {
                continue;
            }
            try {
                allResourceConfigs.add(finder.loadResource());
            } catch (RuntimeException e) {
                logger.warn(resources.getMessage("ResourceManager.loadResource.failed", finder.getClass().getName(),
                        e.getMessage()), e);
            }
        }
    }

    /**
     * @return 所有资源查找器找到的资源配置
     */
    public ResourceConfigList getAllResourceConfigs() {
        return allResourceConfigs;
    }
}
