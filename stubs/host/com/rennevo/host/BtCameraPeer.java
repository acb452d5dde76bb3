// Stand-in for the camera's Bluetooth side: a bonded camera whose RFCOMM link answers the app's
// get/set requests from the values it holds. It runs under Robolectric, on the host's Bluetooth.
package com.rennevo.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bonds a camera with the host's BluetoothAdapter and answers on the serial-port RFCOMM socket the
 * app opens. Requests arrive as a 4-byte big-endian length, the JSON
 * {"requestID", "action": "get"|"set", "key", "value"} and a trailing zero; a set stores the
 * value. Each reply is one write: a 4-byte length, then {"requestID", "value"} with the value now
 * held. A key the camera does not hold gets no reply. Needs BLUETOOTH_CONNECT granted (SDK 31+).
 */
public final class BtCameraPeer implements Runnable {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Map<String, Integer> values = new ConcurrentHashMap<>();
    private final BluetoothSocket socket;
    private final Thread thread = new Thread(this, "bt-camera-peer");

    /** Bonds a camera at the address and starts answering. */
    public BtCameraPeer(String address) throws IOException {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        // The host hands every RFCOMM client the same socket; its remote end is this camera.
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        ReflectionHelpers.setField(socket, "mDevice", device);
        thread.setDaemon(true);
        thread.start();
    }

    /** Sets the value the camera holds for a key ("cameraMode", "usbMode"). */
    public void put(String key, int value) {
        values.put(key, value);
    }

    /** The value held for a key, or null. */
    public Integer get(String key) {
        return values.get(key);
    }

    /** Powers the camera off: the link closes and the app's reads end. */
    public void close() {
        thread.interrupt();
        try {
            socket.close();
            shadowOf(socket).getInputStreamFeeder().close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
            OutputStream out = shadowOf(socket).getInputStreamFeeder();
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                String json = new String(frame, 0, frame.length - 1, StandardCharsets.UTF_8);
                JsonObject request = JsonParser.parseString(json).getAsJsonObject();
                String key = request.get("key").getAsString();
                if (!values.containsKey(key)) {
                    continue;
                }
                if ("set".equals(request.get("action").getAsString())) {
                    values.put(key, request.get("value").getAsInt());
                }
                JsonObject reply = new JsonObject();
                reply.add("requestID", request.get("requestID"));
                reply.addProperty("value", values.get(key));
                byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
                out.write(ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array());
                out.flush();
            }
        } catch (IOException e) {
            // link closed or camera powered off
        }
    }
}
