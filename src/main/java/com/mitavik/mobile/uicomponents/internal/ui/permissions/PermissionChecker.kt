/*
 * Contract for checking and requesting runtime permissions, with one optional listener that
 * receives request results and returns a Boolean.
 */
package com.mitavik.mobile.uicomponents.internal.ui.permissions

internal interface PermissionChecker {

    interface PermissionListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }

    fun setListener(listener: PermissionListener?)
    fun checkPermission(permission: String): Int
    fun requestPermissions(permissions: Array<String>, requestCode: Int)
    fun shouldShowRequestPermissionRationale(permission: String): Boolean
}
