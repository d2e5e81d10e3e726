package com.mitavik.mobile.uicomponents.internal.utils;

import com.mitavik.mobile.uicomponents.BuildConfig;

/**
 * Java on purpose: it must run when Kotlin's standard library is missing from the app.
 */
public class KotlinDependencyAssert {
    private KotlinDependencyAssert() {
        throw new AssertionError();
    }

    public static void assertKotlinDependency() {
        try {
            Class.forName("kotlin.Unit");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Kotlin standard library is not found. Add the dependency "
                    + BuildConfig.KOTLIN_DEPENDENCY + " to the application.", e);
        }
    }
}
