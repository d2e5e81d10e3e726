package com.mitavik.mobile.uicomponents.internal.scenario.image

/**
 * What the capture service and its checks report to the scenario on the main thread.
 */
internal abstract class ImageCaptureEvent
