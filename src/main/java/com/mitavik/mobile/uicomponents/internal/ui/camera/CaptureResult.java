/*
 * Accumulates the output of a capture as lists of file Uris and in-memory bitmaps, filled through
 * the add methods.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class CaptureResult {

    private final List<Uri> mUris;
    private final List<Bitmap> mBitmaps;

    public CaptureResult() {
        this.mUris = new ArrayList<>();
        this.mBitmaps = new ArrayList<>();
    }

    public void addUri(Uri fileUri) {
        mUris.add(fileUri);
    }

    public int uriCount() {
        return mUris.size();
    }

    /**
     * Returns the backing list itself, so changes made through it show up in uriCount.
     */
    public List<Uri> getUris() {
        return mUris;
    }

    public void addBitmap(Bitmap bitmap) {
        mBitmaps.add(bitmap);
    }

    public int bitmapCount() {
        return mBitmaps.size();
    }

    public List<Bitmap> getBitmaps() {
        return mBitmaps;
    }
}
