/*
 * Captures a single document image from the camera in either of two modes: automatic, where
 * preview frames go to an engine image capture service that reports boundary and capture events,
 * or manual, where one still picture is taken and then cropped by the engine. Public calls and
 * camera lifecycle callbacks run on the main thread, while the task scheduler moves service start
 * and stop and picture processing onto the camera thread and posts their results back to main. The
 * flags isCaptureInProgress, isManualCapture and isCaptureRequested are read and written on main;
 * settings, captureService and captureServiceCallback are volatile because both threads touch
 * them. A capture asked for before the scenario is ready is remembered and replayed by
 * onCameraReady, and onCameraStop stops a running capture and re-arms it for the next ready.
 */
package com.mitavik.mobile.uicomponents.scenario

import android.graphics.Bitmap
import android.graphics.Point
import android.media.MediaActionSound

import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.rtr.IImageCaptureService
import com.mitavik.mobile.uicomponents.internal.scenario.BaseCaptureScenario
import com.mitavik.mobile.uicomponents.internal.scenario.image.DocumentBoundaryFound
import com.mitavik.mobile.uicomponents.internal.scenario.image.DocumentBoundaryNotFound
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureErrorEvent
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureEvent
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureSdkCallback
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureSettings
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureSuccess
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureTaskScheduler
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureViewPresenter
import com.mitavik.mobile.uicomponents.internal.scenario.image.InfoForImageCapture
import com.mitavik.mobile.uicomponents.internal.scenario.image.NotSureTooLongEvent
import com.mitavik.mobile.uicomponents.internal.scenario.image.RequestAutoFocusEvent
import com.mitavik.mobile.uicomponents.internal.scenario.image.createInfoForImageCapture
import com.mitavik.mobile.uicomponents.internal.scenario.image.processTakenPictureOnBackground
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPicturesTakenCallback
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy
import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureParams
import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureResult
import com.mitavik.mobile.uicomponents.internal.utils.KotlinDependencyAssert

