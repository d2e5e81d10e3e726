package com.mitavik.mobile.uicomponents.internal.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Returns `null` if there is no activity in a view context (e.g., view was inflated via application context)
 */
fun tryGetActivityFromViewContext(context: Context?): Activity? {
    return when (context) {
        is Activity -> context
        is ContextWrapper -> {
            // Unwraps wrapper contexts until an Activity is found. A null or non-wrapper context
            // ends the search with null.
            tryGetActivityFromViewContext(context.baseContext)
        }
        else -> {
            null
        }
    }
}
