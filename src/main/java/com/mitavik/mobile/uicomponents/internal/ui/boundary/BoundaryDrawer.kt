package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.util.Size

import com.mitavik.mobile.uicomponents.R

/**
 * Draws the state last set, in the capture colour, on each frame of BoundaryView's draw loop; all
 * calls come from that loop's thread. The surface size is that of the canvas it is made with. Paths
 * are built when the state or the settings change, not on each frame.
 */
internal class BoundaryDrawer(
    private val context: Context,
    canvas: Canvas,
    settings: BoundaryViewSettings
) {
    private val surfaceSize = Size(canvas.width, canvas.height)
    private val cornersTipLength = context.resources.getDimension(R.dimen.uic_boundary_corners_tip_length)
    private val cornersTipMargin = context.resources.getDimension(R.dimen.uic_boundary_corners_tip_margin)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.resources.getDimension(R.dimen.uic_boundary_stroke_width)
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, settings.captureColor)
    }

    private var boundaryPath: Path? = null
    private var cornersTipPath = getCornersTipPath(settings.windowTopInset)
    private var isCornersTipShown = false

    fun updateSettings(settings: BoundaryViewSettings) {
        paint.color = ContextCompat.getColor(context, settings.captureColor)
        cornersTipPath = getCornersTipPath(settings.windowTopInset)
    }

    fun draw(canvas: Canvas) {
        // The view is transparent over the preview, so each frame starts clear.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        boundaryPath?.let { canvas.drawPath(it, paint) }
        if (isCornersTipShown) {
            canvas.drawPath(cornersTipPath, paint)
        }
    }

    fun setShowBoundary(boundaryData: BoundaryData) {
        boundaryPath = getBoundaryPath(boundaryData)
        isCornersTipShown = false
    }

    fun setHideAll() {
        boundaryPath = null
        isCornersTipShown = false
    }

    fun setShowCornersTip() {
        boundaryPath = null
        isCornersTipShown = true
    }

    private fun getBoundaryPath(boundaryData: BoundaryData): Path {
        val boundary = BoundaryScaler.scaleBoundary(boundaryData.boundary, boundaryData.size, surfaceSize)
        return Path().apply {
            moveTo(boundary.topLeft.x.toFloat(), boundary.topLeft.y.toFloat())
            lineTo(boundary.topRight.x.toFloat(), boundary.topRight.y.toFloat())
            lineTo(boundary.bottomRight.x.toFloat(), boundary.bottomRight.y.toFloat())
            lineTo(boundary.bottomLeft.x.toFloat(), boundary.bottomLeft.y.toFloat())
            close()
        }
    }

    /**
     * An L at each corner of the area where the document should be put: the surface less a margin,
     * below the window's top inset.
     */
    private fun getCornersTipPath(windowTopInset: Int): Path {
        val left = cornersTipMargin
        val top = windowTopInset + cornersTipMargin
        val right = surfaceSize.width - cornersTipMargin
        val bottom = surfaceSize.height - cornersTipMargin
        val length = cornersTipLength
        return Path().apply {
            moveTo(left, top + length); lineTo(left, top); lineTo(left + length, top)
            moveTo(right - length, top); lineTo(right, top); lineTo(right, top + length)
            moveTo(right, bottom - length); lineTo(right, bottom); lineTo(right - length, bottom)
            moveTo(left + length, bottom); lineTo(left, bottom); lineTo(left, bottom - length)
        }
    }
}
