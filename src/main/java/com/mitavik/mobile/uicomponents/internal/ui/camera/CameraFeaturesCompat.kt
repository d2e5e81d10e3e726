/*
 * Declares the camera operations a UI component relies on: preview details, raw data, picture
 * capture, focusing and a capture-in-progress query.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera

internal interface CameraFeaturesCompat {
    val cameraPreviewInfo: CameraPreviewInfo
    val rawDataProxy: CameraRawDataProxy
    fun takePicture(params: CaptureParams)
    fun addPicturesTakenCallbacks(callback: CameraPicturesTakenCallback)
    /**
     * Pictures-taken callbacks are added and removed one by one, but the focus callback is set as
     * a single nullable value.
     */
    fun setFocusCallback(callback: CameraFocusCallback?)
    fun removePicturesTakenCallbacks(callback: CameraPicturesTakenCallback)
    fun focus()
    fun isTakingPicture(): Boolean
}
