package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Point
import android.util.Size

import com.mitavik.mobile.uicomponents.internal.scenario.image.checks.AutoFocusChecker
import com.mitavik.mobile.uicomponents.internal.scenario.image.checks.DocumentBoundaryConditionChecker
import com.mitavik.mobile.uicomponents.internal.scenario.image.checks.SdkNotSureTooLongChecker
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules automatic capture rests on: which document is acceptable, when to focus, when to take
 * the picture itself, and how the service's corners become upright ones.
 */
@RunWith(RobolectricTestRunner::class)
class CaptureRulesTest {

    private val settings = ImageCaptureSettings()

    /** A document from (left, top) to (right, bottom) in a 1000x1000 frame, bottom-left first. */
    private fun document(left: Int, top: Int, right: Int, bottom: Int) = DocumentBoundaryData(
        arrayOf(Point(left, bottom), Point(left, top), Point(right, top), Point(right, bottom)), Size(1000, 1000))

    private fun isAcceptable(data: DocumentBoundaryData) = DocumentBoundaryConditionChecker.isConditionAcceptable(data, settings)

    @Test
    fun aDocumentIsAcceptableWhenLargeEnoughAndInsideTheFrame() {
        assertTrue(isAcceptable(document(100, 100, 900, 900)))
        // Too small for the minimum ratio, or not spread over most of the frame either way.
        assertFalse(isAcceptable(document(400, 400, 600, 600)))
        assertFalse(isAcceptable(document(250, 250, 750, 750)))
        assertFalse(DocumentBoundaryConditionChecker.isConditionAcceptable(document(100, 100, 900, 900),
            settings.copy(minimumDocumentToViewRatio = 0.7f)))

        // Far over the edge: refused, and the tolerance drops to 1 %.
        assertFalse(isAcceptable(document(-100, 100, 900, 900)))
        // 3 % over: refused once, then tolerated as the same situation repeats.
        assertFalse(isAcceptable(document(-30, 100, 900, 900)))
        assertTrue(isAcceptable(document(-30, 100, 900, 900)))
        assertFalse(isAcceptable(document(-100, 100, 900, 900)))
        assertFalse(isAcceptable(document(-30, 100, 900, 900)))
    }

    @Test
    fun focusIsRequestedOnceAtTheThirdAcceptableFrameInARow() {
        val checker = AutoFocusChecker()
        val requests = (1..5).map { checker.commitAcceptableCondition(); checker.shouldRequestAutoFocus() }
        assertEquals(listOf(false, false, true, false, false), requests)

        checker.setAutoFocus(true)
        assertTrue(checker.isAutoFocusSuccessful)
        checker.commitNotAcceptableCondition()
        repeat(3) { checker.commitAcceptableCondition() }
        // A new request forgets the focus it had.
        assertTrue(checker.shouldRequestAutoFocus())
        assertFalse(checker.isAutoFocusSuccessful)
    }

    @Test
    fun theServiceIsNotSureTooLongOnceAfterFourSecondsOfAcceptableFrames() {
        val checker = SdkNotSureTooLongChecker()
        checker.commitAcceptableCondition()
        assertFalse(checker.isSdkNotSureTooLong)
        Thread.sleep(4100)
        checker.commitAcceptableCondition()
        assertTrue(checker.isSdkNotSureTooLong)
        assertFalse(checker.isSdkNotSureTooLong)
    }

    @Test
    fun serviceCornersTurnUprightWithTheFrame() {
        val bottomLeft = Point(10, 470)
        val topLeft = Point(10, 10)
        val topRight = Point(630, 10)
        val bottomRight = Point(630, 470)
        val corners = arrayOf(bottomLeft, topLeft, topRight, bottomRight)

        val upright = ImageBoundaryConverter.getDocumentBoundaryFromService(corners, CameraPreviewInfo(640, 480, 90))
        assertEquals(Size(480, 640), upright.size)
        assertArrayEquals(arrayOf(Point(10, 630), Point(10, 10), Point(470, 10), Point(470, 630)), upright.documentBoundary)

        val turned = ImageBoundaryConverter.getDocumentBoundaryFromService(corners, CameraPreviewInfo(640, 480, 180))
        assertEquals(Size(640, 480), turned.size)
        assertArrayEquals(arrayOf(Point(10, 470), Point(10, 10), Point(630, 10), Point(630, 470)), turned.documentBoundary)
    }
}
