// Stand-in for the ID capture SDK's result type, which can't be had here: IdCaptureSession only returns it.
package com.mitavik.mobile.rtr.idcapture;

/** The data captured from one frame. */
public final class DataCaptureResults {
}
