package com.torrerio.services.rest.commontypes;

/**
 * 子资源的描述信息。
 */
public class ChildResourceInfo {

    /**
     * 子资源的名称（URL 的最后一段）。
     */
    public String name;

    /**
     * 子资源的 URL。
     */
    public String path;

    /**
     * 子资源的配置 ID。
     */
    public String resourceConfigID;

    /**
     * 子资源的类型。
     */
    public ResourceType resourceType;

    /**
     * 子资源支持的表述格式（媒体类型名称）。
     */
    public String[] supportedMediaTypes;
}
