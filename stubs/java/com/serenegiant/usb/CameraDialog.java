/*
 * Stand-in for the UVC camera library's CameraDialog: only the parent interface an activity
 * implements to hand out its USB monitor and receive the dialog's result.
 */
package com.serenegiant.usb;

public final class CameraDialog {
    private CameraDialog() {}

    /** Implemented by the activity that owns the USB monitor. */
    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();
        void onDialogResult(boolean canceled);
    }
}
