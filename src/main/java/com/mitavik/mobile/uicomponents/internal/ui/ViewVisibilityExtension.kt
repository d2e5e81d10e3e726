/*
 * The property reads true only for VISIBLE, and writing false sets GONE rather than INVISIBLE.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.view.View

var View.visible: Boolean
    get() = visibility == View.VISIBLE
    set(isVisible) {
        visibility = if (isVisible) View.VISIBLE else View.GONE
    }
