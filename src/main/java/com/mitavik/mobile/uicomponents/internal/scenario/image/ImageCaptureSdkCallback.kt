/*
 * Receives per-frame results from the capture service and turns them into ImageCaptureEvents for a
 * single listener. Each frame either yields a final capture, which produces a bitmap that is
 * cropped when settings ask for it, or reports boundary status. Status reporting also feeds the
 * not-sure-too-long and autofocus checkers, which decide whether to emit a hint event. After the
 * first capture, every later frame is ignored.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Bitmap
import android.graphics.Point

import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.rtr.IImageCaptureService
import com.mitavik.mobile.uicomponents.internal.scenario.image.checks.AutoFocusChecker
import com.mitavik.mobile.uicomponents.internal.scenario.image.checks.DocumentBoundaryConditionChecker
import com.mitavik.mobile.uicomponents.internal.scenario.image.checks.SdkNotSureTooLongChecker
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy

internal class ImageCaptureSdkCallback(
        private val engine: Engine,
        private val rawDataProxy: CameraRawDataProxy,
        private val cameraPreviewInfo: CameraPreviewInfo,
        private val settings: ImageCaptureSettings,
        private val captureEventListener: (ImageCaptureEvent) -> Unit
) : IImageCaptureService.Callback {
    /**
     * Set only in onCaptured and never reset, so this instance produces at most one
     * ImageCaptureSuccess.
     */
    private var isCaptured: Boolean = false

    private val conditionChecker = DocumentBoundaryConditionChecker
    private val sdkNotSureTooLongChecker = SdkNotSureTooLongChecker()
    private val autoFocusChecker: AutoFocusChecker =
            AutoFocusChecker()

    /**
     * Stores the autofocus outcome in the checker; its isAutoFocusSuccessful flag gates whether a
     * result can be captured.
     */
    fun setAutoFocus(isSuccess: Boolean) {
        autoFocusChecker.setAutoFocus(isSuccess)
    }

    override fun onFrameProcessed(status: IImageCaptureService.Status, result: IImageCaptureService.Result?) {
        if (isCaptured) {
            return
        }
        // When a result is rejected, the frame's status is still reported through onNewStatus, so
        // a single frame can emit both NotSureTooLongEvent and boundary events.
        if (result != null && isAcceptableResultCaptured(result)) {
            onCaptured(result)
        } else {
            onNewStatus(status)
        }
    }

    /**
     * A result is accepted only when it has an image buffer and a boundary, the boundary passes
     * the condition check, and autofocus has succeeded.
     */
    private fun isAcceptableResultCaptured(result: IImageCaptureService.Result): Boolean {
        if (result.ImageBuffer == null) {
            return false
        }
        val documentBoundary = result.DocumentBoundary?.let { getDocumentBoundary(it) } ?: return false
        if (!conditionChecker.isConditionAcceptable(documentBoundary, settings)) return false
        if (autoFocusChecker.isAutoFocusSuccessful) return true

        // Document find successful, auto focus is needed but not requested
        captureEventListener(NotSureTooLongEvent)
        return false
    }

    private fun onCaptured(result: IImageCaptureService.Result) {
        // The flag is set before the listener runs, so frames delivered during or after the
        // callback are dropped.
        isCaptured = true
        captureEventListener(ImageCaptureSuccess(
                getBitmapFromResult(result),
                if (settings.isCropEnabled) null else getDocumentBoundary(result.DocumentBoundary)
        ))
    }

    /**
     * Both use blocks close the imaging API and the image holder even when the function returns
     * from inside them.
     */
    private fun getBitmapFromResult(result: IImageCaptureService.Result): Bitmap {
        engine.createImagingCoreAPI().use { imagingApi ->
            imagingApi.loadImage(
                    result.ImageBuffer,
                    result.ImageWidth,
                    result.ImageHeight,
                    cameraPreviewInfo.orientation
            ).use { imageHolder ->
                if (settings.isCropEnabled) {
                    // The first apply is Kotlin's scope function that configures the operation;
                    // the second is the crop operation's own apply, which acts on the loaded
                    // image.
                    imagingApi.createCropOperation()
                            .apply {
                                DocumentBoundary = result.DocumentBoundary
                                // The document size is passed only when both values differ from
                                // Float.MAX_VALUE; otherwise only the boundary is given.
                                if (result.DocumentWidth != Float.MAX_VALUE && result.DocumentHeight != Float.MAX_VALUE) {
                                    DocumentWidth = result.DocumentWidth
                                    DocumentHeight = result.DocumentHeight
                                }
                            }.apply(imageHolder)
                }
                return imageHolder.toBitmap()
            }
        }
    }

    private fun onNewStatus(status: IImageCaptureService.Status) {
        if (status.DocumentBoundary == null) {
            onNotAcceptableCondition()
            captureEventListener(DocumentBoundaryNotFound)
        } else {
            onDocumentBoundaryFound(getDocumentBoundary(status.DocumentBoundary))
        }
    }

    /**
     * The checker state is updated, and any hint event emitted, before DocumentBoundaryFound is
     * sent, so listeners receive a hint ahead of the frame's boundary event.
     */
    private fun onDocumentBoundaryFound(documentBoundaryData: DocumentBoundaryData) {
        val isAcceptableCondition = conditionChecker.isConditionAcceptable(documentBoundaryData, settings)
        if (isAcceptableCondition) {
            onAcceptableCondition()
        } else {
            onNotAcceptableCondition()
        }
        captureEventListener(DocumentBoundaryFound(documentBoundaryData, isAcceptableCondition))
    }


    private fun onNotAcceptableCondition() {
        sdkNotSureTooLongChecker.commitNotAcceptableCondition()
        autoFocusChecker.commitNotAcceptableCondition()
    }

    private fun onAcceptableCondition() {
        sdkNotSureTooLongChecker.commitAcceptableCondition()
        autoFocusChecker.commitAcceptableCondition()
        // Only the first matching branch fires, so a not-sure-too-long hint takes precedence and
        // suppresses the autofocus request for that frame.
        when {
            sdkNotSureTooLongChecker.isSdkNotSureTooLong -> {
                captureEventListener(NotSureTooLongEvent)
            }
            autoFocusChecker.shouldRequestAutoFocus() -> captureEventListener(RequestAutoFocusEvent)
        }
    }

    private fun getDocumentBoundary(raw: Array<Point>): DocumentBoundaryData {
        return ImageBoundaryConverter.getDocumentBoundaryFromService(raw, cameraPreviewInfo)
    }

    /**
     * Hands the service's frame buffer back to the camera data proxy as a callback buffer.
     */
    override fun onRequestLatestFrame(byteArray: ByteArray) {
        rawDataProxy.addCallbackBuffer(byteArray)
    }

    /**
     * Does not set isCaptured, so frame processing continues after an error.
     */
    override fun onError(exception: Exception) {
        captureEventListener(ImageCaptureErrorEvent(exception))
    }
}
