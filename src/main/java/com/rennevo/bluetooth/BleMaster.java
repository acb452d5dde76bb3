/*
 * Reaches a camera over a Bluetooth link to the first bonded device, then reads and writes two
 * integer settings, camera mode and USB mode, as Gson-encoded requests. connect starts the link on
 * a new thread and reports failure to the registered callback through a main-looper handler. The
 * get and set methods all go through request, which needs a live clientThread and returns -1 when
 * there is none or no usable answer. disconnect closes the socket and drops clientThread; after
 * that isConnected is false and every request returns -1.
 */
package com.rennevo.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Talks to the bonded camera over ClientThread. Requests are JSON objects
 * {"requestID", "action": "get" or "set", "key", "value"}; the camera answers with the same
 * requestID and the key's value. Connect callbacks run on the main thread.
 */
public class BleMaster implements IBleMaster {
    private static final String TAG = "BleMaster";
    static final int MSG_CONNECTED = 658;
    private static final int MSG_CONNECT_FAILED = 659;
    private static final String KEY_CAMERA_MODE = "cameraMode";
    private static final String KEY_USB_MODE = "usbMode";

    public interface BleConnectCallback {
        void onConnect();
        void onConnectFailed();
    }

    private static class BtValueMessage extends BtBaseMessage {
        String action;
        String key;
        Integer value;

        BtValueMessage(int requestID, String action, String key, Integer value) {
            super(requestID);
            this.action = action;
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Static, so request IDs start at 1 and keep counting up across every BleMaster instance.
     */
    private static final AtomicInteger nextRequestID = new AtomicInteger(1);

    private final Gson gson = new Gson();
    private BleConnectCallback connectCallback;
    private ClientThread clientThread;

    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A message that arrives while no callback is set is dropped, not kept for later.
            if (connectCallback == null) {
                return;
            }
            if (msg.what == MSG_CONNECTED) {
                connectCallback.onConnect();
            } else if (msg.what == MSG_CONNECT_FAILED) {
                connectCallback.onConnectFailed();
            }
        }
    };

    public BleMaster(Activity activity) {
    }

    public void setConnectCallback(BleConnectCallback callback) {
        connectCallback = callback;
    }

    /**
     * Connects to the first bonded device; with none, or when the link fails, onConnectFailed.
     */
    @Override
    public void connect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter gives null on a device without Bluetooth, which is handled as having
        // no bonded device.
        Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
        if (bonded == null || bonded.isEmpty()) {
            uiHandler.sendEmptyMessage(MSG_CONNECT_FAILED);
            return;
        }

        final ClientThread thread = new ClientThread(adapter, bonded.iterator().next(), uiHandler);
        clientThread = thread;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // run executes here, on the new thread; once it returns with the link not up, the
                // failure is reported.
                thread.run();
                if (!thread.isConnected()) {
                    uiHandler.sendEmptyMessage(MSG_CONNECT_FAILED);
                }
            }
        }).start();
    }

    @Override
    public void disconnect() {
        if (clientThread == null) {
            return;
        }
        try {
            if (clientThread.socket != null) {
                clientThread.socket.close();
            }
        } catch (IOException e) {
            Log.v(TAG, "Catch exception when close socket", e);
        }
        clientThread = null;
    }

    @Override
    public boolean isConnected() {
        return clientThread != null && clientThread.isConnected();
    }

    @Override
    public int getCameraMode() {
        return request("get", KEY_CAMERA_MODE, null);
    }

    @Override
    public void setCameraMode(int cameraMode) {
        request("set", KEY_CAMERA_MODE, cameraMode);
    }

    @Override
    public int getUsbMode() {
        return request("get", KEY_USB_MODE, null);
    }

    @Override
    public void setUsbMode(int usbMode) {
        request("set", KEY_USB_MODE, usbMode);
    }

    /**
     * Returns the value the camera answered, or -1 without a link or an answer.
     */
    private int request(String action, String key, Integer value) {
        // Reading the field once keeps this call on one thread object even if disconnect clears
        // the field in the meantime.
        ClientThread thread = clientThread;
        if (thread == null) {
            return -1;
        }
        // Gson leaves out null fields, so a get of cameraMode with ID 5 carries requestID, action
        // and key but no value field.
        String json = gson.toJson(new BtValueMessage(nextRequestID.getAndIncrement(), action, key, value));
        String response = thread.sendAndWait(json);
        if (response == null) {
            return -1;
        }
        BtValueMessage reply = gson.fromJson(response, BtValueMessage.class);
        // A reply without a value gives -1, so a camera value of -1 cannot be told apart from a
        // missing answer.
        return reply.value == null ? -1 : reply.value;
    }
}
