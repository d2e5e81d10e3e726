/*
 * Capture options: whether to crop, the expected document size, and a minimum document-to-view
 * ratio.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario

data class ImageCaptureSettings(
    val isCropEnabled: Boolean = true,
    val documentSize: ImageCaptureScenario.DocumentSize = ImageCaptureScenario.DocumentSize.ANY,
    val minimumDocumentToViewRatio: Float = 0.15f
)
