package com.mitavik.mobile.uicomponents.internal.scenario.image

/**
 * The document has been acceptable long enough for the camera to focus on it.
 */
internal object RequestAutoFocusEvent : ImageCaptureEvent()
