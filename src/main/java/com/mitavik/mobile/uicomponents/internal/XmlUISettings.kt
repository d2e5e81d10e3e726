/*
 * Reads the CaptureView styled attributes from an XML attribute set into an immutable holder of
 * thirteen display strings. Each string falls back to the library's own string resource when its
 * attribute is absent or when no attribute set is given. The loader obtains a single TypedArray
 * and resolves every field through a local helper that shares it. It then recycles the array in a
 * finally block, whether construction finishes or throws.
 */
package com.mitavik.mobile.uicomponents.internal

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import com.mitavik.mobile.uicomponents.R

/**
 * Holds the resolved texts for the permission hint, the rationale and settings dialogs and the
 * image-capture hints; every value is non-null because the loader always has a resource fallback.
 */
internal class XmlUISettings(
    val needPermissionHintTitle: String,
    val needPermissionHintMessage: String,
    val dialogPermissionRationalePositiveButton: String,
    val dialogPermissionRationaleNegativeButton: String,
    val dialogPermissionRationaleTitle: String,
    val dialogPermissionRationaleMessage: String,
    val dialogPermissionSettingsPositiveButton: String,
    val dialogPermissionSettingsNegativeButton: String,
    val dialogPermissionSettingsTitle: String,
    val dialogPermissionSettingsMessage: String,
    val imageCaptureHintStarted: String,
    val imageCaptureHintNotAcceptableCondition: String,
    val imageCaptureHintAcceptableCondition: String
)

/**
 * A null attrs, as for a view built in code, means no TypedArray is obtained and all thirteen
 * fields take their default resource strings.
 */
internal fun loadXmlUISettings(context: Context, attrs: AttributeSet?): XmlUISettings {
    val array: TypedArray? = attrs?.let { context.obtainStyledAttributes(it, R.styleable.CaptureView) }

    /**
     * getString yields null for an attribute not set in the XML, so the Elvis picks the default;
     * for example, a layout that sets only need_permission_hint_title gets that text there and the
     * defaults for the other twelve fields.
     */
    fun getStringFromAttrOrDefault(attr: Int, def: Int): String =
        array?.getString(attr) ?: context.getString(def)

    /**
     * The finally block still recycles the array if a lookup throws, for example on a missing
     * resource.
     */
    try {
        return XmlUISettings(
            needPermissionHintTitle = getStringFromAttrOrDefault(
                R.styleable.CaptureView_need_permission_hint_title,
                R.string.uic_need_permission_hint_title
            ),
            needPermissionHintMessage = getStringFromAttrOrDefault(
                R.styleable.CaptureView_need_permission_hint_message,
                R.string.uic_need_permission_hint_message
            ),
            dialogPermissionRationalePositiveButton = getStringFromAttrOrDefault(
                R.styleable.CaptureView_dialog_permission_rationale_positive_button,
                R.string.uic_dialog_permission_rationale_positive_button
            ),
            dialogPermissionRationaleNegativeButton = getStringFromAttrOrDefault(
                R.styleable.CaptureView_dialog_permission_rationale_negative_button,
                R.string.uic_dialog_permission_rationale_negative_button
            ),
            dialogPermissionRationaleTitle = getStringFromAttrOrDefault(
                R.styleable.CaptureView_dialog_permission_rationale_title,
                R.string.uic_dialog_permission_rationale_title
            ),
            dialogPermissionRationaleMessage = getStringFromAttrOrDefault(
                R.styleable.CaptureView_dialog_permission_rationale_message,
                R.string.uic_dialog_permission_rationale_message
            ),
            dialogPermissionSettingsPositiveButton = getStringFromAttrOrDefault(
                R.styleable.CaptureView_dialog_permission_settings_positive_button,
                R.string.uic_dialog_permission_settings_positive_button
            ),
            dialogPermissionSettingsNegativeButton = getStringFromAttrOrDefault(
                R.styleable.CaptureView_dialog_permission_settings_negative_button,
                R.string.uic_dialog_permission_settings_negative_button
            ),
            dialogPermissionSettingsTitle = getStringFromAttrOrDefault(
                R.styleable.CaptureView_dialog_permission_settings_title,
                R.string.uic_dialog_permission_settings_title
            ),
            dialogPermissionSettingsMessage = getStringFromAttrOrDefault(
                R.styleable.CaptureView_dialog_permission_settings_message,
                R.string.uic_dialog_permission_settings_message
            ),
            imageCaptureHintStarted = getStringFromAttrOrDefault(
                R.styleable.CaptureView_image_capture_hint_started,
                R.string.uic_image_capture_hint_started
            ),
            imageCaptureHintNotAcceptableCondition = getStringFromAttrOrDefault(
                R.styleable.CaptureView_image_capture_hint_not_acceptable_condition,
                R.string.uic_image_capture_hint_not_acceptable_condition
            ),
            imageCaptureHintAcceptableCondition = getStringFromAttrOrDefault(
                R.styleable.CaptureView_image_capture_hint_acceptable_condition,
                R.string.uic_image_capture_hint_acceptable_condition
            )
        )
    } finally {
        // Runs only after every constructor argument has been evaluated, so no field reads the
        // array after it is recycled.
        array?.recycle()
    }
}
