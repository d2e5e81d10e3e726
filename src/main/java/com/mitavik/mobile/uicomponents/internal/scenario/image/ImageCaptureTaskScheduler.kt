/*
 * Moves image-capture work between a caller-supplied background HandlerThread and the main thread.
 * Each request is wrapped in a Message whose what code selects one of the five callbacks given to
 * the constructor. Start, stop and picture processing run on the background looper, while capture
 * events and processed-picture results are delivered on the main looper. initialize must run
 * before any schedule call; until then, and after release, the schedule methods do nothing because
 * both handlers are null.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Bitmap
import android.graphics.Point
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message

internal class ImageCaptureTaskScheduler(
        private val startOnBackground: (infoForImageCapture: InfoForImageCapture) -> Unit,
        private val stopOnBackground: () -> Unit,
        private val processCaptureEventOnMain: (event: ImageCaptureEvent) -> Unit,
        private val processTakenPictureOnBackground: (picture: Bitmap) -> Unit,
        private val onTakenPictureProcessedOnMain: (picture: Bitmap, documentBoundary: Array<Point>?) -> Unit
) {

    /**
     * Message what codes; each handler accepts only its own subset and throws on any other code.
     */
    companion object {
        private const val START_MESSAGE_WHAT = 0
        private const val STOP_MESSAGE_WHAT = 1
        private const val IMAGE_CAPTURE_EVENT_MESSAGE_WHAT = 2
        private const val PROCESS_TAKEN_PICTURE_MESSAGE_WHAT = 3
        private const val ON_TAKEN_PICTURE_PROCESSED_MESSAGE_WHAT = 4
    }

    private var backgroundHandler: Handler? = null
    private var mainHandler: Handler? = null

    fun initialize(handlerThread: HandlerThread) {
        mainHandler = Handler(Looper.getMainLooper()) { handleMessageOnMainThread(it) }
        backgroundHandler = Handler(handlerThread.looper) { handleMessageBackground(it) }
    }

    /**
     * Only drops the handler references, so later schedule calls are ignored; messages already
     * queued are not removed and still run.
     */
    fun release() {
        backgroundHandler = null
        mainHandler = null
    }

    fun scheduleStartOnBackground(info: InfoForImageCapture) {
        backgroundHandler?.sendMessage(
                Message.obtain().apply {
                    what = START_MESSAGE_WHAT
                    obj = info
                }
        )
    }

    fun scheduleStopOnBackground() {
        backgroundHandler?.sendEmptyMessage(STOP_MESSAGE_WHAT)
    }

    fun scheduleProcessCaptureEventOnMain(event: ImageCaptureEvent) {
        mainHandler?.sendMessage(
                Message.obtain().apply {
                    what = IMAGE_CAPTURE_EVENT_MESSAGE_WHAT
                    obj = event
                }
        )
    }

    fun scheduleProcessTakenPictureOnBackground(bitmap: Bitmap) {
        backgroundHandler?.sendMessage(
                Message.obtain().apply {
                    what = PROCESS_TAKEN_PICTURE_MESSAGE_WHAT
                    obj = bitmap
                }
        )
    }

    /**
     * Message.obj holds one object, so the bitmap and the possibly null boundary travel as a Pair
     * that handleMessageOnMainThread unpacks.
     */
    fun scheduleOnTakenPictureProcessedOnMain(bitmap: Bitmap, documentBoundary: Array<Point>?) {
        mainHandler?.sendMessage(
                Message.obtain().apply {
                    what = ON_TAKEN_PICTURE_PROCESSED_MESSAGE_WHAT
                    obj = Pair(bitmap, documentBoundary)
                }
        )
    }

    /**
     * Returning true marks the message as consumed by this callback, so the Handler's own
     * handleMessage is not called.
     */
    private fun handleMessageOnMainThread(message: Message) = when (message.what) {
        IMAGE_CAPTURE_EVENT_MESSAGE_WHAT -> {
            processCaptureEventOnMain(message.obj as ImageCaptureEvent)
            true
        }
        ON_TAKEN_PICTURE_PROCESSED_MESSAGE_WHAT -> {
            @Suppress("UNCHECKED_CAST")
            val messageObj = message.obj as Pair<Bitmap, Array<Point>?>
            onTakenPictureProcessedOnMain(messageObj.first, messageObj.second)
            true
        }
        else -> throw IllegalStateException("Unknown main handler what")
    }

    private fun handleMessageBackground(message: Message) = when (message.what) {
        START_MESSAGE_WHAT -> {
            startOnBackground(message.obj as InfoForImageCapture)
            true
        }
        STOP_MESSAGE_WHAT -> {
            stopOnBackground()
            true
        }
        PROCESS_TAKEN_PICTURE_MESSAGE_WHAT -> {
            processTakenPictureOnBackground(message.obj as Bitmap)
            true
        }
        else -> throw IllegalStateException("Unknown background handler what")
    }
}
