// Part of the document-capture SDK's stand-in (see Engine).
package com.mitavik.mobile.rtr;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Processes each submitted frame on the caller's thread: reports its status, and gives a result once the
 * document has held still over RESULT_FRAMES consecutive frames. Asks for the next frame after start and
 * after each processed frame, until stop.
 */
final class ImageCaptureService implements IImageCaptureService, IImageCaptureService.IExtendedSettings {
	private static final int RESULT_FRAMES = 10;
	/** A corner moving less than this share of the frame's longer side holds still. */
	private static final float STILL_RATIO = 0.02f;

	private final Callback callback;
	private float documentWidth = Float.MAX_VALUE;
	private float documentHeight = Float.MAX_VALUE;
	private volatile boolean started;
	private int width;
	private int height;
	private Point[] lastBoundary;
	private int stillFrames;

	ImageCaptureService(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void setDocumentSize(float width, float height) {
		documentWidth = width;
		documentHeight = height;
	}

	@Override
	public IExtendedSettings getExtendedSettings() {
		return this;
	}

	/** The only property set turns off metrics of the best images, which this stand-in doesn't compute. */
	@Override
	public void setNamedProperty(String name, boolean value) {
	}

	@Override
	public void start(int width, int height, int orientation, Rect areaOfInterest) {
		this.width = width;
		this.height = height;
		lastBoundary = null;
		stillFrames = 0;
		started = true;
		callback.onRequestLatestFrame(new byte[width * height * 3 / 2]);
	}

	@Override
	public void submitRequestedFrame(byte[] frame) {
		if (!started) {
			return;
		}
		if (frame.length != width * height * 3 / 2) {
			callback.onError(new IllegalArgumentException("Frame of " + frame.length + " bytes is not an NV21 frame of "
					+ width + "x" + height));
			return;
		}
		Status status = new Status();
		status.DocumentBoundary = DocumentDetector.detect(frame, width, height);
		stillFrames = isStill(status.DocumentBoundary) ? stillFrames + 1 : 0;
		lastBoundary = status.DocumentBoundary;

		Result result = null;
		if (stillFrames + 1 >= RESULT_FRAMES) {
			result = new Result();
			result.ImageBuffer = frame.clone();
			result.ImageWidth = width;
			result.ImageHeight = height;
			result.DocumentBoundary = status.DocumentBoundary;
			result.DocumentWidth = documentWidth;
			result.DocumentHeight = documentHeight;
		}
		callback.onFrameProcessed(status, result);
		if (started) {
			callback.onRequestLatestFrame(frame);
		}
	}

	private boolean isStill(Point[] boundary) {
		if (boundary == null || lastBoundary == null) {
			return false;
		}
		float limit = STILL_RATIO * Math.max(width, height);
		for (int i = 0; i < boundary.length; i++) {
			if (Math.hypot(boundary[i].x - lastBoundary[i].x, boundary[i].y - lastBoundary[i].y) > limit) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void stop() {
		started = false;
	}
}
