package com.mitavik.mobile.uicomponents.internal.scenario.image

/**
 * Called on a frame in which the service found no document.
 */
internal object DocumentBoundaryNotFound : ImageCaptureEvent()
