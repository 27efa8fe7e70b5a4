package com.torrerio.services.rest;

/**
 * POST 请求在资源上创建子资源（或添加内容）的结果。
 */
public class PostResult {

    /**
     * 子资源的内容，直接返回内容时使用。
     */
    public Object childContent;

    /**
     * 子资源的 ID。
     */
    public String childID;

    /**
     * 子资源的 URL（不含后缀）。
     */
    public String childUrl;

    /**
     * 自定义的结果。
     */
    public Object customResult;

    /**
     * 子资源是否异步计算。
     */
    public boolean isAsynchronizedReturn;
}
