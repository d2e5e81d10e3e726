package com.mitavik.mobile.uicomponents

import android.Manifest
import android.widget.TextView

import com.mitavik.mobile.uicomponents.example.Device
import com.mitavik.mobile.uicomponents.example.ExampleActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureViewTest {

    @Test
    fun showsTheAppTextsAndTheDefaultsForTheRest() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val view = activity.captureView
        assertEquals("The example needs the camera", view.findViewById<TextView>(R.id.need_permission_hint_title).text)
        assertEquals(activity.getString(R.string.uic_need_permission_hint_message),
            view.findViewById<TextView>(R.id.need_permission_hint_message).text)
    }

    @Test
    fun startCameraOpensTheBackCameraAndHandsItToTheScenario() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        Device.install()
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        Device.showPreview(activity.captureView)
        assertNotNull(Device.camera(activity.captureView))
    }
}