class ImageCaptureScenario(
    private val engine: Engine
) : BaseCaptureScenario() {

    class Result(
        val bitmap: Bitmap,
        val documentBoundary: Array<Point>?
    )

    interface Callback {
        fun onImageCaptured(result: Result)
        fun onError(exception: Exception)
    }

    /**
     * Both dimensions are handed to the capture service as a width and height pair; ANY sets both
     * to Float.MAX_VALUE, while the named sizes match standard paper and card formats in
     * millimetres.
     */
    data class DocumentSize(val width: Float, val height: Float) {

        companion object {
            @JvmField
            val ANY = DocumentSize(Float.MAX_VALUE, Float.MAX_VALUE)
            @JvmField
            val A4 = DocumentSize(210.0f, 297.0f)
            @JvmField
            val LETTER = DocumentSize(215.9f, 279.4f)
            @JvmField
            val BUSINESS_CARD = DocumentSize(53.98f, 85.60f)
        }
    }

    /**
     * All three flags are touched only on the main thread, so they are not volatile.
     */
    private var scenarioCallback: Callback? = null
    private var isCaptureInProgress = false
    private var isManualCapture = false

    private val viewPresenter = ImageCaptureViewPresenter(::captureImageManually)
    private val pictureTakenCallback = CameraPicturesTakenCallback { captureResult ->
        onManualPicturesTaken(
            captureResult
        )
    }
    /**
     * Starts true with isManualCapture false, so the first onCameraReady begins automatic capture
     * even if start() was never called.
     */
    private var isCaptureRequested = true

    /**
     * Made on the first capture and kept for the scenario's life.
     */
    private val capturedSound by lazy { MediaActionSound() }

    /**
     * Wires the start/stop, event, picture processing and result handlers so the scheduler can
     * move each one to its thread.
     */
    private val taskScheduler: ImageCaptureTaskScheduler =
        ImageCaptureTaskScheduler(
            ::startOnBackground, ::stopOnBackground,
            ::processCaptureEventOnMain, ::processTakenPictureOnBackground,
            ::onTakenPictureProcessedOnMain
        )

    /**
     * Always replaced whole through copy(), so a background reader sees either the old or the new
     * settings and never a half-updated mix.
     */
    @Volatile
    private var settings = ImageCaptureSettings()

    @Volatile
    private var captureService: IImageCaptureService? = null

    @Volatile
    private var captureServiceCallback: ImageCaptureSdkCallback? = null

    companion object {
        init {
            KotlinDependencyAssert.assertKotlinDependency()
        }
    }

    fun setCallback(scenarioCallback: Callback?) {
        this.scenarioCallback = scenarioCallback
    }

    @Suppress("unused") // Public API methods
    var isCropEnabled: Boolean
        get() {
            return settings.isCropEnabled
        }
        set(value) {
            settings = settings.copy(isCropEnabled = value)
        }

    @Suppress("unused") // Public API methods
    var documentSize: DocumentSize
        get() {
            return settings.documentSize
        }
        set(value) {
            settings = settings.copy(documentSize = value)
        }

    @Suppress("unused") // Public API methods
    var minimumDocumentToViewRatio: Float
        get() {
            return settings.minimumDocumentToViewRatio
        }
        set(value) {
            // Both bounds are inclusive: 0.0 and 1.0 are accepted, while 1.5 or -0.1 throw and
            // leave settings unchanged.
            if (value < 0.0 || value > 1.0) {
                throw IllegalArgumentException("Document minimum area ratio should be in range from 0.0 to 1.0")
            }
            settings = settings.copy(minimumDocumentToViewRatio = value)
        }

    @Suppress("unused") // Public API methods
    fun start() {
        // Returns early if any capture, manual or automatic, is already running.
        if (isCaptureInProgress) {
            return
        }
        isManualCapture = false

        // When the scenario is not ready yet, only the request is stored; onCameraReady calls
        // start() again later.
        if (isScenarioReadyToUse) {
            viewPresenter.onScenarioStarted()
            taskScheduler.scheduleStartOnBackground(createInfoForImageCapture(getCamera()))
            isCaptureInProgress = true
            isCaptureRequested = false
        } else {
            isCaptureRequested = true
        }
    }

    @Suppress("MemberVisibilityCanBePrivate") // Public API method
    fun captureImageManually() {
        // A second manual request while one is pending is ignored, but one made during automatic
        // capture goes ahead. The automatic service keeps running, and its successes are then
        // ignored because isManualCapture is true.
        if (isCaptureInProgress && isManualCapture) {
            return
        }
        isManualCapture = true

        if (isScenarioReadyToUse) {
            takePictureManual()
            isCaptureInProgress = true
            isCaptureRequested = false
        } else {
            isCaptureRequested = true
        }
    }

    @Suppress("unused") // Public API method
    fun stop() {
        // The background stop is scheduled only if a capture was running, so calling stop() twice
        // is harmless.
        if (isCaptureInProgress) {
            taskScheduler.scheduleStopOnBackground()
        }

        isCaptureRequested = false
        isCaptureInProgress = false
        isManualCapture = false
        viewPresenter.onStop()
    }

    /**
     * Presenter and scheduler must be set up before start() or captureImageManually() can schedule
     * work or update the view.
     */
    override fun onCameraReady() {
        viewPresenter.initialize(getRootLayout(), getCameraSettings(), getUISettings())
        taskScheduler.initialize(getHandlerThread())

        initializeWorkWithCamera()

        if (isCaptureRequested) {
            if (isManualCapture) {
                captureImageManually()
            } else {
                start()
            }
        }
    }

    override fun onCameraStop() {
        // stop() clears isCaptureRequested, so it is set again afterwards to resume capture on the
        // next onCameraReady.
        if (isCaptureInProgress) {
            stop()
            isCaptureRequested = true
        }

        releaseWorkWithCamera()
        taskScheduler.release()
        viewPresenter.release()
    }

    // Called from the main thread
    private fun processCaptureEventOnMain(event: ImageCaptureEvent) {
        // Events are posted asynchronously, so ones that arrive after stop() are dropped here.
        if (!isCaptureInProgress) {
            return
        }

        when (event) {
            is DocumentBoundaryNotFound -> viewPresenter.onImageBoundaryNotFoundEvent()
            is DocumentBoundaryFound -> viewPresenter.onImageBoundaryFoundEvent(event)
            is ImageCaptureSuccess -> onImageCapturedEvent(event)
            is ImageCaptureErrorEvent -> onImageCaptureError(event)
            is RequestAutoFocusEvent -> focusCamera()
            is NotSureTooLongEvent -> captureImageManually()
            else -> error("Unknown event")
        }
    }

    // Called from the main thread. Guaranteed:
    // - isCaptureInProgress is true
    private fun onImageCapturedEvent(event: ImageCaptureSuccess) {
        // Once a manual picture has been requested, only its processed result may finish the
        // capture.
        if (isManualCapture) {
            return
        }

        // Stopping first clears isCaptureInProgress, so a callback that calls start() again is not
        // rejected as already running.
        stop()
        playCapturedSound()
        scenarioCallback?.onImageCaptured(
            Result(
                event.bitmap,
                event.documentBoundaryData?.documentBoundary
            )
        )
    }

    private fun playCapturedSound() {
        capturedSound.play(MediaActionSound.SHUTTER_CLICK)
    }

    // Called from the main thread. Guaranteed:
    // - isCaptureInProgress is true
    private fun onImageCaptureError(event: ImageCaptureErrorEvent) {
        // Capture keeps running on a SecurityException; any other error stops it
        if (event.exception !is SecurityException) {
            stop()
        }
        scenarioCallback?.onError(event.exception)
    }


    // Called from the camera thread
    private fun startOnBackground(info: InfoForImageCapture) {
        // One snapshot is read so the callback and the document size both use the same settings
        // even if a setter runs meanwhile.
        val settings = this.settings
        val captureServiceCallback = ImageCaptureSdkCallback(
            engine, info.rawDataProxy,
            info.cameraPreviewInfo, settings,
            taskScheduler::scheduleProcessCaptureEventOnMain
        )

        val captureService = engine.createImageCaptureService(captureServiceCallback)
        captureService.setDocumentSize(settings.documentSize.width, settings.documentSize.height)

        captureService.extendedSettings.setNamedProperty("EnableMetricsCalculationForBestImages", false)
        captureService.start(
            info.cameraPreviewInfo.width, info.cameraPreviewInfo.height,
            info.cameraPreviewInfo.orientation, info.areaOfInterest
        )

        // Assigned only after start(), so raw frames that arrive earlier find captureService null
        // and are dropped.
        this.captureService = captureService
        this.captureServiceCallback = captureServiceCallback
    }

    // Called from the camera thread
    private fun stopOnBackground() {
        // Safe to call when no service exists; the fields are cleared so raw frames and autofocus
        // results are no longer forwarded.
        captureService?.stop()
        captureService = null
        captureServiceCallback = null
    }

    // Called from the main thread
    private fun takePictureManual() {
        // The picture comes back through pictureTakenCallback into onManualPicturesTaken.
        getCamera().takePicture(CaptureParams.singleInMemory())
    }

    // Called from the main thread
    private fun onManualPicturesTaken(captureResult: CaptureResult) {
        // A picture that finishes after stop() is discarded.
        if (!isCaptureInProgress) {
            return
        }

        // Expects at least one bitmap; first() throws on an empty list.
        val bitmap = captureResult.bitmaps.first()
        taskScheduler.scheduleProcessTakenPictureOnBackground(bitmap)
    }

    // Called from the camera thread
    private fun processTakenPictureOnBackground(bitmap: Bitmap) {
        try {
            // The Engine extension, not this one-argument method, so it does not recurse.
            val (cropped, boundaryCoordinates) = engine.processTakenPictureOnBackground(
                bitmap,
                settings
            )
            taskScheduler.scheduleOnTakenPictureProcessedOnMain(cropped, boundaryCoordinates)
        } catch (e: Exception) {
            // Failures go through the normal event path, so they are dropped if capture has
            // already stopped, and stop it unless they are a SecurityException.
            taskScheduler.scheduleProcessCaptureEventOnMain(
                ImageCaptureErrorEvent(
                    e
                )
            )
        }
    }

    /**
     * Runs on main through the scheduler and finishes a manual capture the same way an automatic
     * success does, minus the shutter sound.
     */
    private fun onTakenPictureProcessedOnMain(bitmap: Bitmap, documentBoundary: Array<Point>?) {
        if (!isCaptureInProgress) {
            return
        }
        stop()
        scenarioCallback?.onImageCaptured(Result(bitmap, documentBoundary))
    }

    // Called from the main thread
    private fun onAutoFocusOnMain(isSuccess: Boolean) {
        // Does nothing until the service has started, because captureServiceCallback is null
        // before then.
        captureServiceCallback?.setAutoFocus(isSuccess)
    }

    private fun initializeWorkWithCamera() {
        // Every preview frame goes to the current service, if there is one, through the volatile
        // captureService read.
        getCamera().rawDataProxy.setRawDataCallback(object :
            CameraRawDataProxy.RawDataCallback {
            override fun onRawData(bytes: ByteArray) {
                captureService?.submitRequestedFrame(bytes)
            }
        })
        getCamera().addPicturesTakenCallbacks(pictureTakenCallback)
        getCamera().setFocusCallback { onAutoFocusOnMain(it) }
    }

    /**
     * Undoes each registration made in initializeWorkWithCamera so the camera holds no reference
     * to this scenario after it stops.
     */
    private fun releaseWorkWithCamera() {
        getCamera().rawDataProxy.setRawDataCallback(null)
        getCamera().removePicturesTakenCallbacks(pictureTakenCallback)
        getCamera().setFocusCallback(null)
    }

    private fun focusCamera() {
        getCamera().focus()
    }
}
