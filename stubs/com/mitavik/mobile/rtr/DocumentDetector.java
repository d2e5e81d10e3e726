// Part of the document-capture SDK's stand-in (see Engine).
package com.mitavik.mobile.rtr;

import android.graphics.Point;

/**
 * Finds a light sheet on a darker background: an Otsu threshold over the luminance, the largest light
 * region, and its extreme points as the corners.
 */
final class DocumentDetector {
	/** The search runs on a grid of at most this many cells along the longer side. */
	private static final int GRID_SIZE = 480;
	/** Below this luminance gap between sheet and background there is no sheet to tell apart. */
	private static final int MIN_CONTRAST = 40;
	private static final float MIN_AREA_RATIO = 0.02f;
	private static final float MAX_AREA_RATIO = 0.95f;

	private DocumentDetector() {
	}

	/**
	 * @param luminance row by row, width * height values (at least), read as unsigned bytes
	 * @return bottom-left, top-left, top-right, bottom-right, or null when there is no sheet
	 */
	static Point[] detect(byte[] luminance, int width, int height) {
		int step = Math.max(1, (Math.max(width, height) + GRID_SIZE - 1) / GRID_SIZE);
		int columns = (width + step - 1) / step;
		int rows = (height + step - 1) / step;
		int[] grid = new int[columns * rows];
		int[] histogram = new int[256];
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				int value = luminance[row * step * width + column * step] & 0xFF;
				grid[row * columns + column] = value;
				histogram[value]++;
			}
		}

		// Otsu: the threshold that best separates the two classes.
		int total = grid.length;
		long sum = 0;
		for (int i = 0; i < 256; i++) {
			sum += (long) i * histogram[i];
		}
		long darkSum = 0;
		int darkCount = 0;
		double bestVariance = -1;
		int threshold = 0;
		double darkMean = 0;
		double lightMean = 0;
		for (int i = 0; i < 255; i++) {
			darkCount += histogram[i];
			darkSum += (long) i * histogram[i];
			int lightCount = total - darkCount;
			if (darkCount == 0 || lightCount == 0) {
				continue;
			}
			double meanDark = (double) darkSum / darkCount;
			double meanLight = (double) (sum - darkSum) / lightCount;
			double variance = (double) darkCount * lightCount * (meanLight - meanDark) * (meanLight - meanDark);
			if (variance > bestVariance) {
				bestVariance = variance;
				threshold = i;
				darkMean = meanDark;
				lightMean = meanLight;
			}
		}
		if (bestVariance < 0 || lightMean - darkMean < MIN_CONTRAST) {
			return null;
		}

		// The largest 4-connected light region is the sheet.
		int[] label = new int[total];
		int[] queue = new int[total];
		int bestLabel = 0;
		int bestSize = 0;
		int nextLabel = 0;
		for (int start = 0; start < total; start++) {
			if (grid[start] <= threshold || label[start] != 0) {
				continue;
			}
			nextLabel++;
			int head = 0;
			int tail = 0;
			queue[tail++] = start;
			label[start] = nextLabel;
			while (head < tail) {
				int cell = queue[head++];
				int row = cell / columns;
				int column = cell % columns;
				int[] neighbours = {
						column > 0 ? cell - 1 : -1, column < columns - 1 ? cell + 1 : -1,
						row > 0 ? cell - columns : -1, row < rows - 1 ? cell + columns : -1};
				for (int neighbour : neighbours) {
					if (neighbour >= 0 && label[neighbour] == 0 && grid[neighbour] > threshold) {
						label[neighbour] = nextLabel;
						queue[tail++] = neighbour;
					}
				}
			}
			if (tail > bestSize) {
				bestSize = tail;
				bestLabel = nextLabel;
			}
		}
		float areaRatio = (float) bestSize / total;
		if (areaRatio < MIN_AREA_RATIO || areaRatio > MAX_AREA_RATIO) {
			return null;
		}

		// Corners: the region's extreme points along the two diagonals.
		Point topLeft = null, topRight = null, bottomLeft = null, bottomRight = null;
		for (int cell = 0; cell < total; cell++) {
			if (label[cell] != bestLabel) {
				continue;
			}
			Point point = new Point(Math.min(cell % columns * step, width - 1), Math.min(cell / columns * step, height - 1));
			if (topLeft == null || point.x + point.y < topLeft.x + topLeft.y) topLeft = point;
			if (bottomRight == null || point.x + point.y > bottomRight.x + bottomRight.y) bottomRight = point;
			if (topRight == null || point.x - point.y > topRight.x - topRight.y) topRight = point;
			if (bottomLeft == null || point.x - point.y < bottomLeft.x - bottomLeft.y) bottomLeft = point;
		}
		return new Point[]{bottomLeft, topLeft, topRight, bottomRight};
	}
}
