/*
 * Builds the screen from example_activity, hands CaptureView an ImageCaptureScenario with this
 * activity as its callback, and starts the scenario in onCreate, while the camera itself runs only
 * between onResume and onPause. Captures land in capturedImage for the example run and the tests
 * to read; errors and permission results are only logged.
 */
package com.mitavik.mobile.uicomponents.example

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log

import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario

/**
 * An app screen with CaptureView: it captures a document and keeps the image.
 */
class ExampleActivity : AppCompatActivity(), ImageCaptureScenario.Callback {

    lateinit var captureView: CaptureView
    val scenario = ImageCaptureScenario(Engine())
    /**
     * Null until the scenario reports a capture; a later capture replaces it.
     */
    var capturedImage: ImageCaptureScenario.Result? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.example_activity)
        captureView = findViewById(R.id.capture_view)
        captureView.extendedSettings.setRequestPermissionsResultCallback { _, permissions, grantResults ->
            Log.i(TAG, "Permissions ${permissions.joinToString()}: ${grantResults.joinToString()}")
        }
        // The callback is set before the scenario starts, so its first result reaches this
        // activity.
        scenario.setCallback(this)
        captureView.setCaptureScenario(scenario)
        scenario.start()
    }

    override fun onResume() {
        super.onResume()
        captureView.startCamera()
    }

    override fun onPause() {
        captureView.stopCamera()
        super.onPause()
    }

    override fun onImageCaptured(result: ImageCaptureScenario.Result) {
        capturedImage = result
    }

    override fun onError(exception: Exception) {
        Log.e(TAG, "Capture failed", exception)
    }

    companion object {
        private const val TAG = "ExampleActivity"
    }
}
