package com.mitavik.mobile.uicomponents.internal.ui.camera

/**
 * Receives the result of a focus that [CameraFeaturesCompat.focus] started.
 */
internal fun interface CameraFocusCallback {
    fun onAutoFocus(isSuccess: Boolean)
}
