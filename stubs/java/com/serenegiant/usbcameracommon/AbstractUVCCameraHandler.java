/*
 * Stand-in for the UVC camera library's AbstractUVCCameraHandler: the camera event callback
 * interface and the list of registered callbacks.
 */
package com.serenegiant.usbcameracommon;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractUVCCameraHandler {

    /** Camera events, called on the thread that caused them. */
    public interface CameraCallback {
        void onOpen();
        void onClose();
        void onStartPreview();
        void onStopPreview();
        void onStartRecording();
        void onStopRecording();
        void onError(Exception e);
    }

    protected final List<CameraCallback> mCallbacks = new CopyOnWriteArrayList<>();

    public void addCallback(CameraCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }
}
