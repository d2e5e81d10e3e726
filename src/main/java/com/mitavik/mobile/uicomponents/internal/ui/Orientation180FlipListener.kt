/*
 * On each sensor update, compares the display's current rotation with the last stored one. The
 * listener is called when the two differ by two quarter turns.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.app.Activity
import android.hardware.SensorManager
import android.view.OrientationEventListener
import android.view.WindowManager

/**
 * Listens for display rotation changes of 180 degrees and notifies [Listener.onOrientation180Flip] when one occurs.
 */
class Orientation180FlipListener(activity: Activity, private val listener: Listener)
    : OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {

    private val windowManager: WindowManager = activity.windowManager
    private var rotation: Int = windowManager.defaultDisplay.rotation

    interface Listener {
        fun onOrientation180Flip()
    }

    override fun onOrientationChanged(orientation: Int) {
        val defaultDisplay = windowManager.defaultDisplay
        val currentRotation = defaultDisplay.rotation
        // Rotation constants run from 0 to 3 in quarter turns, so a difference of 2 means 180
        // degrees, for example 1 to 3. Quarter-turn changes leave the stored rotation unchanged.
        if (Math.abs(currentRotation - rotation) == 2) {
            rotation = currentRotation
            listener.onOrientation180Flip()
        }
    }
}
