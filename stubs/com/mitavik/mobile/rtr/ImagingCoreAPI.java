// Part of the document-capture SDK's stand-in (see Engine).
package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

final class ImagingCoreAPI implements IImagingCoreAPI {

	/** Pixels as they come, and the turn that makes them upright. */
	private static final class ImageImpl implements Image {
		Bitmap bitmap;
		final int orientation;

		ImageImpl(Bitmap bitmap, int orientation) {
			this.bitmap = bitmap;
			this.orientation = orientation;
		}

		@Override
		public Bitmap toBitmap() {
			if (orientation == 0) {
				return bitmap;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}

		@Override
		public void close() {
			bitmap = null;
		}
	}

	@Override
	public Image loadImage(byte[] nv21, int width, int height, int orientation) {
		// Full-range YUV (BT.601, as JPEG uses); NV21 keeps V before U in each chroma pair.
		int[] colors = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int luma = nv21[y * width + x] & 0xFF;
				int chroma = width * height + (y / 2) * width + (x & ~1);
				int v = (nv21[chroma] & 0xFF) - 128;
				int u = (nv21[chroma + 1] & 0xFF) - 128;
				colors[y * width + x] = Color.rgb(
						clamp(luma + 1.402f * v), clamp(luma - 0.344136f * u - 0.714136f * v), clamp(luma + 1.772f * u));
			}
		}
		return new ImageImpl(Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888), orientation);
	}

	private static int clamp(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}

	@Override
	public Image loadImage(Bitmap bitmap) {
		return new ImageImpl(bitmap, 0);
	}

	@Override
	public DetectDocumentBoundaryOperation createDetectDocumentBoundaryOperation() {
		return new DetectDocumentBoundaryOperation() {
			@Override
			public void apply(Image image) {
				Bitmap bitmap = ((ImageImpl) image).bitmap;
				int[] colors = new int[bitmap.getWidth() * bitmap.getHeight()];
				bitmap.getPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
				byte[] luminance = new byte[colors.length];
				for (int i = 0; i < colors.length; i++) {
					luminance[i] = (byte) ((299 * Color.red(colors[i]) + 587 * Color.green(colors[i]) + 114 * Color.blue(colors[i])) / 1000);
				}
				DocumentBoundary = DocumentDetector.detect(luminance, bitmap.getWidth(), bitmap.getHeight());
			}
		};
	}

	@Override
	public CropOperation createCropOperation() {
		return new CropOperation() {
			@Override
			public void apply(Image image) {
				ImageImpl imageImpl = (ImageImpl) image;
				Point bottomLeft = DocumentBoundary[0], topLeft = DocumentBoundary[1];
				Point topRight = DocumentBoundary[2], bottomRight = DocumentBoundary[3];
				int width = (int) Math.max(distance(topLeft, topRight), distance(bottomLeft, bottomRight));
				int height = (int) Math.max(distance(topLeft, bottomLeft), distance(topRight, bottomRight));
				if (DocumentWidth != Float.MAX_VALUE && DocumentHeight != Float.MAX_VALUE) {
					// The document's width and height are upright; the image may still be turned.
					if (imageImpl.orientation % 180 == 0) {
						height = Math.round(width * DocumentHeight / DocumentWidth);
					} else {
						width = Math.round(height * DocumentHeight / DocumentWidth);
					}
				}
				Matrix matrix = new Matrix();
				matrix.setPolyToPoly(new float[]{
						topLeft.x, topLeft.y, topRight.x, topRight.y, bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y
				}, 0, new float[]{0, 0, width, 0, width, height, 0, height}, 0, 4);
				Bitmap cropped = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
				new Canvas(cropped).drawBitmap(imageImpl.bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
				imageImpl.bitmap = cropped;
			}
		};
	}

	private static double distance(Point from, Point to) {
		return Math.hypot(to.x - from.x, to.y - from.y);
	}

	@Override
	public void close() {
	}
}
