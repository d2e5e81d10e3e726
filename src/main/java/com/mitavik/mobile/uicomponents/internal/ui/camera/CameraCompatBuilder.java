/*
 * Collects camera options through chained setters, starting from with(context), and turns them
 * into a CameraLegacy in build. Options never set keep their defaults: flashlight off, both
 * preferred sizes 1920x1080, and callbacks, shutter and preview view null. build can be called
 * more than once, and each call creates a new camera from the current values.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera;

import android.content.Context;
import android.util.Size;

import com.mitavik.mobile.uicomponents.internal.ui.camera.legacy.CameraLegacy;
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTextureView;

/**
 * Facade that allows to create {@link CameraCompat} with several configuration properties.
 */
public class CameraCompatBuilder {

    private boolean mIsFlashlightEnabled;
    private Context mContext;
    private CameraCompatCallbacks mCallbacks;
    private AutoFitTextureView mPreviewView;
    private ShutterCallbackCompat mShutterCallbackCompat;
    private Size mPreferredPreviewSize = new Size(1920, 1080);
    private Size mPreferredPictureSize = new Size(1920, 1080);

    public static CameraCompatBuilder with(final Context context) {
        return new CameraCompatBuilder(context);
    }

    private CameraCompatBuilder(Context context) {
        this.mContext = context;
    }

    public CameraCompatBuilder callbacks(final CameraCompatCallbacks callbacks) {
        this.mCallbacks = callbacks;
        return this;
    }

    public CameraCompatBuilder showPreviewOn(final AutoFitTextureView previewView) {
        this.mPreviewView = previewView;
        return this;
    }

    public CameraCompatBuilder flashlight(boolean isEnabled) {
        this.mIsFlashlightEnabled = isEnabled;
        return this;
    }

    public CameraCompatBuilder shutter(final ShutterCallbackCompat shutterCallback) {
        this.mShutterCallbackCompat = shutterCallback;
        return this;
    }

    /**
     * Each call replaces the previous size, and width and height are stored as given, without
     * checks.
     */
    public CameraCompatBuilder preferredCameraPreviewSize(final int width, final int height) {
        this.mPreferredPreviewSize = new Size(width, height);
        return this;
    }

    public CameraCompatBuilder preferredCameraPictureSize(final int width, final int height) {
        this.mPreferredPictureSize = new Size(width, height);
        return this;
    }

    public CameraCompat build() {
        // The legacy camera implementation is the only one built, whatever options were set.
        return new CameraLegacy(mContext,
                mCallbacks,
                mShutterCallbackCompat,
                mPreviewView,
                mIsFlashlightEnabled,
                mPreferredPreviewSize,
                mPreferredPictureSize);
    }

}
