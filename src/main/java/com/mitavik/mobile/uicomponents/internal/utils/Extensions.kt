/*
 * Internal helpers: a fallback for empty lists, and a use function for possibly-null AutoCloseable
 * values that runs a block and then closes the receiver.
 */
package com.mitavik.mobile.uicomponents.internal.utils

/**
 * e.g. emptyList<Int>().runIfEmpty { listOf(1) } gives [1]; a non-empty list is returned
 * unchanged.
 */
internal fun <TYPE> List<TYPE>.runIfEmpty(runBlock: () -> List<TYPE>): Collection<TYPE> = if (isEmpty()) {
    runBlock()
} else this

internal inline fun <AC : AutoCloseable?, RESULT> AC.use(runBlock: (AC) -> RESULT): RESULT {
    var exception: Throwable? = null
    try {
        return runBlock(this)
    } catch (t: Throwable) {
        // Keeping the failure lets finally attach any close error to it as suppressed.
        exception = t
        throw t // rethrow after close
    } finally {
        when {
            // A null receiver still runs the block but has nothing to close.
            this == null -> {
                // do nothing
            }
            exception == null -> {
                // close failures after a successful block are ignored
                try {
                    close()
                } catch (closeException: Throwable) {
                }
            }
            else -> {
                try {
                    close()
                } catch (closeException: Throwable) {
                    exception.addSuppressed(closeException)
                }
            }
        }
    }
}
