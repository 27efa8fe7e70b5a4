package com.torrerio.services.rest.util;

import com.torrerio.services.rest.commontypes.ResourceConfigList;

/**
 * 资源配置的来源，如资源配置文件、jar 包中的资源类或领域组件。
 */
public interface ResourceFinder {

    /**
     * 加载资源配置。
     *
     * @return 找到的资源配置，可能为 null。
     */
    ResourceConfigList loadResource();
}
