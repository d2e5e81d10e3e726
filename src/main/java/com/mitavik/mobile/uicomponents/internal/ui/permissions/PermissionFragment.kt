package com.mitavik.mobile.uicomponents.internal.ui.permissions

/**
 * The headless fragment that asks for permissions on behalf of [ViewPermissionCheckerImpl]: a
 * support one in a FragmentActivity, a framework one in any other Activity.
 */
internal interface PermissionFragment {
    fun setPermissionChecker(checker: ViewPermissionCheckerImpl)
    fun dispatchRequestPermissionsWhenFragmentReady(permissions: Array<String>, requestCode: Int)
}

internal fun createSupportPermissionFragment() = SupportPermissionFragment()

internal fun createDeprecatedPermissionFragment() = DeprecatedPermissionFragment()
