/*
 * Reports whether the device declares a camera flash, by asking the package manager for that
 * system feature.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera

import android.content.Context
import android.content.pm.PackageManager

internal class FlashlightFeature(private val context: Context) {
    fun hasFlashlight(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }
}
