package com.torrerio.services.rest;

import com.torrerio.services.rest.resources.ResourceBase;

import org.restlet.Request;
import org.restlet.Response;

/**
 * HTTP 请求处理器，在资源上执行一种 HTTP 方法并填写响应。资源可通过 Spring bean 名称指定自己的处理器。
 */
public abstract class AbstractMethodHandler {

    /**
     * 处理 GET 请求。
     */
    public abstract void handleGet(ResourceBase resource, Request request, Response response);

    /**
     * 处理 PUT 请求。
     */
    public abstract void handlePut(ResourceBase resource, Request request, Response response);

    /**
     * 处理 POST 请求。
     */
    public abstract void handlePost(ResourceBase resource, Request request, Response response);

    /**
     * 处理 DELETE 请求。
     */
    public abstract void handleDelete(ResourceBase resource, Request request, Response response);

    /**
     * 处理 HEAD 请求。
     */
    public abstract void handleHead(ResourceBase resource, Request request, Response response);

    /**
     * 处理 OPTIONS 请求。
     */
    public abstract void handleOptions(ResourceBase resource, Request request, Response response);
}
