/*
 * A support-library fragment with the same role as the framework one, handing queued permission
 * requests and their results to DispatchedFragmentPermissionDelegate.
 */
package com.mitavik.mobile.uicomponents.internal.ui.permissions

import android.content.Context
import android.support.v4.app.Fragment

internal class SupportPermissionFragment : Fragment(), PermissionFragment {

    private val delegate: DispatchedFragmentPermissionDelegate = DispatchedFragmentPermissionDelegate(
            requestPermissions = { permissions: Array<String>, requestCode: Int ->
                requestPermissions(permissions, requestCode)
            },
            isAdded = { isAdded }
    )

    override fun setPermissionChecker(checker: ViewPermissionCheckerImpl) {
        delegate.setChecker(checker)
    }

    override fun dispatchRequestPermissionsWhenFragmentReady(permissions: Array<String>, requestCode: Int) {
        delegate.dispatchRequestPermissionsWhenReady(permissions, requestCode)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The queued request is sent after super.onAttach, once the fragment has a host to request
        // through.
        delegate.onAttach()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
