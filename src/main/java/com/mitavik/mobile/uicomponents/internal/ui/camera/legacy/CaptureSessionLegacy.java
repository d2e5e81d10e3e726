/*
 * Runs queued capture requests one at a time for the legacy camera, passing work between a
 * main-thread handler and a private background thread. takePicture queues params while the session
 * is alive, and tryTakePicture starts the head request by posting MSG_TAKE_PICTURE, which asks the
 * callback for a shot. Each accepted onPictureTaken hands its bytes to the background thread for
 * decoding or writing and requests the next shot until the count is reached. Stored results return
 * to the main thread; once a request has all its pictures, the result is delivered and the next
 * request starts. alive must be called before any request is accepted.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureParams;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureResult;
import com.mitavik.mobile.uicomponents.internal.utils.FileUtils;
import com.mitavik.mobile.uicomponents.internal.utils.Logger;
import com.mitavik.mobile.uicomponents.internal.utils.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;

public class CaptureSessionLegacy implements Handler.Callback {

    private static final String TAG = "CaptureSessionLegacy";

    /**
     * Message codes shared by both handlers, which both use this class as their callback; the
     * handler a message is sent to decides which thread runs it.
     */
    private static final int MSG_TAKE_PICTURE = -1426006272;
    private static final int MSG_PICTURE_STORE = -791613427;
    private static final int MSG_PICTURE_STORED = -1412567296;
    private static final int MSG_CAPTURE_RESULT = -1143079216;
    private static final int MSG_ERROR = -1160712179;

    private final Callback mCallback;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private final Handler mMainThreadHandler;
    /**
     * Starts false, so requests made before alive() are silently dropped; most steps check it
     * before acting.
     */
    private final AtomicBoolean mAlive;
    private final Deque<CaptureParams> mCaptureParamsDeque;

    /**
     * A non-null mCaptureParams marks a request in progress and blocks tryTakePicture;
     * mCapturedCount counts shots taken and mCaptureResult collects the stored outputs for that
     * request.
     */
    private CaptureParams mCaptureParams;
    private CaptureResult mCaptureResult;
    private int mCapturedCount = 0;

    CaptureSessionLegacy(Callback callback) {
        mCallback = callback;
        mBackgroundThread = new HandlerThread("CaptureSessionLegacy");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper(), this);
        // The main-thread handler runs camera requests and result bookkeeping, while the
        // background handler only stores pictures.
        mMainThreadHandler = new Handler(Looper.getMainLooper(), this);
        mAlive = new AtomicBoolean(false);
        mCaptureParamsDeque = new ArrayDeque<>();
    }

    public void alive() {
        mAlive.set(true);
    }

    public void takePicture(CaptureParams captureParams) {
        if (mAlive.get()) {
            // A request waits in the queue when another is in progress and starts after that one
            // finishes.
            mCaptureParamsDeque.addLast(captureParams);
            tryTakePicture();
        }
    }

    private void tryTakePicture() {
        // Only one request runs at a time; queued ones wait until onHandlePictureStored, an error
        // or releaseLastTry clears mCaptureParams.
        if (mCaptureParams == null) {
            mCaptureParams = mCaptureParamsDeque.pollFirst();
            if (mCaptureParams != null) {
                Logger.i(TAG, "Take picture");
                mCaptureResult = new CaptureResult();
                mCapturedCount = 0;
                // Posted rather than called directly, so makePicture runs on the main looper after
                // the current call returns.
                Message.obtain(mMainThreadHandler, MSG_TAKE_PICTURE).sendToTarget();
            }
        }
    }

    public void onPictureTaken(byte[] data) {
        if (!mAlive.get()) {
            Logger.i(TAG, "Picture taken, but capture session is destroyed");
            return;
        }

        if (mCaptureParams == null) {
            Logger.w(TAG, "Picture is taken, but capture params is null");
            return;
        }

        Logger.i(TAG, "Picture taken");
        // The needed params are copied into an immutable CaptureInfo, so the background store does
        // not depend on mCaptureParams, which later steps set to null.
        CaptureInfo captureInfo = new CaptureInfo(mCaptureParams.isInMemory(), mCaptureParams.getDirectoryUri(),
                mCaptureParams.getOrientation(), data);
        Message.obtain(mBackgroundHandler, MSG_PICTURE_STORE, captureInfo).sendToTarget();

        mCapturedCount++;
        // With getNumberOfPictures() of 3, the counts 1 and 2 are below 3 and trigger another
        // shot; after the third the count equals 3 and no more are requested, and completion then
        // waits on the stores.
        if (mCapturedCount < mCaptureParams.getNumberOfPictures()) {
            Logger.i(TAG, "Captured " + mCapturedCount + " of " + mCaptureParams.getNumberOfPictures());
            Message.obtain(mMainThreadHandler, MSG_TAKE_PICTURE).sendToTarget();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_TAKE_PICTURE:
                onHandleTakePicture();
                return true;
            case MSG_PICTURE_STORE:
                onHandleStorePicture((CaptureInfo) msg.obj);
                return true;
            case MSG_PICTURE_STORED:
                onHandlePictureStored(msg.obj);
                return true;
            case MSG_CAPTURE_RESULT:
                onHandleCaptureResult((CaptureResult) msg.obj);
                return true;
            case MSG_ERROR:
                onHandleCaptureError();
                return true;
            default:
                return false;
        }
    }

    private void onHandleTakePicture() {
        if (mAlive.get()) {
            mCallback.makePicture();
        }
    }

    private void onHandleStorePicture(CaptureInfo captureInfo) {
        // In-memory requests are decoded into a rotated Bitmap; other requests have their raw JPEG
        // bytes written to a file.
        if (captureInfo.isInMemory) {
            storePictureInMemory(captureInfo);
        } else {
            storePictureOnDisk(captureInfo);
        }
    }

    private void storePictureInMemory(CaptureInfo captureInfo) {
        Bitmap bitmap = ByteArrayToRotatedBitmapKt.getRotatedBitmapFromByteArray(captureInfo.orientation, captureInfo.data);
        // A failed decode is reported as an error for the whole request.
        if (bitmap == null) {
            Message.obtain(mMainThreadHandler, MSG_ERROR).sendToTarget();
        } else {
            Message.obtain(mMainThreadHandler, MSG_PICTURE_STORED, bitmap).sendToTarget();
        }
    }

    private void storePictureOnDisk(CaptureInfo captureInfo) {
        long start = System.currentTimeMillis();
        // The file is named by the current time in milliseconds plus ".jpg" and placed in the
        // request's directory.
        String name = String.format("%s.jpg", System.currentTimeMillis());
        Uri fileUri = Uri.withAppendedPath(captureInfo.directoryUri, name);

        FileOutputStream output = null;
        try {
            File file = new File(fileUri.getPath());

            boolean dirAccessible = true;
            File dir = file.getParentFile();
            // Missing parent directories are created, and an existing file is reused and
            // overwritten; if either the directory or the file cannot be created, MSG_ERROR is
            // posted before anything is written.
            if (!dir.exists() && (!dir.mkdirs())) {
                dirAccessible = false;
            }

            boolean fileCreated = true;
            if (!file.exists()) {
                fileCreated = file.createNewFile();
            }

            if (!dirAccessible || !fileCreated) {
                Logger.e(TAG, "File=" + fileUri + " is not exist and cannot be created.");
                Message.obtain(mMainThreadHandler, MSG_ERROR).sendToTarget();
                return;
            }

            output = new FileOutputStream(file);
            output.write(captureInfo.data);
            output.flush();

            long duration = System.currentTimeMillis() - start;
            Logger.i(TAG, "File=" + fileUri + " successfully saved in " + duration + " ms.");

            // The Uri is posted back, and onHandlePictureStored tells file results from bitmaps by
            // their type.
            Message.obtain(mMainThreadHandler, MSG_PICTURE_STORED, fileUri).sendToTarget();
        } catch (IOException e) {
            Logger.e(TAG, "Failed to store picture to " + fileUri, e);
            Message.obtain(mMainThreadHandler, MSG_ERROR).sendToTarget();
        } catch (OutOfMemoryError e) {
            Logger.e(TAG, "Out of memory while trying to store picture to " + fileUri, e);
            Message.obtain(mMainThreadHandler, MSG_ERROR).sendToTarget();
        } finally {
            // Runs on every path, including the early return and both failures.
            StreamUtils.close(output);
        }
    }

    private void onHandlePictureStored(Object result) {
        if (!mAlive.get()) {
            Logger.w(TAG, "Picture stored, but camera session is destroyed.");
            return;
        }

        // Ignores results that arrive after an error or releaseLastTry cleared the request.
        if (mCaptureParams == null || mCaptureResult == null) {
            Logger.w(TAG, "Capture params and result should not be null when picture is stored.");
            return;
        }

        boolean isStored;
        // Any non-Bitmap result is treated as a Uri; a request completes when the count of its
        // result type reaches getNumberOfPictures, for example the third Uri of a three-picture
        // request.
        if (result instanceof Bitmap) {
            mCaptureResult.addBitmap((Bitmap) result);
            isStored = mCaptureResult.bitmapCount() == mCaptureParams.getNumberOfPictures();
        } else {
            mCaptureResult.addUri((Uri) result);
            isStored = mCaptureResult.uriCount() == mCaptureParams.getNumberOfPictures();
        }

        if (isStored) {
            // The result is posted rather than delivered inline, and the fields are cleared so
            // tryTakePicture can start the next request when that message runs.
            Message.obtain(mMainThreadHandler, MSG_CAPTURE_RESULT, mCaptureResult).sendToTarget();
            mCaptureParams = null;
            mCaptureResult = null;
        }
    }

    private void onHandleCaptureResult(CaptureResult captureResult) {
        if (mAlive.get()) {
            mCallback.onCaptureFinished(captureResult);
            // next try to take picture
            tryTakePicture();
        }
    }

    private void onHandleCaptureError() {
        Logger.e(TAG, "Capture error");

        // Files already written for the failed request are deleted; one error also drops every
        // queued request and reports a null result.
        if (mCaptureResult != null) {
            FileUtils.deleteFiles(mCaptureResult.getUris());
        }
        mCaptureParamsDeque.clear();
        mCaptureParams = null;
        mCaptureResult = null;

        if (mAlive.get()) {
            mCallback.onCaptureFinished(null);
        }
    }

    /**
     * Clears only the active params so a following takePicture can start a new request; the result
     * and count are reset by tryTakePicture.
     */
    public void releaseLastTry() {
        mCaptureParams = null;
    }

    /**
     * Marks the session dead first so main-thread messages still in flight become no-ops; pending
     * background stores are removed and the thread then quits.
     */
    public void destroy() {
        mAlive.set(false);
        mCaptureParamsDeque.clear();
        mCaptureParams = null;
        mCaptureResult = null;
        mBackgroundHandler.removeCallbacksAndMessages(null);
        mBackgroundThread.quitSafely();
    }

    /**
     * Per-shot data handed to the background thread in Message.obj.
     */
    private static class CaptureInfo {

        final boolean isInMemory;
        final Uri directoryUri;
        final int orientation;
        final byte[] data;

        public CaptureInfo(boolean isInMemory, Uri directoryUri, int orientation, byte[] data) {
            this.isInMemory = isInMemory;
            this.directoryUri = directoryUri;
            this.orientation = orientation;
            this.data = data;
        }
    }

    /**
     * makePicture is called on the main thread to trigger a shot whose bytes must come back
     * through onPictureTaken; onCaptureFinished receives the result, or null after an error.
     */
    public interface Callback {
        void makePicture();
        void onCaptureFinished(CaptureResult captureResult);
    }
}
