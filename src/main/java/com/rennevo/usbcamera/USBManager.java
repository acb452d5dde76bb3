/*
 * Process-wide singleton that owns the USB monitor and the single UVC camera handler, and passes
 * camera events on to the registered listeners. init must run with an Activity before getHandler
 * or getUSBMonitor return non-null, and later calls are ignored. When a device is attached,
 * permission is requested for the first listed device. The granted connection opens the handler if
 * it is not already open, and opening fires onOpened on the listeners. On detach, listeners are
 * notified before the handler for that device is closed.
 */
package com.rennevo.usbcamera;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.widget.Toast;

import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.AbstractUVCCameraHandler;
import com.serenegiant.usbcameracommon.UVCCameraHandler;

import java.util.ArrayList;
import java.util.List;

public class USBManager {
    private static final String TAG = "USBManager";
    private static final boolean DEBUG = true;

    public interface USBActionListener {
        void onConnect();
        void onDisconnect();
        void onOpened();
    }

    /**
     * Created eagerly, so getInstance never returns null, though its fields stay null until init.
     */
    private static USBManager mInstance = new USBManager();

    /**
     * Kept from the first init and used for the toasts and resources in the device callbacks.
     */
    private Activity mActivity;
    private UVCCameraHandler mHandler;
    private USBMonitor mUSBMonitor;
    private AbstractUVCCameraHandler.CameraCallback cameraCallback;

    /**
     * Plain list kept in registration order; adding the same listener twice makes it fire twice,
     * and remove drops one occurrence.
     */
    private List<USBActionListener> actionListeners = new ArrayList<>();

    private boolean bInited = false;

    private USBManager() {}

    public static USBManager getInstance() {
        return mInstance;
    }

    public void init(Activity activity) {
        if (bInited) {
            return;
        }

        mActivity = activity;

        mUSBMonitor = new USBMonitor(mActivity, mOnDeviceConnectListener);
        // Only devices that match the filters in the device_filter XML are reported by the
        // monitor.
        List<DeviceFilter> filters = DeviceFilter.getDeviceFilters(mActivity, R.xml.device_filter);
        mUSBMonitor.setDeviceFilter(filters);

        mHandler = UVCCameraHandler.createHandler(mActivity);
        // Of the handler callbacks, only onOpen is forwarded to the listeners.
        mHandler.addCallback(new AbstractUVCCameraHandler.CameraCallback() {
            @Override
            public void onOpen() {
                for (USBActionListener l : actionListeners) {
                    l.onOpened();
                }
            }

            @Override
            public void onClose() {

            }

            @Override
            public void onStartPreview() {

            }

            @Override
            public void onStopPreview() {

            }

            @Override
            public void onStartRecording() {

            }

            @Override
            public void onStopRecording() {

            }

            @Override
            public void onError(Exception e) {

            }
        });

        // Registers only after the filter and handler are set, so device callbacks always find a
        // handler; bInited is set last.
        mUSBMonitor.register();
        bInited = true;
    }

    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    public UVCCameraHandler getHandler() {
        return mHandler;
    }

    public void addConnectListener(USBActionListener l) {
        actionListeners.add(l);
    }

    public void removeConnectListener(USBActionListener l) {
        actionListeners.remove(l);
    }

    public boolean isInited() {
        return bInited;
    }

    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            if (DEBUG) Log.v(TAG, "onAttach:" + device);
            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.tips_usb_connected), Toast.LENGTH_SHORT).show();
            List<UsbDevice> devices = mUSBMonitor.getDeviceList();
            if (devices != null && !devices.isEmpty()) {
                // Permission is requested for the first device in the monitor's list, which is not
                // necessarily the one just attached.
                mUSBMonitor.requestPermission(devices.get(0));
            }
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            if (DEBUG) Log.v(TAG, "onConnect:" + device);
            // An already open handler is kept, so a second device does not replace the first;
            // listeners still get onConnect.
            if (!mHandler.isOpened()) {
                mHandler.open(ctrlBlock);
            }
            for (USBActionListener l : actionListeners) {
                l.onConnect();
            }
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            if (DEBUG) Log.v(TAG, "onDisconnect:" + device);
        }

        @Override
        public void onDettach(final UsbDevice device) {
            if (DEBUG) Log.v(TAG, "onDettach:" + device);
            // Listeners run before the handler closes, so a listener that queries isOpened may
            // still see true.
            for (USBActionListener l : actionListeners) {
                l.onDisconnect();
            }
            // The handler is closed only if it is bound to the detached device.
            if (mHandler != null && mHandler.isEqual(device)) {
                mHandler.close();
            }
            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.tips_usb_disconnected), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(final UsbDevice device) {
            if (DEBUG) Log.v(TAG, "onCancel:");
        }
    };
}
