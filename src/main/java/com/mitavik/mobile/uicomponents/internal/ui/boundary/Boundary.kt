package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.graphics.Point

/**
 * The four corners of a document, in the coordinates of the frame they were found in.
 */
class Boundary(val topLeft: Point, val topRight: Point, val bottomLeft: Point, val bottomRight: Point)
