/*
 * Closes a Closeable quietly; the throwing constructor keeps the class static-only.
 */
package com.mitavik.mobile.uicomponents.internal.utils;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {
    private static final String TAG = "StreamUtils";

    private StreamUtils() {
        throw new AssertionError();
    }

    /**
     * Null is allowed; a failure to close is logged, not thrown.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Only IOException is caught; an unchecked exception from close still propagates.
                Logger.w(TAG, "Failed to close stream.", e);
            }
        }
    }
}
