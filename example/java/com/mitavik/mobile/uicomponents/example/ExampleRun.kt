package com.mitavik.mobile.uicomponents.example

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.hardware.Camera
import android.view.View
import android.view.ViewGroup

import com.mitavik.mobile.uicomponents.R

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers.getField

import java.io.File

/** Plays the user: answers the app's permission request. */
object User {
    fun answerPermissionRequest(activity: Activity, isGranted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (isGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        }
        val result = if (isGranted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        Device.tick()
    }
}

/**
 * Runs [ExampleActivity] under Robolectric, playing the user (who allows the camera) and the device
 * (a back camera that sees the image of -Dexample.image, or the sample sheet). Writes the screen
 * while the document is found and the captured image under target/, and prints what the app got.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExampleRun {

    @Suppress("DEPRECATION")
    @Test
    fun run() {
        val imageBytes = File(System.getProperty("example.image", "example/sample/sheet.jpg")).readBytes()
        val image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: error("No image to show the camera")
        Device.install()
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val activity = controller.get()
        // The system's dialog covers the app while the user answers.
        controller.pause()
        User.answerPermissionRequest(activity, isGranted = true)
        controller.resume()
        val view = activity.captureView
        Device.showPreview(view)
        Device.drawPreview(view)

        val camera = Device.camera(view)!!
        val previewSize = camera.parameters.previewSize
        val frame = Device.nv21(image, previewSize.width, previewSize.height)
        var isScreenWritten = false
        var isShot = false
        for (frameCount in 0 until 100) {
            if (activity.capturedImage != null) break
            // Asked to focus: the document has been found in a few frames.
            if (shadowOf(camera).hasRequestedAutoFocus()) {
                if (!isScreenWritten) {
                    Device.animate()
                    writeScreen(activity, image, File("target/example-screen.png"))
                    isScreenWritten = true
                }
                Device.focus(view, isSuccess = true)
            }
            if (!isShot && getField<Camera.PictureCallback?>(camera, "mJpegCallback") != null) {
                val pictureSize = camera.parameters.pictureSize
                Device.shoot(view, Device.jpeg(image, pictureSize.width, pictureSize.height))
                isShot = true
            }
            Device.sendFrame(view, frame, frameCount)
            Device.drawPreview(view)
        }
        Device.idleUntil { activity.capturedImage != null }

        val result = activity.capturedImage!!
        File("target/example-captured.png").outputStream().use { result.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captured ${result.bitmap.width}x${result.bitmap.height}: " +
            (result.documentBoundary?.let { "the whole frame, document at ${it.joinToString()}" } ?: "cropped to the document"))
        println("Wrote target/example-screen.png and target/example-captured.png")
    }

    /**
     * The window as the screen shows it: the display composes what the camera sees into the preview
     * surface, with the views above it drawn over it.
     */
    private fun writeScreen(activity: Activity, image: Bitmap, file: File) {
        val window = activity.window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screen)
        window.draw(canvas)
        val preview = activity.findViewById<ViewGroup>(R.id.camera_preview)
        val captureView = preview.parent as ViewGroup
        fun View.location() = IntArray(2).also { getLocationInWindow(it) }
        val surface = preview.getChildAt(0)
        val (left, top) = surface.location()
        canvas.drawBitmap(image, null, Rect(left, top, left + surface.width, top + surface.height), null)
        for (index in captureView.indexOfChild(preview) + 1 until captureView.childCount) {
            val child = captureView.getChildAt(index)
            if (child.visibility != View.VISIBLE) continue
            val (x, y) = child.location()
            canvas.save()
            canvas.translate(x.toFloat(), y.toFloat())
            child.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
