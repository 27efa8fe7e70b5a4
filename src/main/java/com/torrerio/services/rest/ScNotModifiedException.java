package com.torrerio.services.rest;

/**
 * Thrown by a JAX-RS resource to answer with a bare status, such as 304 Not Modified;
 * {@link ScNotModifiedExceptionMapper} turns it into the response.
 */
public class ScNotModifiedException extends RuntimeException {
    private static final long serialVersionUID = 4309862214577830812L;

    private final int httpStatus;

    public ScNotModifiedException(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
