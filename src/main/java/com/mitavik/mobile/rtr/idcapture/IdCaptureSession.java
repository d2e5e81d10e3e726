/*
 * Wraps a native ID-recognition engine and its sessions. getEngine reads a pattern bundle through
 * the OCR engine's data files and builds an IdCaptureEngine from it. A session gets its native
 * handle from that engine, then sends it YUV preview frames together with the frame size, the
 * orientation and an optional area of interest checked against that size. Engine and session each
 * hold native memory that is released through free.
 */
package com.mitavik.mobile.rtr.idcapture;

import android.content.Context;
import android.graphics.Rect;

import com.mitavik.mobile.ocr4.Engine;
import com.mitavik.mobile.ocr4.SizedInputStream;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/** The class representing ID recognition session. */
final class IdCaptureSession extends NativeObject
{
	private int width;
	private int height;
	private int orientation;
	/**
	 * Volatile so that a rectangle set on one thread is seen by the next frame processed on
	 * another; null means no area is set.
	 */
	private volatile Rect areaOfInterest;

	/** Constructs a session object. The caller must use {@link IdCaptureSession#free()} method to deallocate memory when the object is not used anymore. */
	public IdCaptureSession(String scenario, IdCaptureEngine engine, int width, int height, int orientation) throws IOException {
		// The engine creates the native session for the scenario, and the returned handle becomes
		// this object's pointer.
		super(engine.createSession(scenario));
		this.width = width;
		this.height = height;
		this.orientation = orientation;
		this.areaOfInterest = null;
	}

	/**
	 * Returns instant data capture result.
	 */
	public DataCaptureResults processYUVFrame(ByteBuffer data)
	{
		// The native call needs a direct, writable buffer, so heap and read-only buffers are
		// rejected first.
		if(data == null || !data.isDirect() || data.isReadOnly())
			throw new IllegalArgumentException("Internal program error");

		return nativeProcessYUVFrame(data, width, height, orientation, areaOfInterest);
	}

	public void setAreaOfInterest(Rect rect)
	{
		copyAreaOfInterest(rect);
	}

	protected void copyAreaOfInterest(Rect rect)
	{
		if(rect != null)
		{
			int validWidth = width;
			int validHeight = height;
			// At 90 or 270 degrees the image is rotated, so the bounds swap: a 1280x720 frame at
			// orientation 90 accepts areas up to 720 wide and 1280 tall.
			if(orientation % 180 == 90) // reverse size
			{
				int swap = validHeight;
				validHeight = validWidth;
				validWidth = swap;
			}

			// The area must be non-empty and lie inside the bounds; right may equal the width and
			// bottom may equal the height.
			if(rect.left < 0 || rect.left >= rect.right || rect.right > validWidth ||
			rect.top < 0 || rect.top >= rect.bottom || rect.bottom > validHeight)
				throw new IllegalArgumentException("Illegal area of interest");

			// Stores a copy, so later changes to the caller's Rect do not alter the area in use.
			areaOfInterest = new Rect(rect);
		}
		else
			areaOfInterest = null;
	}

	private native DataCaptureResults nativeProcessYUVFrame(ByteBuffer yuvImage, int width, int height, int orientation, Rect areaOfInterest);

	private static class BundleAssetManager
	{
		BundleAssetManager(Context context)
		{
			this.context = context;
		}

		byte[] loadBundle(String bundleType, Engine ocrEngine) throws IOException
		{
			byte[] patternsBundle;
			String patternFile = nativeGetPatternName(bundleType);
			patternsBundle = tryOpenDataFile(ocrEngine, "patterns" + File.separator + patternFile);
			// If the profile's own pattern file can't be read, the first error is kept and a
			// general pattern file is tried; the first error is thrown only if that read also
			// fails.
			if(patternsBundle == null)
			{
				IOException savedException = exception;
				exception = null;
				patternsBundle = tryOpenDataFile(ocrEngine, "patterns" + File.separator + "All_EDC.rom");
				if(patternsBundle == null)
					throw savedException;
			}
			return patternsBundle;
		}

		private byte[] tryOpenDataFile(Engine ocrEngine, String filePath)
		{
			try(SizedInputStream stream = ocrEngine.openDataFile(filePath))
			{
				// The array is sized from the stream's reported size and filled in 10 KB chunks
				// until read returns a negative count.
				byte[] buffer = new byte[(int)stream.getSize()];

				byte[] tempBuffer = new byte[10240];
				int readBytes;
				int offset = 0;
				while((readBytes = stream.read(tempBuffer)) >= 0)
				{
					System.arraycopy(tempBuffer, 0, buffer, offset, readBytes);
					offset += readBytes;
				}

				return buffer;
			}
			catch(IOException e)
			{
				// The error is stored rather than thrown, so loadBundle can try the fallback file
				// and still report the first cause.
				exception = new IOException("Error reading file: " + filePath, e);
				return null;
			}
		}

		private IOException exception;
		private Context context;
	}

	/** The class representing OCR engine instance. */
	static final class IdCaptureEngine extends NativeObject
	{
		private IdCaptureEngine(byte[] rtrResourcePackage, Engine ocrEngine)
		{
			super(nativeCreateEngine(rtrResourcePackage));
			this.ocrEngine = ocrEngine;
		}

		private long createSession(String profileName)
		{
			return nativeCreateSession(getPointer(), profileName, ocrEngine);
		}

		private final Engine ocrEngine;
	}

	static IdCaptureEngine getEngine(Context context, Engine ocrEngine, String profileName) throws IOException
	{
		BundleAssetManager resMgr = new BundleAssetManager(context);
		return new IdCaptureEngine(resMgr.loadBundle(profileName, ocrEngine), ocrEngine);
	}

	private static native String nativeGetPatternName(String bundleType);

	private static native long nativeCreateEngine(byte[] rtrResourcePackage);

	private static native long nativeCreateSession(long enginePointer, String profileName, Object ocrEngineContext);
}
