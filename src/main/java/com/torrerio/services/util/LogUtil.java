package com.torrerio.services.util;

import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * Makes the cal10n {@link LocLogger}s of the REST layer and logs exceptions on them.
 * <p>
 * A LocLogger logs a plain String message as it is; enum keys are looked up in its message bundle.
 */
public final class LogUtil {

    private static final ResourceManager DEFAULT_RESOURCE = new ResourceManager("resource/rest");

    private LogUtil() {
    }

    /**
     * @param clazz class the logger is named after
     * @return a logger whose enum keys resolve in the "resource/rest" bundle
     */
    public static LocLogger getLocLogger(Class<?> clazz) {
        return getLocLogger(clazz, DEFAULT_RESOURCE);
    }

    /**
     * @param clazz class the logger is named after
     * @param resourceManager bundle for the logger's enum keys
     * @return the logger
     */
    public static LocLogger getLocLogger(Class<?> clazz, ResourceManager resourceManager) {
        ResourceManager conveyor = resourceManager == null ? DEFAULT_RESOURCE : resourceManager;
        return new LocLoggerFactory(conveyor).getLocLogger(clazz);
    }

    /**
     * Logs an exception with its stack trace as a warning.
     *
     * @param logger logger
     * @param e exception
     */
    public static void logException(LocLogger logger, Throwable e) {
        if (logger == null || e == null) {
            return;
        }
        logger.warn(e.toString(), e);
    }
}
