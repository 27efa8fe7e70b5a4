package com.torrerio.services.util;

/**
 * Global switches of the service, read from system properties.
 */
public final class ICNConstants {

    private static final String DISABLE_ACCESS_CONTROL_ALLOW_ORIGIN = "disableAccessControlAllowOrigin";

    private ICNConstants() {
    }

    /**
     * @return true when the system property "disableAccessControlAllowOrigin" is "true":
     *         then no Access-Control-Allow-Origin header is sent
     */
    public static boolean isDisableAccessControlAllowOrigin() {
        return Boolean.getBoolean(DISABLE_ACCESS_CONTROL_ALLOW_ORIGIN);
    }
}
