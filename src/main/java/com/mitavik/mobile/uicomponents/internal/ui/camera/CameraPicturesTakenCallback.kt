/*
 * A listener with a single method, usable as a lambda, that receives the result of a picture
 * capture.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera

internal fun interface CameraPicturesTakenCallback {
    fun onPicturesTaken(captureResult: CaptureResult)
}
