package com.torrerio.services.rest.commontypes;

/**
 * 资源类型。
 */
public enum ResourceType {
    /**
     * 领域组件方法对应的算法资源。
     */
    DomainArithmeticResource
}
