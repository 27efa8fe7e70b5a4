package com.torrerio.services;

/**
 * 需要注入服务接口上下文的对象实现此接口。
 */
public interface InterfaceContextAware {

    /**
     * 返回注入的服务接口上下文。
     */
    InterfaceContext getInterfaceContext();

    /**
     * 注入服务接口上下文。
     */
    void setInterfaceContext(InterfaceContext interfaceContext);
}
