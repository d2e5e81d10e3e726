/*
 * Holds a fragment's permission request until the fragment is added, then forwards the system's
 * results to a checker. The fragment passes in its own request function and isAdded check as
 * lambdas, and must call onAttach and onRequestPermissionsResult from its matching lifecycle
 * methods.
 */
package com.mitavik.mobile.uicomponents.internal.ui.permissions

internal class DispatchedFragmentPermissionDelegate(private val requestPermissions: (permissions: Array<String>, requestCode: Int) -> Unit, private val isAdded: () -> Boolean) {
    private var checker: ViewPermissionCheckerImpl? = null

    /**
     * Only one pending request is kept, so a second call before attachment replaces the stored
     * permissions and request code.
     */
    private var hasDispatchedPermissionRequest: Boolean = false
    private var permissions: Array<String> = arrayOf()
    private var requestCode: Int = 0

    fun setChecker(checker: ViewPermissionCheckerImpl) {
        this.checker = checker
    }

    /**
     * You cannot request permissions until the fragment is attached: [onAttach]
     */
    fun dispatchRequestPermissionsWhenReady(permissions: Array<String>, requestCode: Int) {
        if (isAdded()) {
            requestPermissions(permissions, requestCode)
        } else {
            hasDispatchedPermissionRequest = true
            this.permissions = permissions
            this.requestCode = requestCode
        }
    }

    /**
     * Sends the request that was deferred until the fragment got attached.
     */
    fun onAttach() {
        if (hasDispatchedPermissionRequest) {
            // The flag is cleared before sending, so a later onAttach, such as after re-attaching,
            // does not repeat the request.
            hasDispatchedPermissionRequest = false
            requestPermissions(permissions, requestCode)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // If setChecker has not been called yet, the result is dropped.
        checker?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
