/*
 * Runs a camera capture view through three states (NONE, STARTED and READY), starting the camera
 * only once every required permission is granted. onStartCamera asks for permissions through the
 * permission checker. Results come back through the listener registered in init, and the camera is
 * then built from the stored settings and opened. When the camera reports ready, the current
 * scenario receives it together with the handler thread, root layout and this object as its camera
 * settings. onStopCamera tears all of this down and returns to NONE. A resolution change or an
 * orientation flip stops and restarts the camera on the main thread.
 */
package com.mitavik.mobile.uicomponents.internal

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.WindowInsets
import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.internal.scenario.BaseCaptureScenario
import com.mitavik.mobile.uicomponents.internal.ui.KeepScreenOnSwitcher
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompat
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompatBuilder
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompatCallbacks
import com.mitavik.mobile.uicomponents.internal.ui.camera.FlashlightFeature
import com.mitavik.mobile.uicomponents.internal.ui.permissions.PermissionChecker
import com.mitavik.mobile.uicomponents.internal.utils.Logger
import com.mitavik.mobile.uicomponents.scenario.CaptureScenario

internal class CaptureViewPresenter(
    private val viewContract: CaptureViewContract,
    private val keepScreenOnSwitcher: KeepScreenOnSwitcher,

    private val permissionChecker: PermissionChecker,

    private val preconfiguredCameraBuilder: CameraCompatBuilder,
    private val flashlightFeature: FlashlightFeature,

    xmlUiSettings: XmlUISettings
) : CameraCompatCallbacks,
    PermissionChecker.PermissionListener,
    CaptureView.CameraSettings {
    companion object {
        private const val LOG_TAG = "CaptureViewPresenter"
        /**
         * Tags this presenter's permission requests; results carrying any other code are not
         * handled here.
         */
        private const val PERMISSION_CODE_REQUEST = 9999
        private const val CAMERA_PERMISSION = Manifest.permission.CAMERA
    }

    /**
     * Only a BaseCaptureScenario or null is ever stored; null means no scenario receives the
     * camera.
     */
    private var scenario: BaseCaptureScenario? = null

    /**
     * Created in onStartCamera and quit in onStopCamera; it is given to the scenario together with
     * the camera.
     */
    private var handlerThread: HandlerThread? = null
    private var camera: CameraCompat? = null

    /**
     * STARTED lasts from onStartCamera until onCameraReady; only READY means the scenario has been
     * handed the camera.
     */
    private var cameraState: CameraState = CameraState.NONE
    /**
     * Never reset, so after the first automatic request, later starts request permissions only
     * through the click handlers.
     */
    private var isPermissionAutomaticallyRequested: Boolean = false

    private val uiSettings: UISettingsImpl
    private val extendedSettings: ExtendedSettingsImpl

    /**
     * Outlives individual cameras, so each rebuilt camera starts with the last chosen resolution
     * and flashlight state.
     */
    private var cameraSettingsRepository = CaptureCameraSettingsRepository()

    private enum class CameraState {
        NONE,
        STARTED,
        READY
    }

    init {
        uiSettings = UISettingsImpl(xmlUiSettings)
        extendedSettings = ExtendedSettingsImpl()

        // Needed for onRequestPermissionsResult below to receive results.
        permissionChecker.setListener(this)
    }

    fun onStartCamera() {
        // Repeated starts are ignored until onStopCamera resets the state to NONE.
        if (cameraState != CameraState.NONE) {
            return
        }
        cameraState = CameraState.STARTED
        keepScreenOnSwitcher.enable()

        handlerThread = HandlerThread("CaptureViewHandlerThread").also {
            it.start()
        }
        viewContract.showCameraInitializing()
        // Opens the camera now if permissions allow; otherwise opening waits for
        // onRequestPermissionsResult.
        startCameraIfPermissionsGranted()
    }

    fun onSetCaptureScenario(scenario: CaptureScenario?) {
        // Null is accepted and clears the scenario; any other scenario type is rejected.
        if (scenario != null && scenario !is BaseCaptureScenario) {
            throw IllegalArgumentException("CaptureView currently supports only ImageCaptureScenario")
        }

        // With a ready camera, the old scenario is stopped and the new one gets the camera at
        // once; otherwise the new one gets it from onCameraReady.
        if (cameraState == CameraState.READY) {
            this.scenario?.setCameraStop()
            this.scenario = scenario as BaseCaptureScenario?
            setScenarioCameraReady()
        } else {
            this.scenario = scenario as BaseCaptureScenario?
        }
    }

    fun onStopCamera() {
        if (cameraState == CameraState.NONE) {
            return
        }
        // Only a READY camera was handed to the scenario, so only then is the scenario told to
        // stop.
        if (cameraState == CameraState.READY) {
            this.scenario?.setCameraStop()
        }
        camera?.destroy()
        camera = null

        keepScreenOnSwitcher.disable()
        viewContract.dismissAllDialogs()
        cameraState = CameraState.NONE

        // quitSafely lets messages that are already due finish before the thread ends.
        handlerThread?.quitSafely()
        handlerThread = null
    }

    override var resolution: CaptureView.CameraSettings.Resolution
        set(resolution) {
            // Only an actual change restarts the camera; setting FULL_HD while FULL_HD is stored
            // just rewrites it.
            val forceRestart = cameraSettingsRepository.resolution != resolution
            cameraSettingsRepository.resolution = resolution
            if (forceRestart) {
                restartCameraIfStarted()
            }
        }
        get() {
            return cameraSettingsRepository.resolution
        }

    override fun hasFlashlight(): Boolean {
        val cameraLocal = camera
        // Asks the open camera only once it is ready; before that, the answer comes from the
        // flashlight feature.
        if (cameraLocal != null && cameraLocal.isCameraReady()) {
            return cameraLocal.hasFlashlight()
        }
        return flashlightFeature.hasFlashlight()
    }

    override var isFlashlightEnabled: Boolean
        set(isEnabled) {
            // Stored first so that a camera built later starts with this value; a camera that is
            // already open is switched now too.
            cameraSettingsRepository.isFlashlightEnabled = isEnabled
            camera?.setFlashlightEnabled(isEnabled)
        }
        get() = cameraSettingsRepository.isFlashlightEnabled

    //region UI interactions
    fun getUISettings(): CaptureView.UISettings = uiSettings

    fun getExtendedSettings(): CaptureView.ExtendedSettings = extendedSettings

    fun onShowInfoTip(tip: String, duration: Long) {
        viewContract.showTemporalHint(
            text = tip,
            duration = duration)
    }

    fun onPermissionRequestedClick() {
        requestPermissions()
    }

    fun onPermissionHintClick() {
        requestPermissions()
    }

    fun onOpenPermissionSettingsClick() {
        viewContract.openPermissionSettings()
    }
    //endregion

    //region Permissions
    private fun startCameraIfPermissionsGranted() {
        if (checkAllPermissionsGranted()) {
            startCamera()

            // Reports an all-granted result to the extended callback, as if a request had just
            // succeeded, so callers hear about permissions on every start.
            sendGrantedToPermissionCallback()
        } else if (!isPermissionAutomaticallyRequested) {
            requestPermissions()
            isPermissionAutomaticallyRequested = true
        }
    }

    private fun sendGrantedToPermissionCallback() {
        val allPermissions = getAllPermissions()
        extendedSettings.getCallback()?.onRequestPermissionsResult(
            PERMISSION_CODE_REQUEST,
            allPermissions,
            IntArray(allPermissions.size){ PackageManager.PERMISSION_GRANTED }
        )
    }

    private fun requestPermissions() {
        val permissions = getAllPermissions()
        permissionChecker.requestPermissions(permissions, PERMISSION_CODE_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        // Returning false leaves results for other request codes to other listeners.
        if (requestCode != PERMISSION_CODE_REQUEST) {
            return false
        }
        if (permissions.isEmpty()) {
            // An empty permissions array is consumed without starting the camera or showing any
            // dialog.
            return true
        }

        extendedSettings.getCallback()?.onRequestPermissionsResult(
            requestCode, permissions, grantResults
        )

        // Rechecks every permission instead of reading grantResults; all must be granted to start.
        // The system's dialog pauses the app, so a result that comes while the camera is stopped
        // leaves the start to the next onStartCamera.
        if (checkAllPermissionsGranted()) {
            if (cameraState != CameraState.NONE) {
                startCamera()
            }
        } else {
            // Shows the rationale if any permission still allows one; otherwise the user is
            // pointed to system settings.
            if (shouldShowPermissionsRationale()) {
                viewContract.showPermissionRationaleDialog()
            } else {
                viewContract.showGrantPermissionInSettingsDialog()
            }
            viewContract.showCameraNeedPermission()
        }
        return true
    }

    private fun shouldShowPermissionsRationale(): Boolean {
        var shouldShowPermissionsRationale = false
        // True as soon as any single permission needs a rationale.
        for (permission in getAllPermissions()) {
            if (permissionChecker.shouldShowRequestPermissionRationale(permission)) {
                shouldShowPermissionsRationale = true
                break
            }
        }
        return shouldShowPermissionsRationale
    }

    private fun checkAllPermissionsGranted(): Boolean {
        var allPermissionsGranted = true
        // Stops at the first permission not granted; for example, a granted camera plus one denied
        // extra yields false.
        for (permission in getAllPermissions()) {
            allPermissionsGranted = allPermissionsGranted &&
                    PackageManager.PERMISSION_GRANTED == permissionChecker.checkPermission(permission)
            if (!allPermissionsGranted) {
                break
            }
        }
        return allPermissionsGranted
    }

    /**
     * The camera permission always comes first, followed by the extras in their given order.
     */
    private fun getAllPermissions() = arrayOf(CAMERA_PERMISSION) + extendedSettings.getAdditionalPermissions()
    //endregion Permissions

    //region Camera
    private fun startCamera() {
        // Reached only with all permissions granted, so the need-permission screen is hidden.
        viewContract.hideCameraNeedPermission()

        val resolution = cameraSettingsRepository.resolution
        // The same builder is reconfigured on each start, with the resolution setting both the
        // preview and picture size.
        val cameraLocal = preconfiguredCameraBuilder
                .callbacks(this)
                .flashlight(cameraSettingsRepository.isFlashlightEnabled)
                .preferredCameraPreviewSize(resolution.width, resolution.height)
                .preferredCameraPictureSize(resolution.width, resolution.height)
                .build()

        cameraLocal.open()
        // This stored camera is what setScenarioCameraReady hands to the scenario when
        // onCameraReady fires.
        camera = cameraLocal
    }

    override fun onBackFacingCameraNotFound() {
        // Both failures show the same error screen; the error code in onCameraError is not used.
        viewContract.showCameraError()
    }

    override fun onCameraError(errorCode: Int) {
        viewContract.showCameraError()
    }

    override fun onCameraReady() {
        cameraState = CameraState.READY
        setScenarioCameraReady()
    }

    private fun setScenarioCameraReady() {
        // Throws if the camera or handler thread is missing, so this must only run between
        // startCamera and onStopCamera.
        scenario?.let { scenarioLocal ->
            scenarioLocal.setCameraReady(BaseCaptureScenario.Dependencies(
                    camera = camera ?: throw IllegalStateException("Camera is null in onCameraReady"),
                    cameraSettings = this,
                    rootLayout = viewContract.getRootLayout(),
                    uiSettings = uiSettings,
                    handlerThread = handlerThread ?: throw IllegalStateException("Null handler thread when camera ready")))
        }
    }

    fun onPreviewClick() {
        // Taps before a camera is opened do nothing.
        camera?.focus()
    }

    fun onOrientation180Flip() {
        Logger.d(LOG_TAG, "onOrientation180Flip")
        restartCameraIfStarted()
    }

    /**
     * Posted to the main looper, so the stop and start run on the main thread after the current
     * call returns; a camera stopped in the meantime stays stopped. The restart also repeats the
     * permission check.
     */
    private fun restartCameraIfStarted() = Handler(Looper.getMainLooper()).post {
        if (cameraState != CameraState.NONE) {
            onStopCamera()
            onStartCamera()
        }
    }
    //endregion Camera

    //region Other
    fun onApplyWindowInsets(insets: WindowInsets) {
        // Setting the inset notifies the UI settings listener so the view can react.
        uiSettings.windowTopInset = insets.systemWindowInsetTop
    }
    //endregion Other
}
