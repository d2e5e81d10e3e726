// Stand-in for the document-capture SDK's image operations (see Engine): only what this library calls.
package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.Closeable;

public interface IImagingCoreAPI extends Closeable {

	/** An NV21 frame, to be turned upright by orientation (0, 90, 180 or 270). */
	Image loadImage(byte[] nv21, int width, int height, int orientation);

	Image loadImage(Bitmap bitmap);

	DetectDocumentBoundaryOperation createDetectDocumentBoundaryOperation();

	CropOperation createCropOperation();

	@Override
	void close();

	interface Image extends Closeable {
		/** The image, upright. */
		Bitmap toBitmap();

		@Override
		void close();
	}

	abstract class DetectDocumentBoundaryOperation {
		public float DocumentWidth = Float.MAX_VALUE;
		public float DocumentHeight = Float.MAX_VALUE;
		/** Out: bottom-left, top-left, top-right, bottom-right, or null when no document is found. */
		public Point[] DocumentBoundary;

		public abstract void apply(Image image);
	}

	abstract class CropOperation {
		public Point[] DocumentBoundary;
		/** The width:height of the result when both are given; else the document's own edges size it. */
		public float DocumentWidth = Float.MAX_VALUE;
		public float DocumentHeight = Float.MAX_VALUE;

		/** Changes the image in place. */
		public abstract void apply(Image image);
	}
}
