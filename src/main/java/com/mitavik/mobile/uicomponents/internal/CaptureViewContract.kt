/*
 * Lists the calls the presenter makes on its view: hints, permission prompts and dialogs, camera
 * status screens, settings navigation and the root layout.
 */
package com.mitavik.mobile.uicomponents.internal

import android.widget.FrameLayout

interface CaptureViewContract {
    fun showTemporalHint(text: String, duration: Long)

    fun showCameraNeedPermission()

    fun hideCameraNeedPermission()

    fun dismissAllDialogs()

    fun openPermissionSettings()

    fun showGrantPermissionInSettingsDialog()

    fun showPermissionRationaleDialog()

    fun showCameraError()

    fun getRootLayout(): FrameLayout

    fun showCameraInitializing()
}
