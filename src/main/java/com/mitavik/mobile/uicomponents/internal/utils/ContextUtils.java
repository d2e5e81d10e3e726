/*
 * Looks up a system service generically, so the unchecked cast spares callers an explicit cast.
 */
package com.mitavik.mobile.uicomponents.internal.utils;

import android.content.Context;

public class ContextUtils {
    private ContextUtils() {
        throw new AssertionError();
    }

    @SuppressWarnings("unchecked")
    public static <S> S getSystemService(Context context, String serviceName) {
        return (S) context.getSystemService(serviceName);
    }
}
