/*
 * Final capture event: the bitmap, plus the oriented boundary only when the image is uncropped.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Bitmap

internal data class ImageCaptureSuccess(
        val bitmap: Bitmap,
        // null if crop is enabled
        val documentBoundaryData: DocumentBoundaryData?
) : ImageCaptureEvent()
