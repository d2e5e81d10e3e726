/*
 * Reports a streak of acceptable conditions lasting over four seconds; commitAcceptableCondition
 * marks the streak start, commitNotAcceptableCondition clears it, and the getter latches after its
 * first true.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image.checks

import java.util.concurrent.TimeUnit

internal class SdkNotSureTooLongChecker {

    companion object {
        private val SDK_NOT_SURE_TOO_LONG_TIMEOUT = TimeUnit.SECONDS.toMillis(4)
    }

    private var firstAcceptableConditionStreakTimestamp: Long? = null
    private var isSdkNotSureTooLongReturned = false

    fun commitAcceptableCondition() {
        // Keeps the earliest timestamp so repeated acceptable frames don't restart the window.
        firstAcceptableConditionStreakTimestamp?.let { return }
        firstAcceptableConditionStreakTimestamp = System.currentTimeMillis()
    }

    fun commitNotAcceptableCondition() {
        firstAcceptableConditionStreakTimestamp = null
    }

    val isSdkNotSureTooLong: Boolean
        get() {
            // This flag is never cleared here, so every read after the first true is false.
            if (isSdkNotSureTooLongReturned) {
                return false
            }
            firstAcceptableConditionStreakTimestamp?.let { timestamp ->
                return (System.currentTimeMillis() - timestamp > SDK_NOT_SURE_TOO_LONG_TIMEOUT &&
                        !isSdkNotSureTooLongReturned).apply {
                    if (this) isSdkNotSureTooLongReturned = true
                }
            }
            return false
        }

}
