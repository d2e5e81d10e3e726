package com.mitavik.mobile.uicomponents.internal.scenario.image

/**
 * The document has been acceptable for too long without a capture; the picture is taken manually.
 */
internal object NotSureTooLongEvent : ImageCaptureEvent()
