package com.torrerio.services.rest;

/**
 * 未授权时返回给客户端的结果。
 */
public class UnauthorizedResult {

    /**
     * 未授权的原因。
     */
    public String errorMsg;

    /**
     * Web 应用的上下文路径，用于指向登录页面。
     */
    public String contextPath;
}
