/*
 * Drives the example activity's capture view through preview frames, focus answers and camera
 * shots faked by Device, then checks the captured bitmap, its boundary and the hint text. Each
 * test starts from startCamera, which grants the camera permission and installs Device before the
 * activity is built; previewSize and pictureSize then read the parameters of the camera the view
 * opened. Frames are NV21 conversions of one drawn scene, so every sheet position or size the
 * tests expect traces back to the rectangles in scene. framesSent counts the frames handed to the
 * camera across calls, and the stop test compares it with the buffers the camera received.
 */
package com.mitavik.mobile.uicomponents

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.TextView

import com.mitavik.mobile.uicomponents.example.Device
import com.mitavik.mobile.uicomponents.example.ExampleActivity
import com.mitavik.mobile.uicomponents.scenario.CaptureScenario
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import kotlin.math.abs

/**
 * Capture through CaptureView, ImageCaptureScenario and the SDK's stand-in, as the example app
 * joins them; the test plays the camera device with a light document on a dark table.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageCaptureScenarioTest {

    private lateinit var activity: ExampleActivity
    private val view get() = activity.captureView
    /**
     * Used as each frame's index and, in the stop test, to know how many buffers the camera should
     * have received by then.
     */
    private var framesSent = 0

    @Before
    fun startCamera() {
        // With the permission already granted, the view opens the camera at once, with no request
        // to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true)
        Device.install()
        activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    }

    /**
     * Throws if the view has no camera open; it is read afresh on each use.
     */
    @Suppress("DEPRECATION")
    private val previewSize get() = Device.camera(view)!!.parameters.previewSize

    /** The upright scene: a light sheet from (40, 60) to (200, 260) with a dark mark at its top left, on a dark table. */
    private fun scene() = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888).also {
        Canvas(it).apply {
            // Table luminance near 46 and sheet near 234 leave a gap far above the detector's
            // MIN_CONTRAST of 40; the sheet's 160x200 on 240x320 is about 0.42 of the area, inside
            // the detector's 0.02 to 0.95 range.
            drawColor(Color.rgb(50, 45, 40))
            drawRect(40f, 60f, 200f, 260f, Paint().apply { color = Color.rgb(235, 235, 230) })
            // The mark spans 20 to 50 pixels in from the sheet's left and top edges.
            drawRect(60f, 80f, 90f, 110f, Paint().apply { color = Color.rgb(30, 30, 30) })
        }
    }

    private fun sendFrames(count: Int, until: () -> Boolean = { false }) {
        // Built once per call and resent unchanged, so the detected corners hold still from frame
        // to frame.
        val frame = Device.nv21(scene(), previewSize.width, previewSize.height)
        repeat(count) {
            // until is checked before each send, so a capture ends the loop early and no further
            // frames go out.
            if (until()) return
            Device.sendFrame(view, frame, framesSent++)
        }
    }

    private fun hint() = view.findViewById<TextView>(R.id.uic_image_capture_hint_text_view).text.toString()

    private fun assertIsTheSheet(bitmap: Bitmap, width: Int, height: Int) {
        // The size tolerance is 5 % per side: for an expected width of 320, the bitmap may be 304
        // to 336 wide.
        assertTrue("${bitmap.width}x${bitmap.height}", abs(bitmap.width - width) <= width / 20 && abs(bitmap.height - height) <= height / 20)
        // The mark is at the sheet's top left: the image is upright.
        assertTrue(Color.red(bitmap.getPixel(bitmap.width * 23 / 160, bitmap.height * 23 / 200)) < 100)
        // 23/160 and 23/200 land 23 scene pixels into the sheet, inside the mark; 3/4 of each side
        // lands on plain sheet, where red is 235 against the mark's 30.
        assertTrue(Color.red(bitmap.getPixel(bitmap.width * 3 / 4, bitmap.height * 3 / 4)) > 200)
    }

    @Test
    fun capturesTheDocumentCroppedOnceFocused() {
        Device.showPreview(view)
        sendFrames(3)
        Device.animate()
        // After three frames with the sheet in view and before any focus answer, the hint asks the
        // user to keep still.
        assertEquals("Hold the phone still", hint())

        Device.focus(view, true)
        // Twenty frames are well above the ten in a row the service needs before it gives a
        // result.
        sendFrames(20) { activity.capturedImage != null }

        val result = activity.capturedImage!!
        // Cropping is on by default, and a cropped result carries no boundary.
        assertNull(result.documentBoundary)
        // The upright image takes the preview's height as its width. The sheet covers 160 of the
        // scene's 240 across and 200 of its 320 down, so a 640x480 preview would give about
        // 320x400.
        assertIsTheSheet(result.bitmap, 160 * previewSize.height / 240, 200 * previewSize.width / 320)
    }

    @Test
    fun capturesTheWholeFrameWithTheBoundaryWhenCropIsOff() {
        activity.scenario.isCropEnabled = false
        Device.showPreview(view)
        sendFrames(3)
        Device.focus(view, true)
        sendFrames(20) { activity.capturedImage != null }

        val result = activity.capturedImage!!
        // Without cropping, the whole upright frame comes back, with its sides swapped against the
        // preview's.
        assertEquals(previewSize.height, result.bitmap.width)
        assertEquals(previewSize.width, result.bitmap.height)
        // This is the number of upright pixels per scene pixel across; the expected corners are
        // scaled by it on both axes.
        val scale = previewSize.height / 240f
        // These are the sheet's scene corners in the service's order: bottom-left, top-left,
        // top-right, bottom-right.
        val expected = listOf(40 to 260, 40 to 60, 200 to 60, 200 to 260)
        result.documentBoundary!!.forEachIndexed { i, point ->
            assertTrue("$i: $point", abs(point.x - expected[i].first * scale) <= 4 && abs(point.y - expected[i].second * scale) <= 4)
        }
    }

    @Test
    fun doesNotCaptureADocumentTooSmallForTheView() {
        // The sheet covers about 0.42 of the scene's area, under 0.5, so every frame is refused
        // and the hint reports it.
        activity.scenario.minimumDocumentToViewRatio = 0.5f
        Device.showPreview(view)
        sendFrames(15)
        Device.animate()
        assertEquals(activity.getString(R.string.uic_image_capture_hint_not_acceptable_condition), hint())
        assertNull(activity.capturedImage)
    }

    @Test
    fun captureButtonTakesAPictureCroppedToTheDocument() {
        Device.showPreview(view)
        view.findViewById<View>(R.id.uic_image_capture_capture_image_manually_button).performClick()
        Device.drawPreview(view)
        Device.focus(view, true)
        shootAndAssertTheSheetIsCaptured()
    }

    @Test
    fun takesThePictureItselfWhenTheServiceIsSureBeforeTheFocus() {
        Device.showPreview(view)
        // The focus asked for at the third frame never answers; the stand-in is sure at the tenth.
        sendFrames(12)
        // The service's count of still frames is 0 on the first detected frame and reaches 9 on
        // the tenth, where 9 + 1 meets its RESULT_FRAMES of 10.
        Device.drawPreview(view)
        shootAndAssertTheSheetIsCaptured()
    }

    /** The camera's shot: the scene as the sensor sees it, as a JPEG of the picture size. */
    @Suppress("DEPRECATION")
    private fun shootAndAssertTheSheetIsCaptured() {
        // The shot is made at the camera's picture size, which need not match the preview size.
        val pictureSize = Device.camera(view)!!.parameters.pictureSize
        Device.shoot(view, Device.jpeg(scene(), pictureSize.width, pictureSize.height))
        // The JPEG is handled after shoot returns, so the test waits for the result to appear.
        Device.idleUntil { activity.capturedImage != null }

        val result = activity.capturedImage!!
        assertNull(result.documentBoundary)
        assertIsTheSheet(result.bitmap, 160 * pictureSize.height / 240, 200 * pictureSize.width / 320)
    }

    @Test
    fun documentSizeGivesTheCropItsProportions() {
        // A4 gives the crop a 210:297 shape instead of the sheet's own 160:200 (1.25); the test
        // expects about 1.414, within 0.02.
        activity.scenario.documentSize = ImageCaptureScenario.DocumentSize.A4
        Device.showPreview(view)
        sendFrames(3)
        Device.focus(view, true)
        sendFrames(20) { activity.capturedImage != null }

        val bitmap = activity.capturedImage!!.bitmap
        assertEquals(297f / 210f, bitmap.height.toFloat() / bitmap.width, 0.02f)
    }

    @Test
    fun minimumDocumentToViewRatioOutsideZeroToOneIsRefused() {
        // 1 is the inclusive upper bound; a refused value leaves the last accepted one in place.
        activity.scenario.minimumDocumentToViewRatio = 1f
        assertThrows(IllegalArgumentException::class.java) { activity.scenario.minimumDocumentToViewRatio = 1.01f }
        assertThrows(IllegalArgumentException::class.java) { activity.scenario.minimumDocumentToViewRatio = -0.01f }
        assertEquals(1f, activity.scenario.minimumDocumentToViewRatio)
    }

    @Test
    fun stopEndsCaptureAndANullScenarioDetaches() {
        Device.showPreview(view)
        sendFrames(3)
        // Stopping clears started in the service, which then drops submitted frames and asks for
        // no more.
        activity.scenario.stop()
        Device.animate()
        assertEquals(0f, view.findViewById<TextView>(R.id.uic_image_capture_hint_text_view).alpha)
        // The service asks for no more frames; one the camera sends anyway changes nothing.
        Device.idleUntil { shadowOf(Device.camera(view)!!).addedCallbackBuffers.size == framesSent + 1 }
        // This frame arrives after stop, so the service returns before detecting anything.
        shadowOf(Device.camera(view)!!).invokePreviewCallback(Device.nv21(scene(), previewSize.width, previewSize.height))
        Device.animate()
        assertNull(activity.capturedImage)

        // Detaching the scenario hides the manual capture button.
        view.setCaptureScenario(null)
        assertEquals(View.GONE, view.findViewById<View>(R.id.uic_image_capture_capture_image_manually_button).visibility)
        assertThrows(IllegalArgumentException::class.java) { view.setCaptureScenario(object : CaptureScenario {}) }
    }
}
