/*
 * Holds the overlay's capture color resource id and top inset, which defaults to zero.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import com.mitavik.mobile.uicomponents.R

data class BoundaryViewSettings(
    val captureColor: Int = R.color.uic_light_capture_view,
    val windowTopInset: Int = 0
)
