package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Rect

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
