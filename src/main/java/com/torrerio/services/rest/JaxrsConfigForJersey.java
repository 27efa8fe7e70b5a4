package com.torrerio.services.rest;

/**
 * Settings of the JAX-RS resources served by {@link JaxrsServletForJersey}, given by the InterfaceContext:
 * the default hold time (minutes) of temporary results and the origin sent in CORS headers.
 */
public class JaxrsConfigForJersey {
    private double defaultHoldTime;
    private String accessControlAllowOrigin;

    /**
     * Default hold time of temporary results in minutes; 0 when not set.
     */
    public double getDefaultHoldTime() {
        return defaultHoldTime;
    }

    public void setDefaultHoldTime(double defaultHoldTime) {
        this.defaultHoldTime = defaultHoldTime;
    }

    /**
     * Value of the Access-Control-Allow-Origin header; blank sends no CORS headers.
     */
    public String getAccessControlAllowOrigin() {
        return accessControlAllowOrigin;
    }

    public void setAccessControlAllowOrigin(String accessControlAllowOrigin) {
        this.accessControlAllowOrigin = accessControlAllowOrigin;
    }
}
