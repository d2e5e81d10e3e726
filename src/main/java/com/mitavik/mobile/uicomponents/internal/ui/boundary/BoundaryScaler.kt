/*
 * Maps a four-corner boundary from one size onto another by scaling uniformly so the source fills
 * the target, then shifting so the overflow is split evenly on both sides, as a center crop does.
 * scaleBoundary computes one ScaleInfo and applies it to each corner.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.graphics.Point
import android.util.Size

object BoundaryScaler {

    @JvmStatic
    fun scaleBoundary(boundary: Boundary, fromSize: Size, toSize: Size): Boundary {
        val scaleInfo = getScaleInfo(fromSize, toSize)
        return Boundary(
            scalePoint(boundary.topLeft, scaleInfo),
            scalePoint(boundary.topRight, scaleInfo),
            scalePoint(boundary.bottomLeft, scaleInfo),
            scalePoint(boundary.bottomRight, scaleInfo)
        )
    }

    private fun getScaleInfo(fromSize: Size, toSize: Size): ScaleInfo {
        var scale: Float
        var dX = 0
        var dY = 0
        val fromRatio = getRatio(fromSize)
        val toRatio = getRatio(toSize)
        // A target relatively narrower than the source fits by height and crops width; otherwise
        // it fits by width. For example, 100x100 onto 200x100 takes the else branch: scale 2 and
        // dY = -(200-100)/2 = -50, so (50,50) maps to (100,50).
        if (toRatio < fromRatio) {
            scale = getRatio(toSize.height, fromSize.height)
            dX = -getDelta(scale, fromSize.width, toSize.width)
        } else {
            scale = getRatio(toSize.width, fromSize.width)
            dY = -getDelta(scale, fromSize.height, toSize.height)
        }
        return ScaleInfo(
            scale,
            dX,
            dY
        )
    }

    private fun getRatio(size: Size): Float {
        return getRatio(size.width, size.height)
    }

    private fun scalePoint(point: Point, scaleInfo: ScaleInfo): Point {
        // Coordinates are truncated toward zero before the offset is added.
        return Point(
            (point.x * scaleInfo.scale).toInt() + scaleInfo.dX,
            (point.y * scaleInfo.scale).toInt() + scaleInfo.dY
        )
    }

    private fun getDelta(scale: Float, from: Int, to: Int): Int {
        val overflow: Float = from * scale - to
        return (overflow / 2).toInt()
    }

    private fun getRatio(from: Int, to: Int): Float {
        return from.toFloat() / to
    }

    private class ScaleInfo(val scale: Float, val dX: Int, val dY: Int)
}
