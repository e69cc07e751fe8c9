/*
 * Static helper that closes a possibly-null stream so that no failure to close can escape to the
 * caller.
 */
package com.sysaza.config;

import java.io.Closeable;

public class IoUtils {
    /**
     * Closes the stream when it is non-null; a failure to close is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
