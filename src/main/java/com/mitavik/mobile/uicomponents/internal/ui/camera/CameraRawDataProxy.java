package com.mitavik.mobile.uicomponents.internal.ui.camera;

public interface CameraRawDataProxy {

    /**
     * The callback receives frames that were written into buffers supplied through
     * addCallbackBuffer.
     */
    interface RawDataCallback {
        void onRawData(byte[] rawData);
    }

    /**
     * Setting a new callback replaces the previous one as the single receiver.
     */
    void setRawDataCallback(final RawDataCallback callback);

    /**
     * Adds a pre-allocated buffer to the preview callback buffer queue.
     * Applications can add one or more buffers to the queue. When a preview
     * frame arrives and there is still at least one available buffer, the
     * buffer will be used and removed from the queue. Then preview callback is
     * invoked with the buffer. If a frame arrives and there is no buffer left,
     * the frame is discarded. Applications should add buffers back when they
     * finish processing the data in them.
     * <p/>
     */
    void addCallbackBuffer(final byte[] data);

}
