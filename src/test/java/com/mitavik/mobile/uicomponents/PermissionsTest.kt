/*
 * Checks how the capture view asks for the camera permission, plus the extra permissions set in
 * extendedSettings, and what it does with each answer: it opens the camera, shows a rationale or
 * settings dialog, or reports a denial. startWithoutPermission only creates the example activity
 * at first, so the extra permission and the result callback are in place before start and resume
 * lead to the first request. Each callback call is appended to results, so a test can check both
 * how many answers came and what they held. Two more tests host the view in a plain Activity and
 * in a context with no activity.
 */
package com.mitavik.mobile.uicomponents

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView

import com.mitavik.mobile.uicomponents.example.Device
import com.mitavik.mobile.uicomponents.example.ExampleActivity
import com.mitavik.mobile.uicomponents.example.User

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {

    private val application = RuntimeEnvironment.getApplication()
    /**
     * The arrays are turned into lists so that assertEquals compares their contents.
     */
    private val results = mutableListOf<Pair<List<String>, List<Int>>>()
    private lateinit var activity: ExampleActivity
    private lateinit var controller: ActivityController<ExampleActivity>
    private val view get() = activity.captureView

    @Before
    fun startWithoutPermission() {
        Device.install()
        // Only create for now: the settings must be in place before start, resume and visible,
        // after which the request has been made.
        controller = Robolectric.buildActivity(ExampleActivity::class.java).create()
        activity = controller.get()
        view.extendedSettings.setAdditionalPermissions(arrayOf(Manifest.permission.RECORD_AUDIO))
        view.extendedSettings.setRequestPermissionsResultCallback { _, permissions, grantResults ->
            results += permissions.toList() to grantResults.toList()
        }
        controller.start().resume().visible()
        Device.tick()
    }

    /**
     * Each request gives a new object, so assertNotSame shows that a new request was made.
     */
    private fun request() = shadowOf(activity).lastRequestedPermission

    /**
     * The cast fails if the latest dialog is not the support library's AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogTitle() = dialog().findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text

    @Test
    fun asksOnceForTheCameraAndMoreAndStartsTheCameraWhenAllowed() {
        // One request holds the camera first and the extra permission after it; no camera opens
        // until it is answered.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request().requestedPermissions)
        assertNull(Device.camera(view))

        // The system's dialog pauses the app, which stops the camera, until the user has answered.
        controller.pause()
        User.answerPermissionRequest(activity, isGranted = true)
        // The callback is called once, with both permissions in the order they were asked.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), results.single().first)
        assertEquals(listOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED), results.single().second)
        // Granted but still paused, the camera stays closed; it opens only once the activity
        // resumes.
        assertNull(Device.camera(view))
        controller.resume()
        Device.tick()
        assertNotNull(Device.camera(view))
    }

    @Test
    fun deniedWithRationaleShowsTheRationaleDialogWhoseYesAsksAgain() {
        // With a rationale due for the camera, a denial leads to the rationale dialog instead of
        // the settings one.
        shadowOf(application.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val firstRequest = request()
        User.answerPermissionRequest(activity, isGranted = false)
        assertEquals(listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED), results.single().second)
        // While permissions are missing, the hint view is shown.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.need_permissions_hint_view).visibility)

        assertEquals(activity.getString(R.string.uic_dialog_permission_rationale_title), dialogTitle())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Device.tick()
        assertNotSame(firstRequest, request())
    }

    @Test
    fun deniedForGoodShowsTheSettingsDialogWhoseYesOpensTheAppSettings() {
        // No rationale is set, so the denial is taken as final and the settings dialog comes up.
        User.answerPermissionRequest(activity, isGranted = false)
        assertEquals(activity.getString(R.string.uic_dialog_permission_settings_title), dialogTitle())
        // Clears earlier starts so that nextStartedActivity is the one the button launches.
        shadowOf(activity).clearNextStartedActivities()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Device.tick()

        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:" + activity.packageName), settings.data)

        val firstRequest = request()
        // Tapping the hint asks again, even after a final denial.
        view.findViewById<View>(R.id.need_permissions_hint_view).performClick()
        Device.tick()
        assertNotSame(firstRequest, request())
    }

    @Test
    fun aPlainActivityAsksThroughTheFrameworkFragment() {
        // This is not an AppCompat activity, so the request shows up as the system's permission
        // intent, started for result.
        val plainActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plainView = CaptureView(plainActivity)
        plainActivity.setContentView(plainView)
        plainView.startCamera()
        Device.tick()

        val request = shadowOf(plainActivity).nextStartedActivityForResult.intent
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.action)
        // Only the camera is asked for, because this view has no extra permissions set.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA),
            request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
    }

    @Test
    fun withoutAnActivityThePermissionIsDenied() {
        // A view shown outside any activity, in the app's theme.
        val appView = CaptureView(ContextThemeWrapper(application, android.support.v7.appcompat.R.style.Theme_AppCompat))
        val appResults = mutableListOf<IntArray>()
        appView.extendedSettings.setRequestPermissionsResultCallback { _, _, grantResults -> appResults += grantResults }
        appView.startCamera()
        // With no activity to ask through, the callback is called at once, before any tick, with
        // the camera denied.
        assertArrayEquals(intArrayOf(PackageManager.PERMISSION_DENIED), appResults.single())
    }
}
