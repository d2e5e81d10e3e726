// Stand-in for the OCR SDK's engine, which can't be had here: only what IdCaptureSession calls.
package com.mitavik.mobile.ocr4;

import java.io.IOException;

/** The OCR engine, whose data files hold the ID capture patterns. */
public interface Engine {
	SizedInputStream openDataFile(String filePath) throws IOException;
}
