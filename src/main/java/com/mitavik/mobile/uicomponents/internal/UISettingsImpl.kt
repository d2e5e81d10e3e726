/*
 * Holds the capture view's appearance settings plus the top window inset. Each setter stores its
 * value and then calls the single listener, if one is set, even when the new value equals the old
 * one.
 */
package com.mitavik.mobile.uicomponents.internal

import com.mitavik.mobile.uicomponents.CaptureView

internal class UISettingsImpl(
    val xmlUISettings: XmlUISettings
) : CaptureView.UISettings {
    override var customColor: Int? = null
        set(colorRes) {
            field = colorRes
            listener?.onChange()
        }

    override var theme = CaptureView.UISettings.Theme.LIGHT
        set(theme) {
            field = theme
            listener?.onChange()
        }

    override var isFlashlightButtonVisible = true
        set(isVisible) {
            field = isVisible
            listener?.onChange()
        }

    override var isCaptureButtonVisible = true
        set(isVisible) {
            field = isVisible
            listener?.onChange()
        }

    /**
     * Set by the presenter from window insets rather than through the public UISettings interface.
     */
    var windowTopInset = 0
        set(value) {
            field = value
            listener?.onChange()
        }

    var listener: Listener? = null

    internal interface Listener {
        fun onChange()
    }
}
