// Stand-in for the document-capture SDK's frame service (see Engine): only what this library calls.
package com.mitavik.mobile.rtr;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Finds a document in the NV21 preview frames it asks for. Boundaries are given as bottom-left, top-left,
 * top-right, bottom-right, in the coordinates of the frame as it comes (before orientation).
 */
public interface IImageCaptureService {

	/** Millimetres; Float.MAX_VALUE for any size. */
	void setDocumentSize(float width, float height);

	IExtendedSettings getExtendedSettings();

	void start(int width, int height, int orientation, Rect areaOfInterest);

	/** The frame the service asked for with Callback.onRequestLatestFrame, filled by the camera. */
	void submitRequestedFrame(byte[] frame);

	void stop();

	interface IExtendedSettings {
		void setNamedProperty(String name, boolean value);
	}

	interface Callback {
		/** Fill this buffer with the next preview frame and submit it. */
		void onRequestLatestFrame(byte[] buffer);

		/** Every frame's status; a result once the document has held still. */
		void onFrameProcessed(Status status, Result result);

		void onError(Exception exception);
	}

	final class Status {
		/** Null when no document is in the frame. */
		public Point[] DocumentBoundary;
	}

	final class Result {
		public byte[] ImageBuffer;
		public int ImageWidth;
		public int ImageHeight;
		public Point[] DocumentBoundary;
		public float DocumentWidth;
		public float DocumentHeight;
	}
}
