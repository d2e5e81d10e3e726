/*
 * Wraps the deprecated android.hardware.Camera API behind CameraCompat, driving the first
 * back-facing camera into a TextureView preview and taking still pictures. open() calls
 * Camera.open on the caller's thread, and the Dispatcher posts the result to the main thread.
 * There onCameraOpened applies flashlight, continuous focus and picture size, then starts the
 * preview once the view's surface exists. A shot runs takePictureInternal, an optional auto focus
 * with a timeout or a wait for the first preview frame, then Camera.takePicture. The JPEG bytes go
 * to CaptureSessionLegacy, whose onCaptureFinished result reaches every registered pictures-taken
 * callback. mState gates most steps, and release() sets it back to STATE_NONE so late events are
 * ignored.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.view.Display;
import android.view.TextureView;
import android.view.WindowManager;

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompat;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompatCallbacks;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFocusCallback;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPicturesTakenCallback;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureParams;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureResult;
import com.mitavik.mobile.uicomponents.internal.ui.camera.ShutterCallbackCompat;
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTextureView;
import com.mitavik.mobile.uicomponents.internal.utils.ContextUtils;
import com.mitavik.mobile.uicomponents.internal.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wrapper for old (using deprecated {@link android.hardware.Camera} class) Camera device.
 */
@SuppressWarnings("deprecation")
public class CameraLegacy implements CameraCompat, CaptureSessionLegacy.Callback {

    private static final String TAG = "CameraLegacy";

    // State of camera
    private static final int STATE_NONE = 0;
    private static final int STATE_OPENING = 1;
    private static final int STATE_OPENED = 2;
    /**
     * Besides marking the state, this value is the error code passed to onCameraError when opening
     * fails.
     */
    private static final int STATE_ERROR = -1;
    /**
     * Target size, and source of the aspect ratio, for choosing a picture size when the preferred
     * picture size is not supported.
     */
    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1080;
    /**
     * Milliseconds, as taken by Handler.postDelayed, before a pending auto focus is treated as
     * failed so the shot still goes ahead.
     */
    private static final long AUTO_FOCUS_TIMEOUT = 1500L;
    /**
     * Largest allowed absolute difference between a candidate's width/height ratio and the target
     * long/short ratio; 1280x720 (1.778) and 1920x1080 (1.778) match, 1600x1200 (1.333) does not.
     */
    private static final double ASPECT_RATIO_TOLERANCE = 0.05;

    private final CameraCompatCallbacks mCallbacks;
    private final ShutterCallbackCompat mShutterCallback;
    private final AutoFitTextureView mTextureView;
    private final Context mContext;

    private final Dispatcher mDispatcher;
    private final TimeLoggerLegacy mTimeLogger;
    private final CaptureSessionLegacy mCaptureSession;

    private final Size mPreferredPreviewSize;
    private final Size mPreferredPictureSize;

    /**
     * Resolved once in the constructor; -1 means no back-facing camera, which makes open() report
     * that and return.
     */
    private int mCameraId = -1;
    private Camera mCamera;
    /**
     * Created on the first getRawDataProxy call and cleared by release().
     */
    private CameraRawDataProxy mCameraRawDataProxy;

    private FlashlightLegacy mFlashlight;
    private AutoFocusLegacy mAutoFocus;
    private CameraFocusCallback mFocusCallback;

    /**
     * Applied by onCameraOpened; setFlashlightEnabled only updates it while the camera is opened,
     * so calls made earlier are dropped.
     */
    private boolean mIsFlashlightEnabled = false;
    /**
     * Set true once the preview has started on a surface, false after open or preview errors.
     */
    private boolean mIsCameraReady;
    private int mState;
    /**
     * True while a shot is in progress and Camera.takePicture has not yet succeeded; the
     * auto-focus callback uses it to choose between shooting and reporting focus.
     */
    private boolean mTakePictureRequested;
    /**
     * Set when a shot must wait for the next preview frame; onPreviewUpdated consumes it.
     */
    private boolean mTakePictureOnPreview;
    /**
     * False after each startPreview until the TextureView reports an updated frame.
     */
    private boolean mPreviewAvailable;
    /**
     * Holds preview width, height and orientation; it is replaced by copy() rather than changed in
     * place.
     */
    private CameraPreviewInfo mCameraPreviewInfo;
    private final Set<CameraPicturesTakenCallback> cameraPicturesTakenCallbackSet;
    /**
     * True from takePicture until onCaptureFinished, a failed Camera.takePicture, or release().
     */
    private boolean mIsTakingPicture;

