package com.torrerio.services.rest;

/**
 * 需要注入 {@link RestContext} 的扩展对象（如安全验证器）实现此接口。
 */
public interface ContextAware {

    /**
     * 注入 REST 上下文。
     */
    void setContext(RestContext context);
}
