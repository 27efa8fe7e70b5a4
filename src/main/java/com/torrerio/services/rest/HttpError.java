/*
 * Serializable error payload that pairs a status code with its text. Both are fixed at
 * construction, since the class has no setters.
 */
package com.torrerio.services.rest;

import java.io.Serializable;

/**
 * 请求出错时返回的错误信息：HTTP 状态码和错误描述。
 */
public class HttpError implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String errorMsg;

    public HttpError(int code, String errorMsg) {
        this.code = code;
        this.errorMsg = errorMsg;
    }

    /**
     * 返回 HTTP 状态码。
     */
    public int getCode() {
        return code;
    }

    /**
     * 返回错误描述。
     */
    public String getErrorMsg() {
        return errorMsg;
    }
}
