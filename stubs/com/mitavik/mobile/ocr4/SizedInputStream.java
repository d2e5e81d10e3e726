// Stand-in for the OCR SDK's stream type, which can't be had here: only what IdCaptureSession calls.
package com.mitavik.mobile.ocr4;

import java.io.InputStream;

/** A stream that knows how many bytes it holds. */
public abstract class SizedInputStream extends InputStream {
	public abstract long getSize();
}
