/*
 * Counts consecutive acceptable frames and requests autofocus when the streak reaches three,
 * clearing the last focus result so isAutoFocusSuccessful reads false until setAutoFocus reports
 * success.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image.checks

internal class AutoFocusChecker {

    companion object {
        private const val REQUEST_FOCUS_THRESHOLD = 3
    }

    private var acceptableConditionStreakCount = 0

    @Volatile
    private var isAutoFocusSuccess: Boolean? = null

    fun setAutoFocus(isSuccess: Boolean) {
        this.isAutoFocusSuccess = isSuccess
    }

    fun commitAcceptableCondition() {
        acceptableConditionStreakCount += 1
    }

    fun commitNotAcceptableCondition() {
        acceptableConditionStreakCount = 0
    }

    fun shouldRequestAutoFocus(): Boolean {
        // Equality fires once per streak; a fourth acceptable frame gets false until a
        // not-acceptable frame resets the count.
        return (acceptableConditionStreakCount == REQUEST_FOCUS_THRESHOLD).apply {
            if (this) {
                isAutoFocusSuccess = null
            }
        }
    }

    val isAutoFocusSuccessful: Boolean
        get() = isAutoFocusSuccess == true
}