    /**
     * Cancels the pending timeout first so the same focus attempt cannot be handled twice. With a
     * shot pending it shoots whether or not focus succeeded; otherwise the result goes to the
     * optional focus callback.
     */
    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Logger.i(TAG, "Auto focus: " + success);
            mDispatcher.removeCallbacks(mAutoFocusTimeoutCallback);
            if (mTakePictureRequested) {
                mTimeLogger.autoFocusCallback();
                onReadyToTakePicture();
            } else if (mFocusCallback != null) {
                mFocusCallback.onAutoFocus(success);
            }
        }
    };

    /**
     * Simulates a failed auto focus. A real callback that arrives after the shot has started finds
     * mTakePictureRequested false and is routed to the focus callback.
     */
    private final Runnable mAutoFocusTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            Logger.w(TAG, "Auto focus timeout.");
            if (mState == STATE_OPENED) {
                // Skipped unless the camera is opened, because mCamera may already be released.
                mAutoFocusCallback.onAutoFocus(false, mCamera);
            }
        }
    };

    /**
     * Logs timing and forwards the shutter event to the optional ShutterCallbackCompat.
     */
    private final Camera.ShutterCallback mCameraShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            mTimeLogger.shutterCallback();
            if (mShutterCallback != null) {
                mShutterCallback.onShutter();
            }
        }
    };

    /**
     * Raw and post-view data are only timed, never used.
     */
    private final Camera.PictureCallback mRawCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            mTimeLogger.rawPictureCallback();
        }
    };

    private final Camera.PictureCallback mPostViewCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            mTimeLogger.postViewPictureCallback();
        }
    };

    /**
     * The camera stops its preview after a capture, so the preview is restarted here while opened.
     * That resets mPreviewAvailable, and the next shot waits for a fresh frame.
     */
    private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            mTimeLogger.jpegPictureCallback();
            if (mState == STATE_OPENED) {
                startPreview();
            }
            // The JPEG bytes are handed on even when the camera is no longer opened.
            mCaptureSession.onPictureTaken(data);
        }
    };

    /**
     * Installed by onCameraOpened, so surface events only reach the camera after it has opened.
     */
    private final TextureView.SurfaceTextureListener mSurfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            onPreviewSurfaceAvailable(surfaceTexture, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // do nothing
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            onPreviewUpdated();
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }
    };

    /**
     * Delivers camera open results to the main thread.
     */
    private class Dispatcher implements Handler.Callback {

        /**
         * Only the message codes are distinct; handleMessage reports any other code as unhandled.
         */
        private static final int MSG_CAMERA_OPENED = 20000;
        private static final int MSG_CAMERA_NOT_OPENED = -10000;

        private final Handler mMainThreadHandler;

        /**
         * Binding to the main looper makes handleMessage and the autofocus timeout run on the main
         * thread, whatever thread posts to it.
         */
        public Dispatcher() {
            mMainThreadHandler = new Handler(Looper.getMainLooper(), this);
        }

        /**
         * Opens the camera directly on the calling thread; only the result is delivered through
         * the handler.
         */
        public void openCameraAsync() {
            handleOpenCameraAsync();
        }

        public void dispatchCameraOpened() {
            mMainThreadHandler.sendEmptyMessage(MSG_CAMERA_OPENED);
        }

        public void dispatchCameraNotOpened() {
            mMainThreadHandler.sendEmptyMessage(MSG_CAMERA_NOT_OPENED);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // A result that arrives after release() has reset the state to STATE_NONE is dropped,
            // so a released instance never moves back to opened.
            switch (msg.what) {
                case MSG_CAMERA_NOT_OPENED:
                    if (mState != STATE_NONE) {
                        onCameraNotOpened();
                    }
                    return true;
                case MSG_CAMERA_OPENED:
                    if (mState != STATE_NONE) {
                        onCameraOpened();
                    }
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Used only for the auto-focus timeout runnable.
         */
        public void postDelayed(Runnable runnable, long delay) {
            mMainThreadHandler.postDelayed(runnable, delay);
        }

        public void removeCallbacks(Runnable runnable) {
            mMainThreadHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Only resolves the camera id and builds helpers; the device is not touched until open().
     */
    public CameraLegacy(Context context,
                        CameraCompatCallbacks callbacks, ShutterCallbackCompat shutterCallback,
                        AutoFitTextureView textureView, boolean enableFlashlight,
                        Size preferredPreviewSize, Size preferredPictureSize) {

        cameraPicturesTakenCallbackSet = new HashSet<>();
        mCameraPreviewInfo = new CameraPreviewInfo();

        mContext = context;
        mCallbacks = callbacks;
        mShutterCallback = shutterCallback;
        mTextureView = textureView;
        mIsFlashlightEnabled = enableFlashlight;

        mCameraId = getCameraId();
        mFlashlight = new FlashlightLegacy(mContext);
        mAutoFocus = new AutoFocusLegacy(mContext);

        mState = STATE_NONE;
        mDispatcher = new Dispatcher();
        mTimeLogger = new TimeLoggerLegacy();
        mCaptureSession = new CaptureSessionLegacy(this);

        mPreferredPreviewSize = preferredPreviewSize;
        mPreferredPictureSize = preferredPictureSize;
    }

    /**
     * Returns the index of the first back-facing camera, or -1; with cameras [front, back] it
     * returns 1.
     */
    private int getCameraId() {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
            Camera.getCameraInfo(cameraId, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return cameraId;
            }
        }
        return -1;
    }

    @Override
    public boolean hasCamera() {
        return mCameraId >= 0;
    }

    @Override
    public boolean isCameraReady() {
        return mIsCameraReady;
    }

    @Override
    public boolean isFlashlightEnabled() {
        return mFlashlight.isFlashlightEnabled();
    }

    @Override
    public boolean isTakingPicture() {
        return mIsTakingPicture;
    }

    /**
     * A call while opening or opened is ignored; from STATE_NONE or STATE_ERROR a new open starts.
     */
    @Override
    public void open() {
        mTimeLogger.open();
        if (mCameraId < 0) {
            Logger.w(TAG, "Device haven't back-facing camera.");
            mIsCameraReady = false;
            mCallbacks.onBackFacingCameraNotFound();
            return;
        }

        if (mState == STATE_OPENING || mState == STATE_OPENED) {
            return;
        }

        Logger.i(TAG, "Open camera device");
        mState = STATE_OPENING;
        mDispatcher.openCameraAsync();
    }

    /**
     * Both failure branches leave mCamera null, and that null check alone chooses which result is
     * posted.
     */
    void handleOpenCameraAsync() {
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Logger.e(TAG, e.getMessage(), e);
            mCamera = null;
        } catch (Exception e) {
            Logger.e(TAG, "Camera is not available.", e);
            mCamera = null;
        }
        if (mCamera != null) {
            mDispatcher.dispatchCameraOpened();
        } else {
            mDispatcher.dispatchCameraNotOpened();
        }
    }

    /**
     * The state is set to opened first because setFlashlightEnabled and setupOptimalPreviewSize
     * return early otherwise. If the surface already exists the preview starts at once, else the
     * listener starts it later. Any RuntimeException releases the camera and reports the open as
     * failed.
     */
    void onCameraOpened() {
        Logger.i(TAG, "Camera opened");
        try {
            mState = STATE_OPENED;
            setFlashlightEnabled(mIsFlashlightEnabled);
            mAutoFocus.continuous(mCamera);
            setupOutputPictureSize();
            if (mTextureView.isAvailable()) {
                onPreviewSurfaceAvailable(mTextureView.getSurfaceTexture(), mTextureView.getMeasuredWidth(),
                        mTextureView.getMeasuredHeight());
            }
            mTextureView.setSurfaceTextureListener(mSurfaceListener);
            mCaptureSession.alive();
        } catch (RuntimeException e) {
            Logger.e(TAG, "Camera initialization error", e);
            release();
            onCameraNotOpened();
        }
    }

    /**
     * Reports STATE_ERROR (-1) as the error code.
     */
    void onCameraNotOpened() {
        mState = STATE_ERROR;
        mIsCameraReady = false;
        mCallbacks.onCameraError(STATE_ERROR);
    }

    /**
     * Uses the preferred picture size when it is in the supported list, since Camera.Size equality
     * compares width and height. Otherwise it picks, among picture sizes sharing an aspect ratio
     * with some preview size, the one closest to 1920x1080, smaller sizes allowed. With no result
     * the camera's picture size is left unchanged.
     */
    private void setupOutputPictureSize() {
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        Camera.Size optimalOutputSize = mCamera.new Size(mPreferredPictureSize.getWidth(), mPreferredPictureSize.getHeight());
        if (!supportedPictureSizes.contains(optimalOutputSize)) {
            Camera.Size idealPictureSize = mCamera.new Size(MAX_WIDTH, MAX_HEIGHT);
            optimalOutputSize = getOptimalSize(getSuitableSupportedPictureSizes(parameters),
                    MAX_WIDTH, MAX_HEIGHT, idealPictureSize, true);
        }
        if (optimalOutputSize != null) {
            parameters.setPictureSize(optimalOutputSize.width, optimalOutputSize.height);
            Logger.i(TAG, "Set camera output to [w=" + optimalOutputSize.width + "; h=" + optimalOutputSize.height + "]");
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Keeps each picture size whose ratio equals that of at least one preview size; the break adds
     * a picture size at most once.
     */
    private List<Camera.Size> getSuitableSupportedPictureSizes(Camera.Parameters parameters) {
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        List<Camera.Size> pictureSizeResult = new ArrayList<>();
        for (Camera.Size pictureSize : pictureSizes) {
            for (Camera.Size previewSize : previewSizes) {
                if (matchAspectRatio(previewSize, pictureSize)) {
                    pictureSizeResult.add(pictureSize);
                    break;
                }
            }
        }
        return pictureSizeResult;
    }

    /**
     * Compares long/short ratios so orientation does not matter; 4000x3000 and 640x480 both give
     * 1.333 and match.
     */
    private boolean matchAspectRatio(Camera.Size size, Camera.Size aspectSize) {
        return Math.abs(
                (double) Math.max(size.width, size.height) / Math.min(size.width, size.height) -
                        (double) Math.max(aspectSize.width, aspectSize.height) / Math.min(aspectSize.width, aspectSize.height)
        ) < 0.0001;
    }

    /**
     * Target sides are normalised to long by short, while a candidate's ratio is width/height as
     * listed. The first candidate within tolerance resets the deltas, so it replaces any
     * non-matching best, and later non-matching sizes are skipped. A candidate wins only when
     * neither side is farther than the current best. For 1920x1080 and [1280x720, 1600x1200,
     * 1920x1080]: 1280x720 wins first, 1600x1200 is skipped and 1920x1080 wins. Returns null only
     * when no size passes the size filter.
     */
    private static Camera.Size getOptimalSize(List<Camera.Size> sizes, int w, int h, Camera.Size aspectSize, boolean acceptSmallerSizes) {
        int targetWidth = Math.max(w, h);
        int targetHeight = Math.min(w, h);
        double targetRatio = (double) Math.max(aspectSize.width, aspectSize.height)
                / (double) Math.min(aspectSize.width, aspectSize.height);

        double widthDelta = Double.MAX_VALUE;
        double heightDelta = Double.MAX_VALUE;
        Camera.Size optimalSize = null;

        boolean aspectRatioFounded = false;

        for (Camera.Size size : sizes) {
            // With acceptSmallerSizes false, only sizes at least as large as the target on both
            // sides are considered.
            if (acceptSmallerSizes || size.width >= targetWidth && size.height >= targetHeight) {
                double ratio = (double) size.width / (double) size.height;
                if (Math.abs(ratio - targetRatio) <= ASPECT_RATIO_TOLERANCE) {
                    if (!aspectRatioFounded) {
                        aspectRatioFounded = true;
                        widthDelta = Double.MAX_VALUE;
                        heightDelta = Double.MAX_VALUE;
                    }
                } else {
                    if (aspectRatioFounded) {
                        continue;
                    }
                }
                double widthDiff = Math.abs(size.width - targetWidth);
                double heightDiff = Math.abs(size.height - targetHeight);
                if (widthDiff <= widthDelta && heightDiff <= heightDelta) {
                    optimalSize = size;
                    widthDelta = widthDiff;
                    heightDelta = heightDiff;
                }
            }
        }

        if (!aspectRatioFounded) {
            Logger.v(TAG, "No preview size match the aspect ratio");
        }
        return optimalSize;
    }

    /**
     * Ignored, and not remembered, unless the camera is opened.
     */
    @Override
    public void setFlashlightEnabled(boolean enabled) {
        if (mState != STATE_OPENED) {
            return;
        }
        mIsFlashlightEnabled = enabled;
        if (enabled) {
            mFlashlight.turnOn(mCamera);
        } else {
            mFlashlight.turnOff(mCamera);
        }
    }

    @Override
    public boolean hasFlashlight() {
        return mState == STATE_OPENED && mFlashlight.isAvailable(mCamera);
    }

    /**
     * The texture is attached and the preview size set before startPreview, then the camera is
     * reported ready. An IOException from setPreviewTexture is reported with error code -2.
     */
    void onPreviewSurfaceAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        try {
            mCamera.setPreviewTexture(surfaceTexture);
            setupOptimalPreviewSize(width, height);
            configureTransform(width, height);
            startPreview();
            mIsCameraReady = true;
            mCallbacks.onCameraReady();
        } catch (IOException e) {
            Logger.e(TAG, "Failed to set preview surface.", e);
            mIsCameraReady = false;
            mCallbacks.onCameraError(-2);
        }
    }

    /**
     * The preferred preview size is used when supported; otherwise an ideal size is built from the
     * view and the picture ratio and matched with getOptimalSize, falling back to the closest
     * size. The chosen size is also stored in mCameraPreviewInfo, keeping its orientation.
     */
    private void setupOptimalPreviewSize(int width, int height) {
        if (mState != STATE_OPENED) {
            return;
        }

        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes.isEmpty()) {
            Logger.w(TAG, "No suitable preview sizes available");
            return;
        }

        Camera.Size optimalPreviewSize = mCamera.new Size(mPreferredPreviewSize.getWidth(), mPreferredPreviewSize.getHeight());
        if (!sizes.contains(optimalPreviewSize)) {
            Camera.Size previewSize = getIdealPreviewSize(width, height);
            optimalPreviewSize = getOptimalSize(sizes, previewSize.width, previewSize.height, previewSize, true);
            if (optimalPreviewSize == null) {
                optimalPreviewSize = getClosestPreviewSize(sizes, previewSize);
            }
        }

        if (optimalPreviewSize != null) {
            Logger.i(TAG, "Set preview size to " + optimalPreviewSize.width + "x" + optimalPreviewSize.height);
            mCameraPreviewInfo = mCameraPreviewInfo.copy(optimalPreviewSize.width, optimalPreviewSize.height,
                    mCameraPreviewInfo.getOrientation());
            parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
            mCamera.setParameters(parameters);
        }
    }

    private Camera.Size getIdealPreviewSize(int width, int height) {
        Camera.Size pictureSize = mCamera.getParameters().getPictureSize();
        float pictureRatio = (float) pictureSize.width / pictureSize.height;
        // When the view has not been measured yet, the display's height and width are used as the
        // width and height.
        if (width <= 0 || height <= 0) {
            WindowManager windowManager = (WindowManager) ContextUtils.getSystemService(mContext, Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            return mCamera.new Size(display.getHeight(), display.getWidth());
        }

        int w = Math.max(width, height);
        int h = Math.min(width, height);
        // Widens the view size to the picture ratio, long side first. Example: view 1080x1920 with
        // a 4:3 picture gives w=1920, h=1080, widthAtPictureRatio=1440. Since 1920 >= 1440,
        // h=1440, giving 1920x1440. A 1000x900 view gives widthAtPictureRatio=1200, so w=1200,
        // giving 1200x900. Adding 0.5 before the int cast rounds to nearest.
        float widthAtPictureRatio = h * pictureRatio;
        if (w < widthAtPictureRatio) {
            w = (int) (widthAtPictureRatio + 0.5f);
        } else {
            h = (int) (w / pictureRatio + 0.5f);
        }
        return mCamera.new Size(w, h);
    }

    /**
     * Same rule as getOptimalSize without any ratio check: a size wins only if neither side is
     * farther from the long/short target than the current best.
     */
    private Camera.Size getClosestPreviewSize(List<Camera.Size> sizes, Camera.Size aspectSize) {
        int targetWidth = Math.max(aspectSize.width, aspectSize.height);
        int targetHeight = Math.min(aspectSize.width, aspectSize.height);

        double widthDelta = Double.MAX_VALUE;
        double heightDelta = Double.MAX_VALUE;
        Camera.Size optimalSize = null;

        for (Camera.Size size : sizes) {
            double widthDiff = Math.abs(size.width - targetWidth);
            double heightDiff = Math.abs(size.height - targetHeight);
            if (widthDiff <= widthDelta && heightDiff <= heightDelta) {
                optimalSize = size;
                widthDelta = widthDiff;
                heightDelta = heightDiff;
            }
        }

        return optimalSize;
    }

    /**
     * Resetting the flag makes onPreviewUpdated treat the next frame as the first of this preview.
     */
    void startPreview() {
        mPreviewAvailable = false;
        mCamera.startPreview();
    }

    /**
     * On the first frame after a start, a running auto focus is cancelled unless a shot is
     * waiting. A shot postponed to this frame is retried and now finds the preview available.
     */
    void onPreviewUpdated() {
        if (!mPreviewAvailable) {
            mTimeLogger.oneShotPreviewCallback();
            Logger.i(TAG, "Preview is available");
            if (!mTakePictureOnPreview) {
                safeCancelAutoFocus();
            }
        }
        mPreviewAvailable = true;
        if (mTakePictureOnPreview) {
            Logger.i(TAG, "Postponed take picture");
            mTakePictureOnPreview = false;
            if (mTakePictureRequested) {
                takePictureInternal();
            }
        }
    }

    /**
     * The buffer size is set to the view size. Orientation is (sensor orientation - display
     * degrees + 360) % 360, so a sensor at 90 gives 90 with display 0 and 0 with display 90.
     */
    void configureTransform(int previewWidth, int previewHeight) {
        SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
        surfaceTexture.setDefaultBufferSize(previewWidth, previewHeight);

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, cameraInfo);
        WindowManager windowManager = (WindowManager) ContextUtils.getSystemService(mContext, Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degrees = RotationLegacy.getDegrees(rotation);
        int result = (cameraInfo.orientation - degrees + 360) % 360;

        mCameraPreviewInfo = mCameraPreviewInfo.copy(mCameraPreviewInfo.getWidth(),
                mCameraPreviewInfo.getHeight(), result);

        Camera.Parameters parameters = mCamera.getParameters();
        mCamera.setDisplayOrientation(result); // rotation for preview
        Camera.Size previewSize = parameters.getPreviewSize();
        int width = previewSize.width;
        int height = previewSize.height;

        // Swap width and height so the preview orientation matches the view orientation
        boolean swappedDimensions = previewWidth > previewHeight;
        // A portrait view swaps a landscape preview, a landscape view swaps a portrait preview.
        // Preview 1920x1080 in a 1080x1920 view gives aspect 1080x1920.
        if (!swappedDimensions || width < height) {
            if (swappedDimensions || width > height) {
                int temp = width;
                width = height;
                height = temp;
            }
        }
        Logger.i(TAG, "View width=" + previewWidth + "; view height=" + previewHeight);
        Logger.i(TAG, "Preview width=" + width + "; preview height=" + height);
        mTextureView.setAspectRatio(width, height);
    }

    /**
     * Switches to single auto focus and cancels any running attempt before starting a new one; the
     * result reaches the focus callback unless a shot is pending.
     */
    @Override
    public void focus() {
        mAutoFocus.auto(mCamera);
        safeCancelAutoFocus();
        safeAutoFocus();
    }

    @Override
    public void setFocusCallback(CameraFocusCallback callback) {
        mFocusCallback = callback;
    }

    @Override
    public void addPicturesTakenCallbacks(CameraPicturesTakenCallback cameraPicturesTakenCallback) {
        cameraPicturesTakenCallbackSet.add(cameraPicturesTakenCallback);
    }

    @Override
    public void removePicturesTakenCallbacks(CameraPicturesTakenCallback cameraPicturesTakenCallback) {
        cameraPicturesTakenCallbackSet.remove(cameraPicturesTakenCallback);
    }

    /**
     * Marks a capture in progress and hands the session the params with the current preview
     * orientation attached.
     */
    @Override
    public void takePicture(CaptureParams captureParams) {
        mIsTakingPicture = true;
        mCaptureSession.takePicture(captureParams.withOrientation(mCameraPreviewInfo.getOrientation()));
    }

    /**
     * Does nothing unless the camera is opened.
     */
    @Override
    public void makePicture() {
        if (mState == STATE_OPENED) {
            mTimeLogger.takePicture();
            takePictureInternal();
        }
    }

    /**
     * With a frame on screen it focuses first when the camera supports auto focus, bounded by the
     * timeout, or shoots at once. Before the first frame the shot is deferred to onPreviewUpdated.
     */
    private void takePictureInternal() {
        Logger.i(TAG, "Take picture internal");
        mTakePictureRequested = true;
        if (mPreviewAvailable) {
            if (mAutoFocus.hasAutoFocus(mCamera)) {
                safeAutoFocus();
                mDispatcher.postDelayed(mAutoFocusTimeoutCallback, AUTO_FOCUS_TIMEOUT);
            } else {
                onReadyToTakePicture();
            }
        } else {
            scheduleTakePicture();
        }
    }

    /**
     * If autoFocus throws, the timeout is removed and the shot is deferred to the next preview
     * frame.
     */
    private void safeAutoFocus() {
        Logger.i(TAG, "Safe auto focus camera");
        try {
            mTimeLogger.startAutoFocus();
            mCamera.autoFocus(mAutoFocusCallback);
        } catch (RuntimeException e) {
            Logger.e(TAG, "Failed to auto focus", e);
            mDispatcher.removeCallbacks(mAutoFocusTimeoutCallback);
            scheduleTakePicture();
        }
    }

    /**
     * A failure to cancel is ignored, since there may be no focus to cancel.
     */
    private void safeCancelAutoFocus() {
        Logger.i(TAG, "Safe cancel auto focus camera");
        try {
            mCamera.cancelAutoFocus();
        } catch (RuntimeException re) {
            //ignore
        }
    }

    private void scheduleTakePicture() {
        Logger.i(TAG, "Schedule take picture");
        mTakePictureOnPreview = true;
    }

    /**
     * mTakePictureRequested is cleared only once the capture has started, so a failed attempt
     * leaves it set; the failure is reported as error -100.
     */
    void onReadyToTakePicture() {
        try {
            mCamera.takePicture(mCameraShutterCallback, mRawCallback, mPostViewCallback, mJpegCallback);
            mTakePictureRequested = false;
        } catch (RuntimeException e) {
            // Camera is opened, but the picture could not be taken; report it as an error.
            mIsTakingPicture = false;
            mCallbacks.onCameraError(-100);
        }
    }

    /**
     * A null result is reported as error -100; otherwise every registered callback gets the
     * result. The in-progress flag is cleared in both cases.
     */
    @Override
    public void onCaptureFinished(CaptureResult captureResult) {
        if (captureResult == null) {
            mCallbacks.onCameraError(-100);
        } else {
            for (CameraPicturesTakenCallback cameraPicturesTakenCallback : cameraPicturesTakenCallbackSet) {
                cameraPicturesTakenCallback.onPicturesTaken(captureResult);
            }
        }
        mIsTakingPicture = false;
    }

    /**
     * The state is reset first so pending open results, the timeout and the JPEG preview restart
     * are ignored. The capture session is only given a last try here; destroy() ends it.
     */
    @Override
    public void release() {
        mState = STATE_NONE;
        mDispatcher.removeCallbacks(mAutoFocusTimeoutCallback);
        mTextureView.setSurfaceTextureListener(null);
        if (mCamera != null) {
            Logger.i(TAG, "Release camera device");
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mCaptureSession.releaseLastTry();
        mCameraRawDataProxy = null;
        mPreviewAvailable = false;
        mIsTakingPicture = false;
        mTakePictureRequested = false;
        mTakePictureOnPreview = false;
    }

    /**
     * Unlike release(), this also destroys the capture session.
     */
    @Override
    public void destroy() {
        release();
        mCaptureSession.destroy();
    }

    @Override
    public CameraRawDataProxy getRawDataProxy() throws IllegalStateException {
        if (mCamera == null) {
            throw new IllegalStateException("Camera is not ready");
        }
        // Created on first request and reused until release().
        if (mCameraRawDataProxy == null) {
            mCameraRawDataProxy = new CameraRawDataProxyLegacy(mCamera);
        }
        return mCameraRawDataProxy;
    }

    @Override
    public CameraPreviewInfo getCameraPreviewInfo() throws IllegalStateException {
        if (mCamera != null && mCameraPreviewInfo != null) {
            return mCameraPreviewInfo;
        }
        throw new IllegalStateException("Camera is not ready");
    }
}
