package com.mitavik.mobile.uicomponents.internal.scenario.image.checks

import android.graphics.Point

import com.mitavik.mobile.uicomponents.internal.scenario.image.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureSettings
import kotlin.math.abs

/**
 * This is a singleton, so the adaptive threshold is shared by every caller and persists between
 * sessions.
 */
internal object DocumentBoundaryConditionChecker {

    private const val LINEAR_RATIO_THRESHOLD_MAX = 0.60F

    /**
     * Initial and lower value of the adaptive [outsideRatioThreshold] for multi-frame stabilization
     * of valid situations about frame borders
     */
    private const val OUTSIDE_RATIO_THRESHOLD_MIN = 0.01F

    /**
     * Upper value of the adaptive [outsideRatioThreshold] for multi-frame stabilization
     * of valid situations about frame borders
     */
    private const val OUTSIDE_RATIO_THRESHOLD_MAX = 0.05F

    /**
     * Percentage of the image size for which the document is allowed to go beyond the frame borders
     */
    private var outsideRatioThreshold = OUTSIDE_RATIO_THRESHOLD_MIN

    fun isConditionAcceptable(
        data: DocumentBoundaryData,
        settings: ImageCaptureSettings
    ): Boolean {
        // Because of short-circuiting, the border check and its threshold update run only when the
        // first two checks pass.
        return checkMinimumArea(data, settings) &&
                checkCloseToFrameBorders(data) &&
                checkWithinFrameBorders(data)
    }

    /**
     * If the total area of the document is too small, then we consider are conditions not acceptable
     */
    private fun checkMinimumArea(
        data: DocumentBoundaryData,
        settings: ImageCaptureSettings
    ): Boolean {
        val points = data.documentBoundary
        // This assumes at least four points in order around the quadrilateral, split along the 0-2
        // diagonal. A 50x50 square in a 100x100 frame gives 2500 / 10000 = 0.25.
        val area = calculateTriangleArea(points[0], points[1], points[2]) +
                calculateTriangleArea(points[0], points[2], points[3])
        val areaRatio = area / (data.size.width * data.size.height)
        return areaRatio > settings.minimumDocumentToViewRatio
    }

    /**
     * If document boundaries are mostly far from frame borders,
     * then we conditions are not acceptable
     */
    private fun checkCloseToFrameBorders(data: DocumentBoundaryData): Boolean {
        val points = data.documentBoundary

        if (points.isEmpty()) {
            throwIllegalArgumentException()
        }

        val minDocumentX = points.minBy { it.x }.x
        val maxDocumentX = points.maxBy { it.x }.x
        // This is the bounding-box extent as a fraction of the frame. For x from 100 to 800 in a
        // 1000-wide frame it is 0.7, which passes. Either axis alone is enough.
        val linearRatioForWidth = (maxDocumentX - minDocumentX).toFloat() / data.size.width

        val minDocumentY = points.minBy { it.y }.y
        val maxDocumentY = points.maxBy { it.y }.y
        val linearRatioForHeight = (maxDocumentY - minDocumentY).toFloat() / data.size.height

        val maxValue = maxOf(linearRatioForWidth, linearRatioForHeight)
        return maxValue > LINEAR_RATIO_THRESHOLD_MAX
    }

    /**
     * If some part of document is outside frame borders,
     * then conditions are not acceptable
     */
    private fun checkWithinFrameBorders(data: DocumentBoundaryData): Boolean {
        val points = data.documentBoundary

        if (points.isEmpty()) {
            throwIllegalArgumentException()
        }

        val minDocumentX = points.minBy { it.x }.x
        val maxDocumentX = points.maxBy { it.x }.x
        val minDocumentY = points.minBy { it.y }.y
        val maxDocumentY = points.maxBy { it.y }.y
        val width = data.size.width.toFloat()
        // This is the overhang past either side, relative to that side. minX = -30 in a 1000-wide
        // frame gives 0.03. A document fully inside gives 0.
        val outsideRatioForWidth =
            maxOf(maxOf(0F, -minDocumentX / width), (maxDocumentX - width) / width)
        val height = data.size.height.toFloat()
        val outsideRatio =
            maxOf(maxOf(outsideRatioForWidth, -minDocumentY / height), (maxDocumentY - height) / height)
        // After one rejection of a small overhang between 0.01 and 0.05, the threshold rises to
        // 0.05, so similar following frames pass. An overhang above 0.05 drops it back to 0.01.
        // Passing frames never lower it.
        if (outsideRatio > outsideRatioThreshold) {
            // Make threshold adaptive to stabilize multi-frame edge situations
            outsideRatioThreshold =
                when {
                    outsideRatio > OUTSIDE_RATIO_THRESHOLD_MAX -> OUTSIDE_RATIO_THRESHOLD_MIN
                    else -> OUTSIDE_RATIO_THRESHOLD_MAX
                }
            /// We are not sure
            return false
        }
        return true
    }

    private fun throwIllegalArgumentException(): Nothing {
        throw IllegalArgumentException("Document boundary points list is empty")
    }

    private fun calculateTriangleArea(p1: Point, p2: Point, p3: Point): Float {
        // This is half the absolute cross product. It is computed in Int before the Float
        // division.
        return abs((p2.x - p1.x) * (p3.y - p1.y) - (p2.y - p1.y) * (p3.x - p1.x)) / 2f
    }
}
