/*
 * Binds the image-capture overlay views found in a root layout (boundary outline, manual capture
 * button, flashlight toggle, hint text) to theme and camera settings, and updates them as
 * boundary-detection events arrive. initialize looks up the views, registers itself as the UI
 * settings listener and applies styling, and onChange reapplies that styling whenever the settings
 * change. The event methods switch the boundary display and the permanent hint text. release
 * unregisters the listener, hides the views and clears every reference, after which calls through
 * the nullable view fields do nothing.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.content.res.ColorStateList
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.UISettingsImpl
import com.mitavik.mobile.uicomponents.internal.ui.CheckableButton
import com.mitavik.mobile.uicomponents.internal.ui.HintTextView
import com.mitavik.mobile.uicomponents.internal.ui.visible
import com.mitavik.mobile.uicomponents.internal.ui.boundary.Boundary
import com.mitavik.mobile.uicomponents.internal.ui.boundary.BoundaryData
import com.mitavik.mobile.uicomponents.internal.ui.boundary.BoundaryView
import com.mitavik.mobile.uicomponents.internal.ui.boundary.BoundaryViewSettings

internal class ImageCaptureViewPresenter(
        private val captureImageManually: () -> Unit
) : UISettingsImpl.Listener {

    private var boundaryView: BoundaryView? = null
    private var captureButton: ImageView? = null
    private var uiSettings: UISettingsImpl? = null
    private var cameraSettings: CaptureView.CameraSettings? = null
    private var flashlightButton: CheckableButton? = null
    private var hintTextView: HintTextView? = null

    /**
     * Settings must be stored before initializeFlashlight and updateViewsSettings run, because
     * those read them through the require helpers and would throw otherwise.
     */
    fun initialize(rootLayout: FrameLayout,
                   cameraSettings: CaptureView.CameraSettings,
                   uiSettings: UISettingsImpl) {
        this.cameraSettings = cameraSettings
        this.uiSettings = uiSettings
        uiSettings.listener = this
        boundaryView = rootLayout.findViewById(R.id.uic_image_capture_boundary_view)
        boundaryView?.let {
            it.visible = true
            it.hideAll()
        }
        captureButton = rootLayout.findViewById(R.id.uic_image_capture_capture_image_manually_button)
        captureButton?.setOnClickListener { captureImageManually() }
        hintTextView = rootLayout.findViewById(R.id.uic_image_capture_hint_text_view)
        initializeFlashlight(rootLayout, cameraSettings)
        updateViewsSettings()
    }

    /**
     * Runs from initialize and from onChange, and throws if UI settings are not set.
     */
    private fun updateViewsSettings() {
        val uiSettings = requireUISettings()
        val theme = uiSettings.theme
        boundaryView?.updateSettings(
                BoundaryViewSettings(theme.captureViewColorRes, uiSettings.windowTopInset)
        )
        // A custom color takes precedence over the theme's capture button color; either one is
        // passed to ContextCompat.getColor as a resource id.
        val captureButtonColor = uiSettings.customColor ?: theme.captureButtonColorRes
        captureButton?.apply {
            visible = uiSettings.isCaptureButtonVisible
            imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, captureButtonColor))
        }
        flashlightButton?.apply {
            setColor(theme.backgroundColorRes)
            setStrokeColor(theme.strokeColorRes)
            setCheckedColor(theme.checkedButtonColorRes)
            setImageResWithTint(R.drawable.uic_ic_flashlight, theme.iconAndTextColorRes)
            // The button shows only when the camera reports a flashlight and the settings allow
            // it; without a flashlight the setting is ignored.
            if (requireCameraSettings().hasFlashlight()) {
                visible = uiSettings.isFlashlightButtonVisible
            } else {
                visible = false
            }

            // The top margin adds the window top inset to the dimension, e.g. a 16 px offset and a
            // 24 px inset give 40 px; assigning layoutParams back makes the view apply the new
            // margin.
            val flashlightLayoutParams = layoutParams as ViewGroup.MarginLayoutParams
            val topInset = context.resources.getDimensionPixelOffset(R.dimen.uic_checkable_button_flashlight_margin_top) +
                    uiSettings.windowTopInset
            flashlightLayoutParams.topMargin = topInset
            layoutParams = flashlightLayoutParams
        }
        hintTextView?.apply {
            setStrokeColor(theme.strokeColorRes)
            setColor(theme.backgroundColorRes)
            setTextColor(ContextCompat.getColor(context, theme.iconAndTextColorRes))
        }
    }

    private fun initializeFlashlight(rootLayout: View, cameraSettings: CaptureView.CameraSettings) {
        flashlightButton = rootLayout.findViewById(R.id.uic_image_capture_flashlight)
        flashlightButton?.showEnabled(cameraSettings.isFlashlightEnabled)
        flashlightButton?.setOnClickListener {
            // The click toggles the cameraSettings passed in, not the field, and mirrors the new
            // state on the button.
            val isFlashlightEnabled = !cameraSettings.isFlashlightEnabled
            cameraSettings.isFlashlightEnabled = isFlashlightEnabled
            flashlightButton?.showEnabled(isFlashlightEnabled)
        }
    }

    /**
     * Clears the listener before dropping uiSettings, so later settings changes no longer reach
     * onChange, whose updateViewsSettings would throw without settings.
     */
    fun release() {
        cameraSettings = null
        uiSettings?.listener = null
        uiSettings = null
        captureButton?.run {
            setOnClickListener(null)
            visible = false
        }
        captureButton = null
        boundaryView?.run {
            visible = false
            stopAnimation()
        }
        boundaryView = null
        flashlightButton?.run {
            setOnClickListener(null)
            visible = false
        }
        flashlightButton = null
        hintTextView?.hideAllText()
        hintTextView = null
    }

    fun onScenarioStarted() {
        // After release hintTextView is null, so the argument, including requireUISettings, is not
        // evaluated and nothing throws.
        hintTextView?.showPermanentText(requireUISettings().xmlUISettings.imageCaptureHintStarted)
    }

    fun onImageBoundaryNotFoundEvent() {
        boundaryView?.hideAll()
        hintTextView?.showPermanentText(requireUISettings().xmlUISettings.imageCaptureHintStarted)
    }

    fun onImageBoundaryFoundEvent(event: DocumentBoundaryFound) {
        // In an acceptable condition the detected outline is drawn when data is present; otherwise
        // only the corners tip is shown, each with a matching hint.
        if (event.isAcceptableCondition) {
            showCornersIfNotNull(event.documentBoundaryData)
            hintTextView?.showPermanentText(requireUISettings().xmlUISettings.imageCaptureHintAcceptableCondition)
        } else {
            boundaryView?.showCornersTip()
            hintTextView?.showPermanentText(requireUISettings().xmlUISettings.imageCaptureHintNotAcceptableCondition)
        }
    }

    fun onStop() {
        boundaryView?.hideAll()
        hintTextView?.hideAllText()
    }

    override fun onChange() {
        updateViewsSettings()
    }

    private fun showCornersIfNotNull(documentBoundaryData: DocumentBoundaryData?) {
        documentBoundaryData?.let { boundaryView?.showBoundary(getViewBoundaryData(it)) }
    }

    /**
     * Reorders the detected points into Boundary as entries 1, 2, 0, 3; documentBoundary must hold
     * at least four points or the indexing fails.
     */
    private fun getViewBoundaryData(boundaryDataForImageCapture: DocumentBoundaryData): BoundaryData {
        val rawBoundary = boundaryDataForImageCapture.documentBoundary
        return BoundaryData(
                Boundary(
                        rawBoundary[1], rawBoundary[2],
                        rawBoundary[0], rawBoundary[3]
                ),
                boundaryDataForImageCapture.size
        )
    }

    private fun requireUISettings(): UISettingsImpl {
        return uiSettings ?: throw IllegalStateException("UI settings is not set")
    }

    private fun requireCameraSettings(): CaptureView.CameraSettings {
        return cameraSettings ?: throw IllegalStateException("Camera settings is null")
    }
}
