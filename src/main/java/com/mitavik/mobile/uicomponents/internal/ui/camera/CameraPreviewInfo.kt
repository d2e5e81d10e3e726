/*
 * Holds the preview's width, height and orientation in degrees, with the orientation limited by
 * annotation to four right-angle values.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera

import android.support.annotation.IntDef
import kotlin.annotation.AnnotationRetention

internal data class CameraPreviewInfo(
        val width: Int = 0,
        val height: Int = 0,
        @Orientation
        val orientation: Int = 0
) {

    /**
     * The annotation is retained only in source, so lint and the IDE check the allowed values but
     * nothing enforces them at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(ORIENTATION_0, ORIENTATION_90, ORIENTATION_180, ORIENTATION_270)
    annotation class Orientation

    companion object {
        const val ORIENTATION_0 = 0
        const val ORIENTATION_90 = 90
        const val ORIENTATION_180 = 180
        const val ORIENTATION_270 = 270
    }
}
