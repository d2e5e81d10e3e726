package com.mitavik.mobile.uicomponents.scenario

/**
 * A camera scenario that processes the frames of [com.mitavik.mobile.uicomponents.CaptureView];
 * set it with CaptureView.setCaptureScenario. The library's scenario is [ImageCaptureScenario].
 */
interface CaptureScenario
