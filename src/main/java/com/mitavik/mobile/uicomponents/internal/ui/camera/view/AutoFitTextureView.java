/*
 * Wraps one TextureView in a ViewGroup so the texture keeps a fixed aspect ratio while still
 * covering this whole view, with any overflow spread equally past opposite edges. onMeasure scales
 * the child to cover the view at the stored ratio, and onLayout centres it using the sizes
 * measured there. A client listener gets forwarded surface callbacks. Its size callbacks come from
 * this view's onSizeChanged with this view's own width and height, never the texture's.
 * setAspectRatio requests a new layout pass only when the ratio actually changes.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;

import com.mitavik.mobile.uicomponents.internal.utils.Logger;

/**
 * TextureView, that can keep aspect ratio
 */
public class AutoFitTextureView extends ViewGroup {
    private static final String TAG = "AutoFitTextureView";
    /**
     * The only child; created in the constructor and added with addView, so it exists for the
     * whole life of this view.
     */
    private final TextureView mTextureView;
    /**
     * Client listener; null until setSurfaceTextureListener is called, which is why every
     * forwarded callback checks for null first.
     */
    private TextureView.SurfaceTextureListener mTextureListener;
    /**
     * Width divided by height; the default 4:3 is about 1.333.
     */
    private float mAspectRatio = 4.0f / 3.0f;
    /**
     * Registered on the inner TextureView so the client listener can be set or replaced at any
     * time without touching the child.
     */
    private final TextureView.SurfaceTextureListener
            mSurfaceTextureListenerWrapper = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Reports this view's measured size instead of the texture size
            if (mTextureListener != null) {
                mTextureListener.onSurfaceTextureAvailable(surface, getMeasuredWidth(), getMeasuredHeight());
            }
        }

        // Left empty because size changes reach the client from onSizeChanged instead, with this
        // view's size.
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // With no client listener this returns false, which under TextureView's contract means
            // the SurfaceTexture is not released for the caller.
            return mTextureListener != null && mTextureListener.onSurfaceTextureDestroyed(surface);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            if (mTextureListener != null) {
                mTextureListener.onSurfaceTextureUpdated(surface);
            }
        }
    };

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The same attrs go to the child, so XML attributes apply to the texture as well.
        mTextureView = new TextureView(context, attrs);
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListenerWrapper);
        addView(mTextureView);
    }

    public void setOpaque(boolean opaque) {
        mTextureView.setOpaque(opaque);
    }

    public boolean isAvailable() {
        return mTextureView.isAvailable();
    }

    public SurfaceTexture getSurfaceTexture() {
        return mTextureView.getSurfaceTexture();
    }

    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        mTextureListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mTextureListener != null) {
            // Uses this view's size, not the child's, which onMeasure can make larger. The
            // SurfaceTexture can still be null if it is not yet available.
            mTextureListener.onSurfaceTextureSizeChanged(mTextureView.getSurfaceTexture(), w, h);
        }
    }

    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        // For example, 1920 by 1080 gives about 1.778.
        float aspectRatio = (float) width / (float) height;
        if (mAspectRatio != aspectRatio) {
            mAspectRatio = aspectRatio;
            // Re-runs onMeasure and onLayout so the child is resized to the new ratio.
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sets this view's own measured size from the specs; the log below reads it back.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int viewMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int textureMeasuredWidth;
        int textureMeasuredHeight;
        // Worked case at 4:3: a 1080x1920 view has 1080 < 1920 * 1.333 = 2560, so the child
        // becomes 2560x1920. A 1920x1080 view fails the test, so the child becomes 1920x1440.
        // Either way both sides are at least the view's, and adding 0.5f rounds to the nearest
        // pixel.
        if (viewMeasuredWidth < viewMeasuredHeight * mAspectRatio) {
            // Height fits the screen
            textureMeasuredHeight = viewMeasuredHeight;
            textureMeasuredWidth = (int) (viewMeasuredHeight * mAspectRatio + 0.5f);
        } else {
            // Width fits the screen.
            textureMeasuredWidth = viewMeasuredWidth;
            textureMeasuredHeight = (int) (viewMeasuredWidth / mAspectRatio + 0.5f);
        }
        Logger.i(TAG, "Measure view. Width=" + getMeasuredWidth() + "; height=" + getMeasuredHeight());
        Logger.i(TAG, "Measure texture. Width=" + textureMeasuredWidth + "; height=" + textureMeasuredHeight);
        // EXACTLY forces the child to the computed size even when it exceeds this view's bounds.
        measureChild(mTextureView,
                MeasureSpec.makeMeasureSpec(textureMeasuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(textureMeasuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Texture view measure may be bigger than self size.
        // It need be centered for prevent offset.

        int childWidth = mTextureView.getMeasuredWidth();
        int childHeight = mTextureView.getMeasuredHeight();

        int selfWidth = right - left;
        int selfHeight = bottom - top;

        // The offset is negative when the child is larger. For example, (1080 - 2560) / 2 = -740
        // shifts it left so equal parts overflow each side. The child's position is relative to
        // this view, so left and top are not added.
        int offsetX = (selfWidth - childWidth) / 2;
        int offsetY = (selfHeight - childHeight) / 2;

        mTextureView.layout(offsetX, offsetY, childWidth + offsetX, childHeight + offsetY);
    }
}
