/*
 * Turns the keep-screen-on flag of one given view on and off.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.view.View

internal class KeepScreenOnSwitcher(private val view: View) {

    fun enable() {
        view.keepScreenOn = true
    }

    fun disable() {
        view.keepScreenOn = false
    }
}
