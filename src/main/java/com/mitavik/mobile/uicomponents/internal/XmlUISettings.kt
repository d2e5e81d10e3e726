package com.mitavik.mobile.uicomponents.internal

/**
 * Resolved capture-view texts. Every field is non-null: each value comes from a CaptureView XML
 * attribute or from the library's default string resource.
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
