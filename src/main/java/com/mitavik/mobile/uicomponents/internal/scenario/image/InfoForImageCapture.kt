package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Rect

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy

/**
 * Carried as one Message.obj to the background start callback.
 */
internal class InfoForImageCapture(
        val cameraPreviewInfo: CameraPreviewInfo,
        val areaOfInterest: Rect,
        val rawDataProxy: CameraRawDataProxy
)

/**
 * The preview orientation decides whether the area of interest uses the preview's width and height
 * as given or swapped.
 */
internal fun createInfoForImageCapture(camera: CameraFeaturesCompat): InfoForImageCapture {
    val imageSize = camera.cameraPreviewInfo
    val rawDataProxy = camera.rawDataProxy
    val areaOfInterest = getAreaOfInterest(imageSize)
    return InfoForImageCapture(
        cameraPreviewInfo = imageSize,
        areaOfInterest = areaOfInterest,
        rawDataProxy = rawDataProxy
    )
}

private fun getAreaOfInterest(cameraPreviewInfo: CameraPreviewInfo): Rect {
    val defaultAreaOfInterest =
        Rect(0, 0, cameraPreviewInfo.width, cameraPreviewInfo.height)
    val rotatedAreaOfInterest =
        Rect(0, 0, cameraPreviewInfo.height, cameraPreviewInfo.width)

    // At 90 and 270 degrees the sides are swapped, so a 1920x1080 preview gives Rect(0, 0, 1080,
    // 1920). Any other angle keeps the unrotated size.
    return when (cameraPreviewInfo.orientation) {
        0 -> defaultAreaOfInterest
        90 -> rotatedAreaOfInterest
        180 -> defaultAreaOfInterest
        270 -> rotatedAreaOfInterest
        else -> defaultAreaOfInterest
    }
}
