package com.torrerio.services.rest;

/**
 * POST 请求结果的类型。
 */
public enum PostResultType {
    /**
     * 创建了子资源。
     */
    CreateChild,
    /**
     * 创建了异步计算的结果资源。
     */
    createAsynchronizedResource,
    /**
     * 在资源自身上添加了内容。
     */
    AddContent
}
