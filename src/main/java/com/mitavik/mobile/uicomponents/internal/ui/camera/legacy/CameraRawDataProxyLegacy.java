/*
 * Bridges the legacy Camera's buffered preview frames to a RawDataCallback. The constructor
 * registers one preview callback that forwards each frame, addCallbackBuffer passes buffers
 * through to the camera, and setRawDataCallback can replace or clear the receiver at any time.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.hardware.Camera;

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy;

public class CameraRawDataProxyLegacy implements CameraRawDataProxy {

    private final Camera mCamera;
    private RawDataCallback mRawDataCallback;

    public CameraRawDataProxyLegacy(Camera camera) {
        mCamera = camera;
        // In buffered preview mode, frames are only delivered into buffers queued through
        // addCallbackBuffer, so callers must keep returning buffers.
        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // Frames that arrive before a callback is set, or after it is cleared with null,
                // are dropped.
                if (mRawDataCallback != null) {
                    mRawDataCallback.onRawData(data);
                }
            }
        });
    }

    @Override
    public void addCallbackBuffer(byte[] callbackBuffer) {
        mCamera.addCallbackBuffer(callbackBuffer);
    }

    @Override
    public void setRawDataCallback(RawDataCallback rawDataCallback) {
        mRawDataCallback = rawDataCallback;
    }
}
