/*
 * Part of the stand-in for the UVC camera library's RTMP push: a minimal RTMP publisher. It does
 * the plain handshake, sends AMF0 "connect", "createStream", "publish" and "@setDataFrame"
 * (chunk size 128, fmt 0 headers, fmt 3 continuations), then simulated video messages (type 9)
 * every 100 ms until stopped. Server replies are read and dropped.
 */
package com.serenegiant.usbcameracommon;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

final class RtmpPublisher implements Runnable {
    private static final String TAG = "RtmpPublisher";
    private static final int CHUNK_SIZE = 128;
    private static final long FRAME_MS = 100;

    private final String mUrl;
    private final int mHeight;
    private final int mBitrate;
    private final UVCCameraHandler mOwner;
    private volatile boolean mRunning = true;
    private volatile Socket mSocket;
    private Thread mThread;

    RtmpPublisher(String url, String resolutionName, int bitrateMbps, UVCCameraHandler owner) {
        mUrl = url;
        mHeight = "4K".equals(resolutionName) ? 2160 : "720P".equals(resolutionName) ? 720 : 1080;
        mBitrate = Math.max(1, bitrateMbps);
        mOwner = owner;
    }

    void start() {
        mThread = new Thread(this, "rtmp-push");
        mThread.start();
    }

    /** Closes the connection and waits briefly for the worker to end. */
    void stop() {
        mRunning = false;
        closeSocket();
        if (mThread != null) {
            mThread.interrupt();
            try { mThread.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    @Override
    public void run() {
        try {
            URI uri = new URI(mUrl == null ? "" : mUrl.trim());
            String path = uri.getRawPath() == null ? "" : uri.getRawPath().replaceFirst("^/+", "");
            int slash = path.indexOf('/');
            if (!"rtmp".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || slash <= 0 || slash == path.length() - 1) {
                throw new IOException("not an rtmp://host[:port]/app/stream url: " + mUrl);
            }
            String app = path.substring(0, slash);
            String stream = path.substring(slash + 1) + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            int port = uri.getPort() > 0 ? uri.getPort() : 1935;

            Socket socket = new Socket();
            mSocket = socket;
            if (!mRunning) return;
            socket.connect(new InetSocketAddress(uri.getHost(), port), 5000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            handshake(in, out);
            drain(in);

            String tcUrl = "rtmp://" + uri.getRawAuthority() + "/" + app;
            send(out, 3, 20, 0, 0, amf("connect", 1.0, obj("app", app, "type", "nonprivate",
                    "flashVer", "FMLE/3.0", "tcUrl", tcUrl)));
            send(out, 3, 20, 0, 0, amf("createStream", 2.0, null));
            send(out, 4, 20, 1, 0, amf("publish", 3.0, null, stream, "live"));
            send(out, 4, 18, 1, 0, amf("@setDataFrame", "onMetaData", obj("width", mHeight * 16.0 / 9,
                    "height", (double) mHeight, "videodatarate", mBitrate * 1000.0, "framerate", 10.0)));
            Log.i(TAG, "publishing " + stream + " to " + tcUrl);

            int frameBytes = Math.min(mBitrate * 1_000_000 / 8 / 10, 16384);
            long startMs = System.currentTimeMillis();
            for (int n = 0; mRunning; n++) {
                byte[] data = UVCCameraHandler.frame(n, frameBytes);
                data[0] = (byte) (n % 10 == 0 ? 0x17 : 0x27); // key/inter frame, AVC
                data[1] = 1; // NALU
                data[2] = data[3] = data[4] = 0; // composition time
                send(out, 6, 9, 1, System.currentTimeMillis() - startMs, data);
                Thread.sleep(FRAME_MS);
            }
        } catch (Exception e) {
            if (mRunning) mOwner.error("rtmp push to " + mUrl, e);
        } finally {
            closeSocket();
        }
    }

    private void closeSocket() {
        try {
            if (mSocket != null) mSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    /** C0+C1, read S0+S1, C2 echoes S1, read S2. */
    private static void handshake(DataInputStream in, OutputStream out) throws IOException {
        byte[] c1 = new byte[1536];
        new Random().nextBytes(c1);
        for (int i = 0; i < 8; i++) c1[i] = 0; // time 0, zero field
        out.write(3);
        out.write(c1);
        out.flush();
        byte[] s0s1 = new byte[1537];
        in.readFully(s0s1);
        if (s0s1[0] != 3) throw new IOException("unsupported rtmp version " + s0s1[0]);
        out.write(s0s1, 1, 1536);
        out.flush();
        in.readFully(new byte[1536]);
    }

    /** Reads and drops whatever the server sends. */
    private static void drain(final InputStream in) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                while (in.read(buf) >= 0) { /* dropped */ }
            } catch (IOException ignored) {
                // socket closed
            }
        }, "rtmp-drain");
        t.setDaemon(true);
        t.start();
    }

    /** One message in chunks: fmt 0 header, then fmt 3 headers every CHUNK_SIZE bytes. */
    private static void send(OutputStream out, int csid, int type, int streamId, long time, byte[] payload)
            throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(payload.length + 16 + payload.length / CHUNK_SIZE);
        int ts = (int) Math.min(time, 0xFFFFFE);
        int len = payload.length;
        b.write(csid);
        b.write(ts >> 16); b.write(ts >> 8); b.write(ts);
        b.write(len >> 16); b.write(len >> 8); b.write(len);
        b.write(type);
        b.write(streamId); b.write(streamId >> 8); b.write(streamId >> 16); b.write(streamId >> 24);
        for (int off = 0; off < len; off += CHUNK_SIZE) {
            if (off > 0) b.write(0xC0 | csid);
            b.write(payload, off, Math.min(CHUNK_SIZE, len - off));
        }
        out.write(b.toByteArray());
        out.flush();
    }

    private static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    /** AMF0 encoding of strings, numbers, null and objects. */
    private static byte[] amf(Object... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Object v : values) writeAmf(new DataOutputStream(bytes), v);
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static void writeAmf(DataOutputStream d, Object v) throws IOException {
        if (v == null) {
            d.writeByte(5);
        } else if (v instanceof Number) {
            d.writeByte(0);
            d.writeDouble(((Number) v).doubleValue());
        } else if (v instanceof Map) {
            d.writeByte(3);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                writeUtf(d, e.getKey());
                writeAmf(d, e.getValue());
            }
            d.writeShort(0);
            d.writeByte(9);
        } else {
            d.writeByte(2);
            writeUtf(d, v.toString());
        }
    }

    private static void writeUtf(DataOutputStream d, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        d.writeShort(b.length);
        d.write(b);
    }
}
