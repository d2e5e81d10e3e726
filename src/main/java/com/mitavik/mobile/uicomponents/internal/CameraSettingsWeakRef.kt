/*
 * Forwards every camera setting read, write and flashlight query to the settings object it wraps,
 * holding it only weakly.
 */
package com.mitavik.mobile.uicomponents.internal

import com.mitavik.mobile.uicomponents.CaptureView
import java.lang.ref.WeakReference

class CameraSettingsWeakRef(settings: CaptureView.CameraSettings) : CaptureView.CameraSettings {
    override fun hasFlashlight() = wrap { it.hasFlashlight() }

    private val weakRef = WeakReference(settings)

    private fun <T> wrap(base: (CaptureView.CameraSettings) -> T): T {
        // Once the wrapped settings have been garbage-collected, every call throws
        // IllegalStateException instead of returning a value.
        return base(weakRef.get() ?: throw IllegalStateException("Camera settings should not be stored"))
    }

    override var resolution
        get() = wrap { it.resolution }
        set(resolution) = wrap { it.resolution = resolution }

    override var isFlashlightEnabled
        get() = wrap { it.isFlashlightEnabled }
        set(isEnabled) = wrap { it.isFlashlightEnabled = isEnabled }
}
