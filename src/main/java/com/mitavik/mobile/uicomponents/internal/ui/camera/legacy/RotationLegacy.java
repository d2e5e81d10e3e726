/*
 * Maps a display rotation constant to degrees for the legacy camera code; the throwing constructor
 * keeps it static-only.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.view.Surface;

class RotationLegacy {
    private RotationLegacy() {
        throw new AssertionError();
    }

    /**
     * Display rotation constant (Surface.ROTATION_*) to degrees.
     */
    static int getDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            // Surface.ROTATION_0 and any unknown value both give 0.
            default:
                return 0;
        }
    }
}
