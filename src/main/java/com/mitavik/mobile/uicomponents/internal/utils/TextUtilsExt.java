package com.mitavik.mobile.uicomponents.internal.utils;

import java.util.Locale;

public final class TextUtilsExt {
    private TextUtilsExt() {
        throw new AssertionError("Static class");
    }

    // Default global Locale used, which may be changed in other threads
    public static String toLowerCase(String s) {
        // Null is returned as is instead of throwing.
        if (null == s) {
            return s;
        } else {
            return s.toLowerCase(Locale.getDefault());
        }
    }
}
