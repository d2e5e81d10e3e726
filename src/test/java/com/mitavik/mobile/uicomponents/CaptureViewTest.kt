/*
 * Runs ExampleActivity under Robolectric with Device playing a back camera, checking CaptureView's
 * layout, camera lifecycle, flashlight, styling, hints, rotation and logging. The camera
 * permission is granted before each activity is built, so it opens the camera when it resumes. The
 * choreographer is paused, so posted work and animations run only when Device.tick or
 * Device.animate moves the clock. The view and camera properties look up the current objects on
 * each read, because several tests replace the camera.
 */
package com.mitavik.mobile.uicomponents

import android.Manifest
import android.graphics.Insets
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.TextView

import com.mitavik.mobile.uicomponents.example.Device
import com.mitavik.mobile.uicomponents.example.ExampleActivity
import com.mitavik.mobile.uicomponents.internal.ui.CheckableButton
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompat
import com.mitavik.mobile.uicomponents.internal.utils.Logger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers.getField

import java.time.Duration

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CaptureViewTest {

    private val application = RuntimeEnvironment.getApplication()
    private lateinit var activity: ExampleActivity
    private val view get() = activity.captureView
    /**
     * Throws when no camera is open, so tests that release the device keep a reference first.
     */
    private val camera get() = Device.camera(view)!!

    @Before
    fun grantCamera() {
        // Granted before the activity is built, so startCamera finds the permission already held.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        Device.install()
    }

    private fun startExample() {
        // setup takes the activity through create, start, resume and visible, so onResume has
        // already called startCamera.
        activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    }

    private fun hint() = view.findViewById<TextView>(R.id.uic_image_capture_hint_text_view)
    private fun flashlightButton() = view.findViewById<CheckableButton>(R.id.uic_image_capture_flashlight)
    private fun captureButton() = view.findViewById<ImageView>(R.id.uic_image_capture_capture_image_manually_button)

    @Test
    fun showsTheAppTextsAndTheDefaultsForTheRest() {
        startExample()
        // The title comes from the example app, while the message falls back to the library's own
        // string.
        assertEquals("The example needs the camera", view.findViewById<TextView>(R.id.need_permission_hint_title).text)
        assertEquals(activity.getString(R.string.uic_need_permission_hint_message),
            view.findViewById<TextView>(R.id.need_permission_hint_message).text)
    }

    @Test
    fun aPaddedViewShowsThePreviewWholeAndCentredInsideThePadding() {
        startExample()
        view.setPadding(20, 20, 20, 20)
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 400, 600)
        val preview = view.findViewById<ViewGroup>(R.id.camera_preview)
        val texture = preview.getChildAt(0)
        // The preview frame starts at the 20 px padding, and its texture keeps its measured size
        // and is centred: a 360 px wide preview holding a 270 px texture puts it at left (360 -
        // 270) / 2 = 45.
        assertEquals(20, preview.left)
        assertEquals(texture.measuredWidth, texture.width)
        assertEquals(texture.measuredHeight, texture.height)
        assertEquals((preview.width - texture.width) / 2, texture.left)
        assertEquals((preview.height - texture.height) / 2, texture.top)
    }

    @Test
    fun startCameraHandsTheScenarioAReadyCameraAndStopCameraReleasesIt() {
        startExample()
        Device.showPreview(view)
        Device.animate()
        assertEquals("Put the sheet on a dark table", hint().text)
        assertTrue(captureButton().visibility == View.VISIBLE && view.keepScreenOn)

        // Kept so the released device can still be checked after stopCamera.
        val camera = camera
        view.stopCamera()
        assertTrue(shadowOf(camera).isReleased)
        assertFalse(view.keepScreenOn)
        assertEquals(View.GONE, captureButton().visibility)
    }

    @Test
    fun aCameraThatFailsToSetUpIsReleasedAtOnce() {
        startExample()
        view.stopCamera()
        view.startCamera()
        val camera = camera
        // Restarting without showPreview leaves the new camera not yet set up; dropping its
        // picture sizes before the clock moves makes that setup fail, and the device is expected
        // released at once.
        camera.parameters.remove("picture-size-values")
        Device.tick()
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun aReopenedCameraTakesFrameBuffersItself() {
        startExample()
        Device.showPreview(view)
        // Reaches the presenter's CameraCompat by reflection to release and reopen the device
        // without a new preview surface.
        val cameraCompat = getField<CameraCompat>(getField(view, "presenter"), "camera")
        cameraCompat.release()
        cameraCompat.open()
        Device.tick()
        val buffer = ByteArray(8)
        // A buffer queued through rawDataProxy after the reopen must land on the new Camera, which
        // the camera getter now returns.
        cameraCompat.rawDataProxy.addCallbackBuffer(buffer)
        assertTrue(shadowOf(camera).addedCallbackBuffers.contains(buffer))
    }

    @Test
    fun opensNoCameraWithoutABackOne() {
        ShadowCamera.clearCameraInfo()
        // Only a front camera is registered, so no device is opened and Device.camera returns
        // null.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        startExample()
        assertNull(Device.camera(view))
    }

    @Test
    fun hdResolutionRestartsTheCameraWithHdSizes() {
        startExample()
        Device.showPreview(view)
        val fullHdCamera = camera
        fullHdCamera.parameters.set("preview-size-values", "640x480,1280x720,1920x1080")
        fullHdCamera.parameters.set("picture-size-values", "800x600,1280x720,1920x1080")

        view.cameraSettings.resolution = CaptureView.CameraSettings.Resolution.HD
        // The restart spans two frame times: the old device is released and a new one opened with
        // the new sizes.
        Device.tick()
        Device.tick()

        assertTrue(shadowOf(fullHdCamera).isReleased)
        assertNotSame(fullHdCamera, camera)
        // HD picks 1280x720 for both picture and preview, skipping 800x600, 640x480 and 1920x1080.
        assertEquals(camera.Size(1280, 720), camera.parameters.pictureSize)
        assertEquals(camera.Size(1280, 720), camera.parameters.previewSize)
    }

    @Test
    fun flashlightIsKeptUntilTheCameraOpensAndUsesTorchWhereSupported() {
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).create()
        activity = controller.get()
        // Set after create but before resume, while no camera is open; the setting is kept and
        // applied as FLASH_MODE_ON once the camera opens.
        view.cameraSettings.isFlashlightEnabled = true
        controller.start().resume().visible()
        Device.tick()
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.parameters.flashMode)
        // Before the camera is ready the device's features answer, then the camera itself.
        assertFalse(view.cameraSettings.hasFlashlight())
        Device.showPreview(view)
        assertTrue(view.cameraSettings.hasFlashlight())

        // With only OFF and TORCH supported, turning the flashlight on uses torch mode instead of
        // FLASH_MODE_ON.
        shadowOf(camera.parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH)
        view.cameraSettings.isFlashlightEnabled = false
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
        view.cameraSettings.isFlashlightEnabled = true
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
    }

    @Test
    fun flashlightButtonTogglesTheFlashlightAndIsHiddenWithoutOne() {
        startExample()
        Device.showPreview(view)
        val checkedLook = flashlightButton().getChildAt(0)
        assertEquals(View.INVISIBLE, checkedLook.visibility)

        flashlightButton().performClick()
        assertTrue(view.cameraSettings.isFlashlightEnabled)
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.parameters.flashMode)
        assertEquals(View.VISIBLE, checkedLook.visibility)
        flashlightButton().performClick()
        assertFalse(view.cameraSettings.isFlashlightEnabled)
        assertEquals(View.INVISIBLE, checkedLook.visibility)

        // An empty list of flash modes, read on the next open, makes hasFlashlight false and hides
        // the button entirely.
        shadowOf(camera.parameters).setSupportedFlashModes()
        view.stopCamera()
        view.startCamera()
        Device.tick()
        assertFalse(view.cameraSettings.hasFlashlight())
        assertEquals(View.GONE, flashlightButton().visibility)
    }

    @Test
    fun uiSettingsRestyleTheOverlayAtOnce() {
        startExample()
        Device.showPreview(view)
        val settings = view.uISettings
        // Theme and custom colour apply without a camera restart: the hint takes the dark text
        // colour and the capture button the custom tint.
        settings.theme = CaptureView.UISettings.Theme.DARK
        settings.customColor = R.color.uic_checked_button
        assertEquals(activity.getColor(R.color.uic_dark_icon_and_text), hint().currentTextColor)
        assertEquals(activity.getColor(R.color.uic_checked_button), captureButton().imageTintList!!.defaultColor)

        settings.isCaptureButtonVisible = false
        settings.isFlashlightButtonVisible = false
        assertEquals(View.GONE, captureButton().visibility)
        assertEquals(View.GONE, flashlightButton().visibility)

        val margin = activity.resources.getDimensionPixelOffset(R.dimen.uic_checkable_button_flashlight_margin_top)
        // A 48 px top system inset is added to the button's own top margin, so a 16 px margin
        // would become 64 px.
        view.dispatchApplyWindowInsets(WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 48, 0, 0)).build())
        assertEquals(margin + 48, (flashlightButton().layoutParams as ViewGroup.MarginLayoutParams).topMargin)
    }

    @Test
    fun infoTipShowsForItsTimeThenTheScenarioHintIsBack() {
        startExample()
        Device.showPreview(view)
        // After one animated second the 2000 ms tip still shows; three more seconds bring the
        // scenario's hint back.
        view.showInfoTip("Tap to focus", 2000)
        Device.animate()
        assertEquals("Tap to focus", hint().text)
        Device.animate(Duration.ofSeconds(3))
        assertEquals("Put the sheet on a dark table", hint().text)
    }

    @Test
    fun aHalfTurnOfTheDeviceRestartsTheCamera() {
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val sensorManager = application.getSystemService(SensorManager::class.java)
        shadowOf(sensorManager).addSensor(accelerometer)
        startExample()
        Device.showPreview(view)
        val camera = camera

        // The display reports a 180 degree rotation and gravity points along negative y, as with
        // the device upside down; after two frame times the old camera is released and a new one
        // opened.
        shadowOf(activity.windowManager.defaultDisplay).setRotation(Surface.ROTATION_180)
        val event = SensorEventBuilder.newBuilder()
            .setSensor(accelerometer).setValues(floatArrayOf(0f, -9.8f, 0f)).build()
        shadowOf(sensorManager).sendSensorEventToListeners(event)
        Device.tick()
        Device.tick()

        assertTrue(shadowOf(camera).isReleased)
        assertNotSame(camera, this.camera)
    }

    @Test
    fun logLinesReachAndroidLogOnlyWhenEnabled() {
        try {
            startExample()
            // Logging is off by default, so opening the camera writes no CameraLegacy lines.
            assertTrue(ShadowLog.getLogsForTag("CameraLegacy").isEmpty())
            Logger.setLogEnabled(true)
            view.stopCamera()
            assertTrue(ShadowLog.getLogsForTag("CameraLegacy").any { it.msg == "Release camera device" })
        } finally {
            // The switch is static, so the finally block turns it back off for the tests that
            // follow.
            Logger.setLogEnabled(false)
        }
    }
}
