/*
 * Stores the permission-result callback and the extra permissions the presenter reads. The
 * presenter adds the extras after the camera permission when requesting and checking, and forwards
 * results to the callback. Later setter calls replace earlier values.
 */
package com.mitavik.mobile.uicomponents.internal

import android.support.v4.app.ActivityCompat
import com.mitavik.mobile.uicomponents.CaptureView

internal class ExtendedSettingsImpl: CaptureView.ExtendedSettings {
    fun getCallback(): ActivityCompat.OnRequestPermissionsResultCallback? {
        return requestPermissionsResultCallback
    }

    override fun setRequestPermissionsResultCallback(callback: ActivityCompat.OnRequestPermissionsResultCallback?) {
        requestPermissionsResultCallback = callback
    }

    private var requestPermissionsResultCallback: ActivityCompat.OnRequestPermissionsResultCallback? = null

    override fun setAdditionalPermissions(permissions: Array<String>) {
        additionalPermissions = permissions
    }

    /**
     * Defaults to empty, so only the camera permission is requested.
     */
    private var additionalPermissions: Array<String> = arrayOf()

    fun getAdditionalPermissions(): Array<String> {
        return additionalPermissions
    }
}
