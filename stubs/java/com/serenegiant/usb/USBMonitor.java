/*
 * Stand-in for the UVC camera library's USBMonitor: watches USB attach/detach broadcasts through
 * Android's UsbManager, filters devices with DeviceFilters, asks for permission and opens the
 * device, reporting each step to an OnDeviceConnectListener.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USBMonitor {
    private static final String TAG = "USBMonitor";

    /** Receives device events; all calls arrive on the thread that delivers broadcasts. */
    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);
        void onDettach(UsbDevice device);
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
        void onCancel(UsbDevice device);
    }

    /** An opened device: the device and its connection. */
    public static final class UsbControlBlock {
        private final UsbDevice mDevice;
        private final UsbDeviceConnection mConnection;

        public UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            mDevice = device;
            mConnection = connection;
        }

        public UsbDevice getDevice() { return mDevice; }
        public void close() { if (mConnection != null) mConnection.close(); }
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final String mPermissionAction;
    private final List<DeviceFilter> mFilters = new ArrayList<>();
    private final Map<String, UsbControlBlock> mOpened = new HashMap<>();
    private boolean mRegistered;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mListener = listener;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mPermissionAction = context.getPackageName() + ".USB_PERMISSION";
    }

    /** Replaces the filters; an empty list accepts every device. */
    public synchronized void setDeviceFilter(List<DeviceFilter> filters) {
        mFilters.clear();
        if (filters != null) mFilters.addAll(filters);
    }

    /**
     * Starts listening for attach, detach and permission results. Devices already attached sent
     * their broadcast before anyone listened, so each one that passes the filters is reported as
     * attached on the main thread, where broadcasts arrive.
     */
    public synchronized void register() {
        if (mRegistered) return;
        IntentFilter filter = new IntentFilter(mPermissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        mRegistered = true;
        // Already attached devices are reported a single time here, on the main thread, whereas
        // the library keeps rechecking the device list on a repeating timer from its own worker
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (UsbDevice device : getDeviceList()) {
                    mReceiver.onReceive(mContext, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                            .putExtra(UsbManager.EXTRA_DEVICE, device));
                }
            }
        });
    }

    /** Attached devices that match a filter. */
    public List<UsbDevice> getDeviceList() {
        List<UsbDevice> result = new ArrayList<>();
        if (mUsbManager == null) return result;
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (accepts(device)) result.add(device);
        }
        return result;
    }

    private synchronized boolean accepts(UsbDevice device) {
        if (device == null) return false;
        if (mFilters.isEmpty()) return true;
        for (DeviceFilter f : mFilters) {
            if (f.matches(device)) return true;
        }
        return false;
    }

    /** Opens the device when permitted, otherwise asks the user; the result arrives as a broadcast. */
    public void requestPermission(UsbDevice device) {
        if (device == null || mUsbManager == null) return;
        if (mUsbManager.hasPermission(device)) {
            openDevice(device);
            return;
        }
        try {
            Intent intent = new Intent(mPermissionAction).setPackage(mContext.getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent,
                    Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            mUsbManager.requestPermission(device, pi);
        } catch (RuntimeException e) {
            Log.w(TAG, "requestPermission failed", e);
            mListener.onCancel(device);
        }
    }

    private void openDevice(UsbDevice device) {
        UsbDeviceConnection connection = mUsbManager.openDevice(device);
        if (connection == null) {
            Log.w(TAG, "cannot open " + device.getDeviceName());
            mListener.onCancel(device);
            return;
        }
        UsbControlBlock ctrlBlock = new UsbControlBlock(device, connection);
        UsbControlBlock old;
        synchronized (this) {
            // Each connect opens a new connection, closes any earlier block for the same device
            // name, and reports createNew as true. The library instead reuses the block it already
            // holds for the device and then passes createNew as false. This stub also calls
            // onConnect on the caller's thread rather than posting it to a worker thread.
            old = mOpened.put(device.getDeviceName(), ctrlBlock);
        }
        if (old != null) old.close();
        mListener.onConnect(device, ctrlBlock, true);
    }

    @SuppressWarnings("deprecation")
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            if (mPermissionAction.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    openDevice(device);
                } else {
                    mListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (accepts(device)) mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock ctrlBlock;
                synchronized (USBMonitor.this) {
                    ctrlBlock = mOpened.remove(device.getDeviceName());
                }
                if (ctrlBlock != null) {
                    mListener.onDisconnect(device, ctrlBlock);
                    ctrlBlock.close();
                }
                if (accepts(device)) mListener.onDettach(device);
            }
        }
    };
}
