/*
 * Selects continuous-picture or auto focus on a legacy android.hardware.Camera. Each request first
 * checks that the camera lists that mode as supported. It then checks that the device declares the
 * autofocus feature and supports either mode. Only then are the parameters read, changed and
 * written back. A failed first check is silent, while a failed second check is logged.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.mitavik.mobile.uicomponents.internal.utils.Logger;

import java.util.List;

public class AutoFocusLegacy {
    private static final String TAG = "AutoFocusLegacy";

    /**
     * Used only to ask the package manager whether the device declares camera autofocus.
     */
    private final Context mContext;

    AutoFocusLegacy(Context context) {
        mContext = context;
    }

    @SuppressWarnings("ConstantConditions")
    void continuous(Camera camera) {
        if (isFocusModeAvailable(camera, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            setFocusMode(camera, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void auto(Camera camera) {
        if (isFocusModeAvailable(camera, Camera.Parameters.FOCUS_MODE_AUTO)) {
            setFocusMode(camera, Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }


    private void setFocusMode(Camera camera, final String focusMode) {
        if (hasAutoFocus(camera)) {
            // The fetched parameters are only a copy, so the new mode reaches the camera only
            // through setParameters.
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode(focusMode);
            camera.setParameters(parameters);
        } else {
            Logger.i(TAG, "Focus modes are not supported.");
        }
    }

    /**
     * Checks if autofocus modes could be set.
     *
     * @return true if continuous-picture or auto focus mode is supported, false otherwise
     */
    @SuppressWarnings({"deprecation", "ConstantConditions"})
    @SuppressLint("NewApi")
    boolean hasAutoFocus(Camera camera) {
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            List<String> focusModes = camera.getParameters().getSupportedFocusModes();
            // A null list of supported modes is treated as no autofocus.
            return focusModes != null &&
                    (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) || focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO));
        } else {
            return false;
        }
    }

    private boolean isFocusModeAvailable(Camera camera, String focusMode) {
        // A null camera counts as unsupported, so continuous and auto leave it untouched.
        if (camera == null) {
            return false;
        }
        List<String> focusModes = camera.getParameters().getSupportedFocusModes();
        return focusModes != null && focusModes.contains(focusMode);
    }

}
