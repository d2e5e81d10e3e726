/*
 * Pairs a boundary with a size, carried together as one queue message payload.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.util.Size

class BoundaryData(val boundary: Boundary, val size: Size)
