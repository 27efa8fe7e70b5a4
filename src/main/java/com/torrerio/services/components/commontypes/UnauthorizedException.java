/*
 * Unchecked exception, so callers need not declare it; it carries only a message and no cause.
 */
package com.torrerio.services.components.commontypes;

/**
 * 未授权异常，调用者没有访问组件功能的权限时抛出。
 */
public class UnauthorizedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(String message) {
        super(message);
    }
}
