package com.torrerio.services.util;

/**
 * JDBC helpers.
 */
public final class SQLiteUtil {

    private SQLiteUtil() {
    }

    /**
     * Closes a Connection, Statement or ResultSet, ignoring null and any failure.
     *
     * @param closeable the object to close
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // closing failed: nothing left to do with it
        }
    }
}
