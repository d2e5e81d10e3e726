/*
 * Drives the legacy camera's flash as a flashlight. turnOn prefers torch mode and falls back to
 * "on", while turnOff sets "off". Both record the requested state before trying, so
 * isFlashlightEnabled reflects the last request even when setting the mode fails, and both go
 * through setFlashMode, which checks isAvailable first.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.text.TextUtils;

import com.mitavik.mobile.uicomponents.internal.utils.Logger;

import java.util.List;

public class FlashlightLegacy {

    private static final String TAG = "FlashlightLegacy";

    private final Context mContext;
    private boolean mIsFlashlightEnabled = false;

    FlashlightLegacy(Context context) {
        this.mContext = context;
    }

    public boolean isFlashlightEnabled() {
        return mIsFlashlightEnabled;
    }

    public boolean turnOn(Camera camera) {
        mIsFlashlightEnabled = true;
        // Torch mode keeps the flash lit continuously; when the camera does not list it,
        // FLASH_MODE_ON is used instead.
        if (isFlashModeAvailable(camera, Camera.Parameters.FLASH_MODE_TORCH)) {
            return setFlashMode(camera, Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            return setFlashMode(camera, Camera.Parameters.FLASH_MODE_ON);
        }
    }

    public boolean turnOff(Camera camera) {
        mIsFlashlightEnabled = false;
        return setFlashMode(camera, Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * Reads, modifies and writes back the camera parameters; a RuntimeException from the camera is
     * logged and yields false.
     */
    private boolean setFlashMode(Camera camera, String mode) {
        if (isAvailable(camera)) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
                return true;
            } catch (RuntimeException e) {
                Logger.e(TAG, "Failed to set flashlight mode.", e);
            }
        } else {
            Logger.i(TAG, "Flashlight is not available.");
        }
        return false;
    }

    /**
     * A null camera is unavailable, and the system flash feature alone is enough; without it, the
     * camera must also report a current flash mode.
     */
    public boolean isAvailable(Camera camera) {
        if (camera == null) {
            return false;
        }
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return true;
        }
        Camera.Parameters caps = camera.getParameters();
        if (TextUtils.isEmpty(caps.getFlashMode())) {
            return false;
        }
        List<String> flashModes = caps.getSupportedFlashModes();
        // a single supported mode of "off" means there is no usable flash
        return !TextUtils.equals(flashModes != null && flashModes.size() == 1 ? flashModes.get(0) : null,
                Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * True only when the supported-mode list exists and contains the mode; a null list counts as
     * unsupported.
     */
    private boolean isFlashModeAvailable(Camera camera, String mode) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null) {
            return modes.contains(mode);
        }
        return false;
    }
}
