/*
 * Lets a View check and request runtime permissions by routing each request through a headless
 * permission fragment attached to the Activity that its context resolves to. requestPermissions
 * chooses the support or framework fragment path, depending on whether that Activity is a
 * FragmentActivity. It then reuses a fragment found by a fixed tag, or adds a new one, and hands
 * that fragment this checker. Results return through onRequestPermissionsResult and go to the
 * single listener set by setListener. When no Activity is found, every requested permission is
 * reported as denied.
 */
package com.mitavik.mobile.uicomponents.internal.ui.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.view.View

import com.mitavik.mobile.uicomponents.internal.ui.tryGetActivityFromViewContext

internal class ViewPermissionCheckerImpl(private val view: View) : PermissionChecker {

    /**
     * Only one listener is held, and setting a new one replaces the old; with null, results are
     * dropped and reported as not handled.
     */
    private var listener: PermissionChecker.PermissionListener? = null

    private val context: Context
        get() = view.context ?: throw IllegalStateException("View is not attached to context")

    override fun setListener(listener: PermissionChecker.PermissionListener?) {
        this.listener = listener
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED; reading context throws
     * IllegalStateException if the view has no context.
     */
    override fun checkPermission(permission: String) = ContextCompat.checkSelfPermission(context, permission)

    override fun requestPermissions(permissions: Array<String>, requestCode: Int) {
        val activity = view.context.tryGetActivityFromViewContext()

        // Without an Activity, no fragment can host the request, so the listener still gets an
        // immediate answer in which every permission is denied.
        if (activity == null) {
            sendDeniedRequestResult(permissions, requestCode)
        } else {
            if (activity is FragmentActivity) {
                requestPermissionsForSupportFragmentActivity(permissions, requestCode, activity)
            } else {
                requestPermissionForDeprecatedActivity(permissions, requestCode, activity)
            }
        }
    }

    private fun sendDeniedRequestResult(permissions: Array<out String>, requestCode: Int) {
        // One PERMISSION_DENIED entry per permission, so indices line up with the permissions
        // array; for example, two permissions give [DENIED, DENIED].
        val grantResults = IntArray(permissions.size).apply {
            fill(PackageManager.PERMISSION_DENIED)
        }
        onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun requestPermissionsForSupportFragmentActivity(
            permissions: Array<String>,
            requestCode: Int,
            fragmentActivity: FragmentActivity
    ) {
        val fragmentManager = fragmentActivity.supportFragmentManager

        requestPermissionFromAnyActivity(
                permissions,
                requestCode,
                findFragmentByTag = { fragmentManager.findFragmentByTag(PERMISSION_FRAGMENT_TAG) as? SupportPermissionFragment },
                createFragment = { createSupportPermissionFragment() },
                addFragmentToActivityAllowingStateLoss = { fragment, tag ->
                    fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss()
                }
        )
    }

    private fun requestPermissionForDeprecatedActivity(permissions: Array<String>, requestCode: Int, activity: Activity) {
        requestPermissionFromAnyActivity(
                permissions,
                requestCode,
                findFragmentByTag = { activity.fragmentManager.findFragmentByTag(PERMISSION_FRAGMENT_TAG) as? DeprecatedPermissionFragment },
                createFragment = { createDeprecatedPermissionFragment() },
                addFragmentToActivityAllowingStateLoss = { fragment, tag ->
                    activity.fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss()
                }
        )
    }

    private fun <FragmentType : PermissionFragment> requestPermissionFromAnyActivity(
            permissions: Array<String>,
            requestCode: Int,
            findFragmentByTag: (tag: String) -> FragmentType?,
            createFragment: () -> FragmentType,
            addFragmentToActivityAllowingStateLoss: (fragment: FragmentType, tag: String) -> Unit
    ) {
        // Looking up by the fixed tag first keeps one fragment per Activity, shared by repeated
        // requests from any view.
        var fragment = findFragmentByTag(PERMISSION_FRAGMENT_TAG)
        if (fragment == null) {
            fragment = createFragment()
            // commitAllowingStateLoss does not throw once the Activity has saved its state, and
            // the commit runs later, not at once.
            addFragmentToActivityAllowingStateLoss(fragment, PERMISSION_FRAGMENT_TAG)
        }
        // Rebinding on every request sends results to the latest checker, even if the fragment was
        // created for another view.
        fragment.setPermissionChecker(this)
        fragment.dispatchRequestPermissionsWhenFragmentReady(permissions, requestCode)
    }

    override fun shouldShowRequestPermissionRationale(permission: String): Boolean {
        val activity = view.context.tryGetActivityFromViewContext()
        // Returns false without an Activity, so callers skip showing a rationale.
        return activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    /**
     * Returns the listener's answer, or false when no listener is set; the synthetic all-denied
     * result also passes through here.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        return listener?.onRequestPermissionsResult(requestCode, permissions, grantResults) ?: false
    }

    companion object {
        private const val PERMISSION_FRAGMENT_TAG = "VIEW_PERMISSION_CHECKER_FRAGMENT_TAG"
    }
}
