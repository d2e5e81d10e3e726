package com.mitavik.mobile.uicomponents.example

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.view.TextureView
import android.view.ViewGroup

import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.R

import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers.getField

import java.io.ByteArrayOutputStream
import java.time.Duration

/**
 * Plays the camera device under Robolectric, whose camera shadow only records: the back camera,
 * the preview surface, preview frames into the buffers the library queues, focus results and the
 * JPEG of a shot. Nothing else.
 */
@Suppress("DEPRECATION")
object Device {
    /** A preview frame every 33 ms: 30 frames a second. */
    private val FRAME_TIME = Duration.ofMillis(33)
    /** The back camera's sensor is turned as on most phones: its frames are landscape. */
    private const val SENSOR_ORIENTATION = 90

    /**
     * A back camera. The screen draws a frame only when the clock moves on ([tick], [animate]): a
     * hint held for a day would otherwise keep the looper drawing frames for that day.
     */
    fun install() {
        ShadowChoreographer.setPaused(true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = SENSOR_ORIENTATION
        })
    }

    /** The opened camera, if any; the library keeps it to itself, as a device driver would. */
    fun camera(view: CaptureView): Camera? =
        getField<Any?>(getField<Any>(view, "presenter"), "camera")?.let { getField<Camera?>(it, "mCamera") }

    private fun previewTexture(view: CaptureView) =
        view.findViewById<ViewGroup>(R.id.camera_preview).getChildAt(0) as TextureView

    /** The preview surface becomes available, once the screen has been laid out and drawn. */
    fun showPreview(view: CaptureView) {
        tick()
        val texture = previewTexture(view)
        texture.setSurfaceTexture(SurfaceTexture(0))
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(texture.surfaceTexture!!, view.width, view.height)
        tick()
    }

    /** The preview has drawn a frame. */
    fun drawPreview(view: CaptureView) {
        val texture = previewTexture(view)
        texture.surfaceTextureListener!!.onSurfaceTextureUpdated(texture.surfaceTexture!!)
        tick()
    }

    /** Fills the next buffer the library queued with this NV21 frame, once one is queued. */
    fun sendFrame(view: CaptureView, frame: ByteArray, buffersUsed: Int) {
        val camera = shadowOf(camera(view)!!)
        idleUntil { camera.addedCallbackBuffers.size > buffersUsed }
        val buffer = camera.addedCallbackBuffers.last()
        frame.copyInto(buffer)
        camera.invokePreviewCallback(buffer)
        tick()
    }

    fun focus(view: CaptureView, isSuccess: Boolean) {
        val camera = camera(view)!!
        idleUntil { shadowOf(camera).hasRequestedAutoFocus() }
        shadowOf(camera).invokeAutoFocusCallback(isSuccess, camera)
        tick()
    }

    /** The shot that Camera.takePicture asked for, handed to its JPEG callback. */
    fun shoot(view: CaptureView, jpeg: ByteArray) {
        val camera = camera(view)!!
        idleUntil { getField<Camera.PictureCallback?>(camera, "mJpegCallback") != null }
        getField<Camera.PictureCallback>(camera, "mJpegCallback").onPictureTaken(jpeg, camera)
        tick()
    }

    /** Lets the clock move on a frame time at a time, so that animations run. */
    fun animate(duration: Duration = Duration.ofSeconds(1)) = repeat((duration.toMillis() / FRAME_TIME.toMillis()).toInt()) { tick() }

    /**
     * One frame time passes: the main looper runs what is due, the screen draws its frame (until
     * then, a layout request holds back the looper's other messages).
     */
    fun tick() = shadowOf(Looper.getMainLooper()).idleFor(FRAME_TIME)

    /** Lets frame times pass, and the library's background threads work, until [condition]. */
    fun idleUntil(timeout: Duration = Duration.ofSeconds(20), condition: () -> Boolean) {
        val end = System.nanoTime() + timeout.toNanos()
        while (!condition()) {
            check(System.nanoTime() < end) { "Timed out waiting" }
            Thread.sleep(5)
            tick()
        }
    }

    /** [bitmap], upright, as the sensor sees it at its [width] x [height]. */
    private fun sensorView(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        val turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
            Matrix().apply { postRotate(-SENSOR_ORIENTATION.toFloat()) }, true)
        return Bitmap.createScaledBitmap(turned, width, height, true)
    }

    /** A shot of [bitmap] as the camera gives it: a JPEG in the sensor's orientation. */
    fun jpeg(bitmap: Bitmap, width: Int, height: Int): ByteArray =
        ByteArrayOutputStream().also { sensorView(bitmap, width, height).compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()

    /** A preview frame of [bitmap] as the camera gives it: NV21 (full-range BT.601, as JPEG) in the sensor's orientation. */
    fun nv21(bitmap: Bitmap, width: Int, height: Int): ByteArray {
        val pixels = IntArray(width * height)
        sensorView(bitmap, width, height).getPixels(pixels, 0, width, 0, 0, width, height)
        val frame = ByteArray(width * height * 3 / 2)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val color = pixels[y * width + x]
                val r = Color.red(color)
                val g = Color.green(color)
                val b = Color.blue(color)
                frame[y * width + x] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255).toByte()
                if (y % 2 == 0 && x % 2 == 0) {
                    val chroma = width * height + y / 2 * width + x
                    frame[chroma] = (128 + 0.5 * r - 0.418688 * g - 0.081312 * b).toInt().coerceIn(0, 255).toByte()
                    frame[chroma + 1] = (128 - 0.168736 * r - 0.331264 * g + 0.5 * b).toInt().coerceIn(0, 255).toByte()
                }
            }
        }
        return frame
    }
}
