/*
 * Wraps android.util.Log behind one process-wide switch, so every call here is dropped unless
 * setLogEnabled(true) has been called. The flag is a plain static field that starts false and is
 * read on each call, with no synchronisation here. Each level has overloads with and without a
 * Throwable, and each overload checks the flag itself before delegating.
 */
package com.mitavik.mobile.uicomponents.internal.utils;

import android.util.Log;

public class Logger {
    private static boolean sIsLogEnabled;

    private Logger() {
        // Throws so the class cannot be instantiated, even through reflection.
        throw new AssertionError();
    }

    public static boolean isLogEnabled() {
        return sIsLogEnabled;
    }

    /**
     * Enable or disable logging
     *
     * @param isLogEnabled New enable state
     */
    public static void setLogEnabled(boolean isLogEnabled) {
        Logger.sIsLogEnabled = isLogEnabled;
    }

    /**
     * Only the Log call is skipped when disabled. Callers still pay for building the message
     * string, such as the concatenations in AutoFitTextureView.onMeasure.
     */
    public static void d(String tag, String message) {
        if (sIsLogEnabled) {
            Log.d(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (sIsLogEnabled) {
            Log.w(tag, message);
        }
    }

    public static void v(String tag, String message, Throwable throwable) {
        if (sIsLogEnabled) {
            Log.v(tag, message, throwable);
        }
    }

    public static void v(String tag, String message) {
        if (sIsLogEnabled) {
            Log.v(tag, message);
        }
    }

    public static void i(String tag, String message, Throwable throwable) {
        if (sIsLogEnabled) {
            Log.i(tag, message, throwable);
        }
    }

    public static void d(String tag, String message, Throwable throwable) {
        if (sIsLogEnabled) {
            Log.d(tag, message, throwable);
        }
    }

    public static void w(String tag, String message, Throwable throwable) {
        if (sIsLogEnabled) {
            Log.w(tag, message, throwable);
        }
    }

    public static void i(String tag, String message) {
        if (sIsLogEnabled) {
            Log.i(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (sIsLogEnabled) {
            Log.e(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (sIsLogEnabled) {
            Log.e(tag, message, throwable);
        }
    }
}
