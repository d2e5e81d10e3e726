/*
 * Bundles a camera's preview info and raw data proxy with an area of interest derived from the
 * preview; ImageCaptureTaskScheduler passes this bundle to its background start callback.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Rect

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy

internal class InfoForImageCapture(
        val cameraPreviewInfo: CameraPreviewInfo,
        val areaOfInterest: Rect,
        val rawDataProxy: CameraRawDataProxy
)

internal fun createInfoForImageCapture(camera: CameraFeaturesCompat): InfoForImageCapture {
    val cameraPreviewInfo = camera.cameraPreviewInfo
    val rawDataProxy = camera.rawDataProxy
    return InfoForImageCapture(
        cameraPreviewInfo = cameraPreviewInfo,
        areaOfInterest = getAreaOfInterest(cameraPreviewInfo),
        rawDataProxy = rawDataProxy
    )
}

/**
 * The area covers the whole preview, with width and height swapped for the 90 and 270
 * orientations, e.g. a 640x480 preview at 90 gives Rect(0, 0, 480, 640); unknown orientations fall
 * back to the unrotated rectangle.
 */
private fun getAreaOfInterest(cameraPreviewInfo: CameraPreviewInfo): Rect {
    val defaultAreaOfInterest =
        Rect(0, 0, cameraPreviewInfo.width, cameraPreviewInfo.height)
    val rotatedAreaOfInterest =
        Rect(0, 0, cameraPreviewInfo.height, cameraPreviewInfo.width)

    return when (cameraPreviewInfo.orientation) {
        CameraPreviewInfo.ORIENTATION_0 -> defaultAreaOfInterest
        CameraPreviewInfo.ORIENTATION_90 -> rotatedAreaOfInterest
        CameraPreviewInfo.ORIENTATION_180 -> defaultAreaOfInterest
        CameraPreviewInfo.ORIENTATION_270 -> rotatedAreaOfInterest
        else -> defaultAreaOfInterest
    }
}
