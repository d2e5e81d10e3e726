package com.mitavik.mobile.uicomponents.internal.scenario.image

/**
 * Called when the capture service reports an error.
 */
internal data class ImageCaptureErrorEvent(
        val exception: Exception
) : ImageCaptureEvent()
