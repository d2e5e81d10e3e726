/*
 * Pairs document boundary points with the frame size they are measured in.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Point
import android.util.Size

class DocumentBoundaryData(
        val documentBoundary: Array<Point>,
        val size: Size
)
