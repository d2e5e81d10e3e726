/*
 * Holds the chosen resolution and flashlight flag, defaulting to full HD with the flashlight off.
 */
package com.mitavik.mobile.uicomponents.internal

import com.mitavik.mobile.uicomponents.CaptureView

class CaptureCameraSettingsRepository(
    var resolution: CaptureView.CameraSettings.Resolution = CaptureView.CameraSettings.Resolution.FULL_HD,
    var isFlashlightEnabled: Boolean = false
)
