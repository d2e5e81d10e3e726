package com.mitavik.mobile.uicomponents.internal.ui.camera

/**
 * Called on the main thread.
 */
internal interface CameraCompatCallbacks {
    fun onCameraReady()
    fun onCameraError(errorCode: Int)
    fun onBackFacingCameraNotFound()
}
