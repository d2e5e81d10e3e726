/*
 * Converts document boundary points from camera-sensor coordinates into the displayed orientation.
 * For service output, each point is first rotated by the preview orientation, then the array is
 * cyclically reordered, and the frame width and height are swapped for 90 and 270 degrees. Any
 * orientation value other than the four constants throws IllegalStateException through error().
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Point
import android.util.Size

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo

internal object ImageBoundaryConverter {
    /**
     * Example at 90 degrees with a 1280x720 preview: point (100, 50) becomes (670, 100), and the
     * resulting size is 720x1280, so the point stays inside the rotated frame.
     */
    fun getDocumentBoundaryFromService(
            points: Array<Point>,
            info: CameraPreviewInfo
    ): DocumentBoundaryData {
        val orientedPoints = Array(points.size) { i ->
            orientPoint(points[i], info)
        }
        return DocumentBoundaryData(
                getDocumentBoundaryOrdered(orientedPoints, info.orientation),
                Size(
                        getSize(info.width, info.height, info.orientation),
                        getSize(info.height, info.width, info.orientation)
                )
        )
    }

    /**
     * Returns null for null input. Otherwise it returns the same array instance unchanged, because
     * orientation 0 applies no reordering.
     */
    fun getDocumentBoundaryFromCoreApi(documentBoundary: Array<Point>?): Array<Point>? {
        documentBoundary ?: return null
        return getDocumentBoundaryOrdered(documentBoundary, CameraPreviewInfo.ORIENTATION_0)
    }

    /**
     * Shifts the order by one position for each 90 degrees, so at 90 degrees the new first element
     * is the old last one. The non-zero cases need at least four points: fewer throws an index
     * exception, and any points after the fourth are dropped.
     */
    private fun getDocumentBoundaryOrdered(
            points: Array<Point>,
            orientation: Int
    ): Array<Point> {
        return when (orientation) {
            CameraPreviewInfo.ORIENTATION_0 -> points
            CameraPreviewInfo.ORIENTATION_90 -> arrayOf(points[3], points[0], points[1], points[2])
            CameraPreviewInfo.ORIENTATION_180 -> arrayOf(points[2], points[3], points[0], points[1])
            CameraPreviewInfo.ORIENTATION_270 -> arrayOf(points[1], points[2], points[3], points[0])
            else -> error("Unknown orientation")
        }
    }

    /**
     * Rotates within the unrotated frame: at 90 degrees the new x is measured from the height and
     * the new y comes from the old x; at 180 degrees both axes are mirrored.
     */
    private fun orientPoint(point: Point, info: CameraPreviewInfo): Point {
        return when (info.orientation) {
            CameraPreviewInfo.ORIENTATION_0 -> point
            CameraPreviewInfo.ORIENTATION_90 -> Point(info.height - point.y, point.x)
            CameraPreviewInfo.ORIENTATION_180 -> Point(info.width - point.x, info.height - point.y)
            CameraPreviewInfo.ORIENTATION_270 -> Point(point.y, info.width - point.x)
            else -> error("Unknown orientation")
        }
    }

    /**
     * Returns the first argument for 0 and 180 degrees and the second for 90 and 270, which swaps
     * width and height for the quarter turns.
     */
    private fun getSize(size: Int, sizeRotated90: Int, orientation: Int): Int {
        return when (orientation) {
            CameraPreviewInfo.ORIENTATION_0, CameraPreviewInfo.ORIENTATION_180 -> size
            CameraPreviewInfo.ORIENTATION_90, CameraPreviewInfo.ORIENTATION_270 -> sizeRotated90
            else -> error("Unknown orientation")
        }
    }
}
