/*
 * Stand-in for the UVC camera library's UVCCameraHandler. It SIMULATES the camera: controls are
 * values held by id (starting with realistic readings), the preview holds the Surface and draws
 * a plain frame when it can, recording writes a real file of simulated frames under
 * DCIM/USBCamera, and the RTMP push publishes simulated video to the URL's server.
 * Upgrade: reading CTRL_UPGRADE sets CTRL_UPGRADE_STATUS to 1 and posts, on the main looper, a
 * simulated reboot: the camera closes (onClose), the status goes back to 0 and it reopens on the
 * same connection (onOpen). The USB detach/attach a real reboot also causes is up to the host.
 */
package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.serenegiant.glutils.GLDrawer2D;
import com.serenegiant.usb.USBMonitor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UVCCameraHandler extends AbstractUVCCameraHandler {
    private static final String TAG = "UVCCameraHandler";

    /** Control ids: mode (1 3D-head, 2 3D-TV, 3 2D, 4 VR180), battery %, SD card usage %. */
    public static final int CTRL_MODE = -2146959360, CTRL_BATTERY = -2147221504, CTRL_SDCARD_USAGE = -2113929216;
    /** HDR (0 off, 1 on; the app writes 1 off / 2 on, stored as value - 1), ISO (0 auto). */
    public static final int CTRL_HDR = -2147352576, CTRL_ISO = -2130706432;
    /** Upgrade status (0 ready); reading CTRL_UPGRADE starts the upgrade. */
    public static final int CTRL_UPGRADE_STATUS = -2080374784, CTRL_UPGRADE = -2013265920;

    private static final int FRAME_BYTES = 4096;
    private static final long FRAME_MS = 33;
    private static volatile String sLastRecordPath;

    private final Map<Integer, Long> mDevice = new HashMap<>();
    private volatile String mVersion = "1.0.0";
    private volatile USBMonitor.UsbControlBlock mCtrlBlock;
    private volatile Surface mSurface;
    private volatile boolean mPreviewing, mPreview4K, mRecording;
    private Thread mRecorder;
    private RtmpPublisher mPublisher;

    protected UVCCameraHandler() {
        mDevice.put(CTRL_MODE, 4L);
        mDevice.put(CTRL_BATTERY, 100L);
        mDevice.put(CTRL_SDCARD_USAGE, 25L);
    }

    /** The simulation needs nothing from the activity. */
    public static UVCCameraHandler createHandler(Activity activity) {
        return new UVCCameraHandler();
    }

    /** Sets what the simulated device holds for a control, open or not (tests, simulated upgrade). */
    public void setDeviceValue(int id, long value) {
        synchronized (mDevice) { mDevice.put(id, value); }
    }

    /** Sets the firmware version the simulated device reports. */
    public void setCameraVersion(String version) { mVersion = version; }

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null) return;
        mCtrlBlock = ctrlBlock;
        for (CameraCallback cb : mCallbacks) cb.onOpen();
    }

    /** Stops recording, push and preview, then closes (onClose). */
    public void close() {
        if (mCtrlBlock == null) return;
        stopRecording();
        stopRtmpPush();
        if (mPreviewing) {
            mPreviewing = false;
            mSurface = null;
            for (CameraCallback cb : mCallbacks) cb.onStopPreview();
        }
        mCtrlBlock = null;
        for (CameraCallback cb : mCallbacks) cb.onClose();
    }

    public boolean isOpened() { return mCtrlBlock != null; }

    /** True when the given device is the open one. */
    public boolean isEqual(UsbDevice device) {
        USBMonitor.UsbControlBlock cb = mCtrlBlock;
        return cb != null && device != null && device.equals(cb.getDevice());
    }

    /** A control's value; 0 while no camera is open. */
    public long getValue(int id) {
        if (!isOpened()) return 0;
        if (id == CTRL_UPGRADE) {
            startUpgrade();
            return 0;
        }
        synchronized (mDevice) {
            Long v = mDevice.get(id);
            return v == null ? 0 : v;
        }
    }

    /**
     * Writes a control; ignored while no camera is open. HDR is written 1 (off) or 2 (on) and
     * read back 0 or 1.
     */
    public void setValue(int id, long value) {
        if (isOpened()) setDeviceValue(id, id == CTRL_HDR ? value - 1 : value);
    }

    /** The firmware version, or null while no camera is open. */
    public String getCameraVersion() { return isOpened() ? mVersion : null; }

    private void startUpgrade() {
        final USBMonitor.UsbControlBlock ctrlBlock = mCtrlBlock;
        setDeviceValue(CTRL_UPGRADE_STATUS, 1);
        new Handler(Looper.getMainLooper()).post(() -> {
            close();
            setDeviceValue(CTRL_UPGRADE_STATUS, 0);
            if (mCtrlBlock == null) open(ctrlBlock);
        });
    }

    public void startPreview(Surface surface, boolean is4K) {
        if (!isOpened()) return;
        mSurface = surface;
        mPreview4K = is4K;
        mPreviewing = true;
        drawFrame();
        for (CameraCallback cb : mCallbacks) cb.onStartPreview();
    }

    public void resetSurface(Surface surface) {
        mSurface = surface;
        if (mPreviewing) drawFrame();
    }

    public boolean isPreviewing() { return mPreviewing; }

    /** The surface the preview draws on, and whether it was started at 4K (for tests). */
    public Surface getPreviewSurface() { return mSurface; }
    public boolean isPreview4K() { return mPreview4K; }

    /** Draws one grey frame with the overlay; skipped where the surface cannot be drawn on. */
    private void drawFrame() {
        Surface surface = mSurface;
        if (surface == null || !surface.isValid()) return;
        try {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.DKGRAY);
            Bitmap overlay = GLDrawer2D.getBitmap();
            if (overlay != null) canvas.drawBitmap(overlay, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            surface.unlockCanvasAndPost(canvas);
        } catch (RuntimeException | LinkageError e) {
            Log.d(TAG, "cannot draw preview frame: " + e);
        }
    }

    /** Starts writing DCIM/USBCamera/yyyy-MM-dd-HH-mm-ss.mp4 until stopRecording. */
    public synchronized void startRecording() {
        if (!isOpened() || mRecording) return;
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "USBCamera");
        File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ".mp4");
        final OutputStream out;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            out = new BufferedOutputStream(new FileOutputStream(file));
            // ftyp box, then an mdat box whose size 0 means "to the end of the file"
            out.write("\0\0\0\24ftypisom\0\0\2\0isom\0\0\0\0mdat".getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            error("startRecording", e);
            return;
        }
        sLastRecordPath = file.getAbsolutePath();
        mRecording = true;
        mRecorder = new Thread(() -> {
            try (OutputStream o = out) {
                for (int n = 0; mRecording; n++) {
                    o.write(frame(n, FRAME_BYTES));
                    Thread.sleep(FRAME_MS);
                }
            } catch (IOException e) {
                error("recording", e);
            } catch (InterruptedException ignored) {
                // stopped
            }
        }, "uvc-record");
        mRecorder.start();
        for (CameraCallback cb : mCallbacks) cb.onStartRecording();
    }

    /** Stops recording and waits for the file to be closed. */
    public void stopRecording() {
        Thread t;
        synchronized (this) {
            if (!mRecording) return;
            mRecording = false;
            t = mRecorder;
        }
        try {
            t.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (CameraCallback cb : mCallbacks) cb.onStopRecording();
    }

    public boolean isRecording() { return mRecording; }

    /** Absolute path of the last recording started, or null. */
    public static String getLastRecordPath() { return sLastRecordPath; }

    /** Publishes simulated video to rtmp://host[:port]/app/stream; failures go to onError. */
    public synchronized void startRtmpPush(String url, String resolutionName, int bitrate) {
        stopRtmpPush();
        if (!isOpened()) {
            error("startRtmpPush", new IllegalStateException("camera not open"));
            return;
        }
        mPublisher = new RtmpPublisher(url, resolutionName, bitrate, this);
        mPublisher.start();
    }

    public synchronized void stopRtmpPush() {
        if (mPublisher != null) mPublisher.stop();
        mPublisher = null;
    }

    /** Logs and reports a failure through onError. */
    void error(String what, Exception e) {
        Log.e(TAG, what + " failed", e);
        for (CameraCallback cb : mCallbacks) cb.onError(e);
    }

    /** A simulated frame: its number, then a pattern. */
    static byte[] frame(int n, int size) {
        byte[] f = new byte[size];
        for (int i = 0; i < size; i++) f[i] = (byte) (i + n);
        f[0] = (byte) (n >> 24); f[1] = (byte) (n >> 16); f[2] = (byte) (n >> 8); f[3] = (byte) n;
        return f;
    }
}
