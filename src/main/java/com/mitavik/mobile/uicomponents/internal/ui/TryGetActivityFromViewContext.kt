package com.mitavik.mobile.uicomponents.internal.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Returns `null` if there is no activity in a view context (e.g., view was inflated via application context)
 */
fun Context?.tryGetActivityFromViewContext(): Activity? {
    return when (this) {
        is Activity -> this
        is ContextWrapper -> {
            // Unwraps wrapper contexts until an Activity is found. A null or non-wrapper context
            // ends the search with null.
            baseContext.tryGetActivityFromViewContext()
        }
        else -> {
            null
        }
    }
}
