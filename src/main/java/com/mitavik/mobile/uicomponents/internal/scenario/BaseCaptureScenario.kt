/*
 * Hands the camera, camera settings, root layout, UI settings and handler thread to scenario
 * subclasses only between setCameraReady and setCameraStop; outside that window every getter
 * throws IllegalStateException. setCameraReady stores the dependencies and sets the flag before
 * calling onCameraReady, so the hook can already use the getters. setCameraStop runs onCameraStop
 * first and clears state afterwards, so teardown code still has access.
 */
package com.mitavik.mobile.uicomponents.internal.scenario

import android.os.HandlerThread
import android.widget.FrameLayout
import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.internal.UISettingsImpl
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat
import com.mitavik.mobile.uicomponents.scenario.CaptureScenario

/**
 * Base implementation of capture scenario. Stores dependencies and
 * safely provides access to them.
 */
abstract class BaseCaptureScenario : CaptureScenario {
    /**
     * Null whenever the camera is not running; each getter checks it and throws rather than
     * returning null.
     */
    private var dependencies: Dependencies? = null
    /**
     * Tracks whether dependencies are set, letting subclasses test readiness instead of catching
     * getter exceptions.
     */
    protected var isScenarioReadyToUse = false

    internal fun getCamera(): CameraFeaturesCompat =
        dependencies?.camera ?: throw IllegalStateException("Camera is not ready")

    internal fun getCameraSettings(): CaptureView.CameraSettings =
        dependencies?.cameraSettings ?: throw IllegalStateException("Camera is not ready")

    internal fun getRootLayout(): FrameLayout =
        dependencies?.rootLayout ?: throw IllegalStateException("Camera is not ready")

    internal fun getUISettings(): UISettingsImpl =
        dependencies?.uiSettings ?: throw IllegalStateException("Camera is not ready or wrong settings type")

    internal fun getHandlerThread(): HandlerThread =
        dependencies?.handlerThread ?: throw IllegalStateException("Camera is not ready or wrong settings type")

    internal class Dependencies(
        val camera: CameraFeaturesCompat,
        val cameraSettings: CaptureView.CameraSettings,
        val rootLayout: FrameLayout,
        val uiSettings: UISettingsImpl,
        val handlerThread: HandlerThread
    )

    internal fun setCameraReady(dependencies: Dependencies) {
        this.dependencies = dependencies
        isScenarioReadyToUse = true
        onCameraReady()
    }

    internal fun setCameraStop() {
        onCameraStop()
        dependencies = null
        isScenarioReadyToUse = false
    }

    protected abstract fun onCameraReady()
    protected abstract fun onCameraStop()
}
