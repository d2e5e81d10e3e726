package com.mitavik.mobile.uicomponents.internal.ui.camera

/**
 * A camera device as the presenter drives it: built by [CameraCompatBuilder], reporting through
 * [CameraCompatCallbacks].
 */
internal interface CameraCompat : CameraFeaturesCompat {
    fun open()
    fun release()
    fun destroy()
    fun hasCamera(): Boolean
    fun isCameraReady(): Boolean
    fun hasFlashlight(): Boolean
    fun isFlashlightEnabled(): Boolean
    fun setFlashlightEnabled(enabled: Boolean)
}
