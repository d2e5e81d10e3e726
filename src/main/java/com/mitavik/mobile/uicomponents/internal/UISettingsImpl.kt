package com.mitavik.mobile.uicomponents.internal

import com.mitavik.mobile.uicomponents.CaptureView

/**
 * Every setter, including setWindowTopInset, notifies the single listener so the view can refresh;
 * with no listener, changes are only stored.
 */
internal class UISettingsImpl(
    val xmlUISettings: XmlUISettings
) : CaptureView.UISettings {
    override fun getCustomColor() = customColor
    override fun setCustomColor(colorRes: Int?) {
        customColor = colorRes
        listener?.onChange()
    }


    private var customColor: Int? = null
        private set

    override fun setTheme(theme: CaptureView.UISettings.Theme) {
        this.theme = theme
        listener?.onChange()
    }

    override fun getTheme() = theme

    private var theme = CaptureView.UISettings.Theme.LIGHT
        private set

    override fun setFlashlightButtonVisible(isVisible: Boolean) {
        isFlashlightButtonVisible = isVisible
        listener?.onChange()
    }

    override fun isFlashlightButtonVisible() = isFlashlightButtonVisible

    private var isFlashlightButtonVisible = true
        private set

    override fun setCaptureButtonVisible(isVisible: Boolean) {
        isCaptureButtonVisible = isVisible
        listener?.onChange()
    }

    override fun isCaptureButtonVisible() = isCaptureButtonVisible

    private var isCaptureButtonVisible = true
        private set

    fun setWindowTopInset(value: Int) {
        windowTopInset = value
        listener?.onChange()
    }

    fun getWindowTopInset() = windowTopInset

    /**
     * Stays 0 until insets are applied.
     */
    private var windowTopInset = 0

    private var listener: Listener? = null

    /**
     * Only one listener is held; a new one replaces the old, and null stops notifications.
     */
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    internal interface Listener {
        fun onChange()
    }
}
