/*
 * Describes a capture request as an immutable value: either a number of pictures written to a
 * directory Uri, or a single picture kept in memory with no Uri. Orientation starts at 0 and
 * changes only through withOrientation, which returns a copy.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera;

import android.net.Uri;

public class CaptureParams {

    private final Uri mDirectoryUri;
    /**
     * Not validated, so zero or negative counts are stored as given.
     */
    private final int mNumberOfPictures;
    private final boolean isInMemory;
    private final int mOrientation;

    /**
     * A single picture is a series of one.
     */
    public static CaptureParams singleToDirectory(final Uri directoryUri) {
        return seriesToDirectory(directoryUri, 1);
    }

    public static CaptureParams seriesToDirectory(final Uri directoryUri, int numberOfPictures) {
        return new CaptureParams(directoryUri, numberOfPictures);
    }

    public static CaptureParams singleInMemory() {
        return new CaptureParams(1);
    }

    private CaptureParams(final Uri directoryUri, int numberOfPictures) {
        this.mDirectoryUri = directoryUri;
        this.mNumberOfPictures = numberOfPictures;
        this.isInMemory = false;
        this.mOrientation = 0;
    }

    /**
     * In-memory capture has no directory, so getDirectoryUri returns null for it.
     */
    private CaptureParams(int numberOfPictures) {
        this.mDirectoryUri = null;
        this.mNumberOfPictures = numberOfPictures;
        this.isInMemory = true;
        this.mOrientation = 0;
    }

    private CaptureParams(Uri directoryUri, int numberOfPictures, boolean isInMemory, int orientation) {
        this.mDirectoryUri = directoryUri;
        this.mNumberOfPictures = numberOfPictures;
        this.isInMemory = isInMemory;
        this.mOrientation = orientation;
    }

    public CaptureParams withOrientation(int orientation) {
        return new CaptureParams(this.mDirectoryUri, this.mNumberOfPictures, this.isInMemory, orientation);
    }

    public Uri getDirectoryUri() {
        return mDirectoryUri;
    }

    public int getNumberOfPictures() {
        return mNumberOfPictures;
    }

    public boolean isInMemory() {
        return isInMemory;
    }

    public int getOrientation() {
        return mOrientation;
    }
}
