/*
 * A framework fragment that hands all permission work to DispatchedFragmentPermissionDelegate. The
 * delegate queues requests made before the fragment is attached and sends them from onAttach, and
 * the system's results are passed to the checker set through setPermissionChecker.
 */
package com.mitavik.mobile.uicomponents.internal.ui.permissions

import android.app.Fragment
import android.content.Context

import com.mitavik.mobile.uicomponents.internal.utils.SdkVersionUtils

internal class DeprecatedPermissionFragment : Fragment(), PermissionFragment {

    private val delegate: DispatchedFragmentPermissionDelegate = DispatchedFragmentPermissionDelegate(
            requestPermissions = { permissions: Array<String>, requestCode: Int ->
                if (SdkVersionUtils.hasMarshmallow()) {
                    requestPermissions(permissions, requestCode)
                }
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
        // The queued request goes out after super.onAttach, once the fragment has a host to
        // request through.
        delegate.onAttach()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
