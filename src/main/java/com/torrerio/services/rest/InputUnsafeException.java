/*
 * Always carries status 400 and a localized message, since its only constructor fixes both.
 */
package com.torrerio.services.rest;

import org.restlet.data.Status;

/**
 * 请求的输入不安全（如 JSONP 回调函数名含有非法内容）时抛出，响应状态为 400。
 */
public class InputUnsafeException extends HttpException {

    private static final long serialVersionUID = 1L;

    public InputUnsafeException() {
        // A new util ResourceManager is created on each construction to read the message.
        super(Status.CLIENT_ERROR_BAD_REQUEST, new com.torrerio.services.util.ResourceManager("resource/rest")
                .getMessage("InputUnsafeException.message"));
    }
}
