package com.mitavik.mobile.uicomponents.internal.ui.camera;

/**
 * Called at the moment the picture is taken.
 */
public interface ShutterCallbackCompat {
    void onShutter();
}
