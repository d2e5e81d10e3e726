/*
 * hasMarshmallow is true on API 23 (M) and later; the class is static-only.
 */
package com.mitavik.mobile.uicomponents.internal.utils;

import android.os.Build;

public class SdkVersionUtils {
    private SdkVersionUtils() {
        throw new AssertionError();
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
