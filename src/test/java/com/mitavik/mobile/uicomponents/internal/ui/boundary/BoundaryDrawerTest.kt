/*
 * Draws boundaries and the corners tip with BoundaryDrawer onto a 300x400 bitmap's canvas, then
 * checks single pixels and the count of non-transparent ones. colored looks for an exact, fully
 * opaque colour within a 5x5 square, so a line a pixel or two off still counts. draw clears the
 * surface first, which is why both the red fill and the hidden drawer end with only the expected
 * pixels.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.util.Size

import com.mitavik.mobile.uicomponents.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BoundaryDrawerTest {

    private val context = RuntimeEnvironment.getApplication()
    // The surface: a TextureView's canvas is null under Robolectric, so the drawer gets a bitmap's.
    private val surface = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(surface)
    private val drawer = BoundaryDrawer(context, canvas, BoundaryViewSettings())
    private val lightColor = context.getColor(R.color.uic_light_capture_view)

    private fun colored(x: Int, y: Int, color: Int = lightColor): Boolean {
        for (dx in -2..2) for (dy in -2..2) {
            // Clamping keeps the square in range for points on the surface's edges.
            val pixel = surface.getPixel((x + dx).coerceIn(0, 299), (y + dy).coerceIn(0, 399))
            if (Color.alpha(pixel) == 255 && pixel == color) return true
        }
        return false
    }

    private fun coloredPixels() = IntArray(300 * 400).also { surface.getPixels(it, 0, 300, 0, 0, 300, 400) }
        .count { Color.alpha(it) != 0 }

    @Test
    fun drawsTheBoundaryScaledToTheSurfaceAndNothingElse() {
        // The red would count as coloured if draw left it in place.
        canvas.drawColor(Color.RED)
        // A 200x200 frame fills the 300x400 surface by its height: twice as large, 50 to the left.
        drawer.setShowBoundary(BoundaryData(Boundary(Point(50, 20), Point(150, 20), Point(50, 180), Point(150, 180)), Size(200, 200)))
        drawer.draw(canvas)

        // (50, 20) maps to (50 * 2 - 50, 20 * 2) = (50, 40) and (150, 180) to (250, 360); the loop
        // samples eleven points along each of the four edges.
        for (t in 0..10) {
            assertTrue(colored(50 + 20 * t, 40))
            assertTrue(colored(50 + 20 * t, 360))
            assertTrue(colored(50, 40 + 32 * t))
            assertTrue(colored(250, 40 + 32 * t))
        }
        // Only the four edges, a few pixels wide, are drawn over the cleared surface.
        assertTrue(coloredPixels() < 2 * (200 + 320) * 6)
    }

    @Test
    fun drawsTheCornersTipBelowTheTopInsetInTheNewColour() {
        // A top inset of 40 moves the tip's top corners down by 40.
        drawer.updateSettings(BoundaryViewSettings(R.color.uic_dark_capture_view, windowTopInset = 40))
        drawer.setShowCornersTip()
        drawer.draw(canvas)

        val margin = context.resources.getDimension(R.dimen.uic_boundary_corners_tip_margin).toInt()
        val darkColor = context.getColor(R.color.uic_dark_capture_view)
        assertTrue(colored(margin, 40 + margin, darkColor))
        assertTrue(colored(300 - margin, 40 + margin, darkColor))
        assertTrue(colored(margin, 400 - margin, darkColor))
        assertTrue(colored(300 - margin, 400 - margin, darkColor))
        // The centre and the inset strip above y 40 stay free of the tip.
        assertTrue(!colored(150, 200, darkColor) && !colored(margin, 20, darkColor))

        drawer.setHideAll()
        drawer.draw(canvas)
        // Hiding all leaves every pixel transparent after the next draw.
        assertEquals(0, coloredPixels())
    }
}
