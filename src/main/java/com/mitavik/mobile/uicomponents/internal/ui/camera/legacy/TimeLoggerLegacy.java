/*
 * Stamps legacy camera capture events and logs the intervals between autofocus, shutter, raw,
 * postview and JPEG callbacks and the first preview frame after the JPEG. Intervals are computed
 * against earlier stamps, so the order takePicture, shutterCallback, raw or postview,
 * jpegPictureCallback, then oneShotPreviewCallback gives meaningful values. The latest results
 * stay readable in the public fields.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import com.mitavik.mobile.uicomponents.internal.utils.Logger;

class TimeLoggerLegacy {

    private static final String TAG = "CameraTimeLogger";

    /**
     * Timestamps in milliseconds from System.currentTimeMillis; zero means not recorded.
     */
    private long mFocusStartTime = 0;
    private long mCaptureStartTime = 0;
    private long mShutterCallbackTime = 0;
    private long mPostViewPictureCallbackTime = 0;
    private long mRawPictureCallbackTime = 0;
    private long mJpegPictureCallbackTime = 0;

    /**
     * Computed intervals in milliseconds, each holding its latest measurement.
     */
    public long mAutoFocusTime = 0;
    public long mShutterLag = 0;
    public long mShutterToPictureDisplayedTime = 0;
    public long mPictureDisplayedToJpegCallbackTime = 0;
    public long mJpegCallbackToFirstFrameTime = 0;

    void open() {
        // Clearing the JPEG stamp keeps the first preview frame after opening from reporting an
        // interval against an earlier capture.
        mJpegPictureCallbackTime = 0;
    }

    void oneShotPreviewCallback() {
        long now = System.currentTimeMillis();
        // Measured once per JPEG: the stamp is reset after logging, so later preview frames are
        // ignored until the next jpegPictureCallback.
        if (mJpegPictureCallbackTime != 0) {
            mJpegCallbackToFirstFrameTime = now - mJpegPictureCallbackTime;
            Logger.d(TAG, "mJpegCallbackToFirstFrameTime = " + mJpegCallbackToFirstFrameTime + "ms");
            mJpegPictureCallbackTime = 0;
        }
    }

    void takePicture() {
        mCaptureStartTime = System.currentTimeMillis();
        // Resetting the postview stamp lets jpegPictureCallback tell whether a postview callback
        // came for this capture.
        mPostViewPictureCallbackTime = 0;
    }

    void startAutoFocus() {
        mFocusStartTime = System.currentTimeMillis();
    }

    void autoFocusCallback() {
        mAutoFocusTime = System.currentTimeMillis() - mFocusStartTime;
        Logger.d(TAG, "mAutoFocusTime = " + mAutoFocusTime + "ms");
    }

    void shutterCallback() {
        mShutterCallbackTime = System.currentTimeMillis();
        // For example, takePicture at 1000 and the shutter at 1120 give a shutter lag of 120 ms.
        mShutterLag = mShutterCallbackTime - mCaptureStartTime;
        Logger.d(TAG, "mShutterLag = " + mShutterLag + "ms");
    }

    void rawPictureCallback() {
        mRawPictureCallbackTime = System.currentTimeMillis();
        Logger.d(TAG, "mShutterToRawCallbackTime = " +
                (mRawPictureCallbackTime - mShutterCallbackTime) + "ms");
    }

    void postViewPictureCallback() {
        mPostViewPictureCallbackTime = System.currentTimeMillis();
        Logger.d(TAG, "mShutterToPostViewCallbackTime = " +
                (mPostViewPictureCallbackTime - mShutterCallbackTime) + "ms");
    }

    void jpegPictureCallback() {
        mJpegPictureCallbackTime = System.currentTimeMillis();
        // When this capture had a postview callback, its time marks when the picture was
        // displayed; otherwise the raw callback time is used, so shutter 1120, raw 1200 and JPEG
        // 1500 give 80 ms and 300 ms.
        if (mPostViewPictureCallbackTime != 0) {
            mShutterToPictureDisplayedTime = mPostViewPictureCallbackTime - mShutterCallbackTime;
            mPictureDisplayedToJpegCallbackTime = mJpegPictureCallbackTime
                    - mPostViewPictureCallbackTime;
        } else {
            mShutterToPictureDisplayedTime = mRawPictureCallbackTime - mShutterCallbackTime;
            mPictureDisplayedToJpegCallbackTime = mJpegPictureCallbackTime
                    - mRawPictureCallbackTime;
        }
        Logger.d(TAG, "mPictureDisplayedToJpegCallbackTime = "
                + mPictureDisplayedToJpegCallbackTime + "ms");
    }
}
