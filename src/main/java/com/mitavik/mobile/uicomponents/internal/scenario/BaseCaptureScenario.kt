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
internal abstract class BaseCaptureScenario : CaptureScenario {
    /**
     * This is null while the camera is not ready. The getters below throw IllegalStateException
     * rather than return null.
     */
    private var dependencies: Dependencies? = null
    /**
     * This is true exactly while dependencies is non-null. It is set and cleared together with
     * dependencies.
     */
    protected var isScenarioReadyToUse = false

    protected val camera: CameraFeaturesCompat
        get() = dependencies?.camera ?: throw IllegalStateException("Camera is not ready")

    protected val cameraSettings: CaptureView.CameraSettings
        get() = dependencies?.cameraSettings ?: throw IllegalStateException("Camera is not ready")

    protected val rootLayout: FrameLayout
        get() = dependencies?.rootLayout ?: throw IllegalStateException("Camera is not ready")

    @get:JvmName("getUISettings")
    protected val uiSettings: UISettingsImpl
        get() = dependencies?.uiSettings ?: throw IllegalStateException("Camera is not ready or wrong settings type")

    protected val handlerThread: HandlerThread
        get() = dependencies?.handlerThread ?: throw IllegalStateException("Camera is not ready or wrong settings type")

    class Dependencies(
        val camera: CameraFeaturesCompat,
        val cameraSettings: CaptureView.CameraSettings,
        val rootLayout: FrameLayout,
        val uiSettings: UISettingsImpl,
        val handlerThread: HandlerThread
    )

    /**
     * The dependencies are stored before onCameraReady, so the hook can already use the getters.
     */
    internal fun setCameraReady(dependencies: Dependencies) {
        this.dependencies = dependencies
        isScenarioReadyToUse = true
        onCameraReady()
    }

    /**
     * onCameraStop runs before the dependencies are cleared, so subclasses can still reach the
     * camera and views while stopping. After this, the getters throw.
     */
    internal fun setCameraStop() {
        onCameraStop()
        dependencies = null
        isScenarioReadyToUse = false
    }

    protected abstract fun onCameraReady()
    protected abstract fun onCameraStop()
}
