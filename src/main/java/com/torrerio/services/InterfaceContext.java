package com.torrerio.services;

import java.util.List;

/**
 * 服务接口的上下文，向接口（如 REST 服务）提供组件对象和配置对象。
 */
public interface InterfaceContext {

    /**
     * 返回上下文中所有属于指定类型的组件对象。
     *
     * @param type 组件类型，传入 Object.class 时返回所有组件。
     * @return 组件列表，没有时返回空列表。
     */
    <T> List<T> getComponents(Class<T> type);

    /**
     * 返回指定类型的配置对象。
     *
     * @param type 配置类型。
     * @return 配置对象，没有时返回 null。
     */
    <T> T getConfig(Class<T> type);
}
