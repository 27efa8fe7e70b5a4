/*
 * Unchecked exception that carries the HTTP status for the error response; getErrorMsg returns the
 * exception message.
 */
package com.torrerio.services.rest;

import org.restlet.data.Status;

/**
 * 带 HTTP 状态的异常，由请求处理器转为错误响应。未指定状态时为 500（服务器内部错误）。
 */
public class HttpException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * This default is kept when no status is given or null is passed, so getErrorStatus never
     * returns null.
     */
    private Status errorStatus = Status.SERVER_ERROR_INTERNAL;

    public HttpException() {
        super();
    }

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Status status, String message) {
        super(message);
        setErrorStatus(status);
    }

    public HttpException(Status status, String message, Throwable cause) {
        super(message, cause);
        setErrorStatus(status);
    }

    /**
     * The numeric code is turned into a Restlet Status through Status.valueOf; for example, 404
     * gives the not-found status.
     */
    public HttpException(int statusCode, String message) {
        this(Status.valueOf(statusCode), message);
    }

    /**
     * 返回错误描述。
     */
    public String getErrorMsg() {
        return getMessage();
    }

    /**
     * 返回响应的 HTTP 状态。
     */
    public Status getErrorStatus() {
        return errorStatus;
    }

    /**
     * 设置响应的 HTTP 状态，为 null 时保持原状态。
     */
    public void setErrorStatus(Status errorStatus) {
        if (errorStatus != null) {
            this.errorStatus = errorStatus;
        }
    }
}
