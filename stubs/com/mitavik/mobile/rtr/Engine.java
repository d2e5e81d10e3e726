// Stand-in for the document-capture SDK's engine, which can't be had here: a small working replacement,
// written from what this library calls, that finds a light document on a darker background and crops it.
package com.mitavik.mobile.rtr;

/** Creates the SDK's services. */
public final class Engine {

	public IImageCaptureService createImageCaptureService(IImageCaptureService.Callback callback) {
		return new ImageCaptureService(callback);
	}

	public IImagingCoreAPI createImagingCoreAPI() {
		return new ImagingCoreAPI();
	}
}
