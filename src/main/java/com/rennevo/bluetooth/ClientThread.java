/*
 * Opens an RFCOMM client connection to one Bluetooth device and exchanges length-framed text
 * messages over it. The constructor builds the socket. run() connects it, reports MSG_CONNECTED to
 * the UI handler and starts a reader thread that queues each incoming message with its arrival
 * time. sendAndWait() writes a framed request and polls that shared queue, under its lock, for a
 * response carrying the same request ID. run() must connect before sendAndWait() can write, since
 * out is set only after connect() succeeds.
 */
package com.rennevo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class ClientThread implements Runnable {
    final String TAG = "ClientThread";
	
	BluetoothAdapter bluetoothAdapter;
	BluetoothDevice device;
	BluetoothSocket socket;
	InputStream in;
	OutputStream out;

    Handler uiHandler;
    /**
     * Shared by the reader thread, which appends and prunes, and sendAndWait(), which removes
     * matches; both touch it only while synchronized on the list itself. Each pair holds the
     * arrival time in milliseconds and the message text.
     */
    private List<Pair<Long, String>> responseList = new LinkedList<Pair<Long, String>>();

    public ClientThread(BluetoothAdapter bluetoothAdapter, BluetoothDevice device, Handler uiHandler) {
		this.bluetoothAdapter = bluetoothAdapter;
		this.device = device;
		this.uiHandler = uiHandler;

		try {
			socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		} catch (IOException e1) {
			// socket stays null and isConnected() reports false
			e1.printStackTrace();
		}
	}
	
	@Override
	public void run() {
        Log.e(TAG, "----------------- do client thread run()");
		// Discovery is cancelled before connect() because an ongoing scan slows the connection.
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		// no socket could be made: stay not connected
		if (socket == null) {
			return;
		}

		try {
			Log.e(TAG, "remote address: " + socket.getRemoteDevice().getAddress());
			// Blocks until the link is up or fails; a failure lands in the outer catch, which
			// closes the socket.
			socket.connect();

			out = socket.getOutputStream();
			in = socket.getInputStream();

			Message message = new Message();
			message.what = BleMaster.MSG_CONNECTED;
			uiHandler.sendMessage(message);

			// The reader runs on its own thread so run() returns once connected; it ends when
			// read() returns -1 or throws.
			new Thread(new Runnable() {
				@Override
				public void run() {
                    Log.e(TAG, "-----------do client read run()");
					byte[] buffer = new byte[1024];
					int bytes;
					try {
						while (true) {
							bytes = in.read(buffer);
							if (bytes == -1) {
								break;
							}
							// Reads shorter than the 4-byte header are dropped, and each read is
							// taken as one whole message.
							if (bytes < 4) {
								continue;
							}
							// skip the 4-byte length header
							String readMessage = new String(buffer, 4, bytes - 4);
							synchronized (responseList) {
								long curTime = System.currentTimeMillis();
								responseList.add(new Pair<Long, String>(curTime, readMessage));

								// drop responses older than 5 seconds
								Iterator<Pair<Long, String>> iter = responseList.iterator();
								while (iter.hasNext()) {
									Pair<Long, String> p = iter.next();
									// Example: with curTime 12000, an entry stamped 6500 is 5500
									// ms old and removed, while one stamped 8000 is kept.
									if (curTime - p.first > 5000) {
										iter.remove();
									}
								}
                            }

							Log.e(TAG, "------------- client read data in while " + readMessage + " " + bytes);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// the link is gone: isConnected() turns false
						in = null;
						closeSocket();
					}
				}
			}).start();

		} catch (IOException e1) {
			e1.printStackTrace();
			Log.e(TAG, "-------------- exception");
			closeSocket();
		}
	}

	private void closeSocket() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isConnected() {
		// in is assigned only after connect() succeeds and cleared when the reader ends, so this is
		// true only while run() has a live link.
		return socket != null && in != null;
	}

	/**
	 * Returns 0 on success, and -1 when not yet connected or when a write fails.
	 */
	private int write(String json) {
		if (out == null) {
			return -1;
		}

		try {
			Log.e(TAG, "---------- write data ok " + json);
			byte[] jsonb = json.getBytes("utf-8");

			// frame: 4-byte big-endian length, payload, terminating zero byte
			int len = jsonb.length + 1;

			byte[] head = { 0, 0, 0, 0 };
			// Example: payload "{}" is 2 bytes, so len is 3 and the header is 0,0,0,3; the length
			// counts the trailing zero but not the header.
			head[0] = (byte) ((len & 0xff000000) >> 24);
			head[1] = (byte) ((len & 0x00ff0000) >> 16);
			head[2] = (byte) ((len & 0x0000ff00) >> 8);
			head[3] = (byte) ((len & 0x000000ff) >> 0);

			byte[] tail = { 0 };

			out.write(head);
			out.write(jsonb);
			out.write(tail);
			return 0;

		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Returns the first queued response whose request ID matches, removing it from the queue.
	 * Returns null if the write fails, the thread is interrupted or nothing matches in time.
	 * Polling runs up to 1000 times at 5 ms, about 5 seconds, the same span as the reader's
	 * pruning window.
	 */
	public String sendAndWait(String json) {
		Gson gson = new GsonBuilder().setLenient().serializeNulls().create();
		int requestID = gson.fromJson(json, BtBaseMessage.class).getRequestID();

		if (write(json) != 0) {
			return null;
		}

		for (int i = 0; i < 1000; ++i) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag so the caller can still see the interruption.
				Thread.currentThread().interrupt();
				return null;
			}

			synchronized (responseList) {
				Iterator<Pair<Long, String>> iter = responseList.iterator();
				while (iter.hasNext()) {
					Pair<Long, String> p = iter.next();
					String response = p.second;
					// Every queued response is parsed on each pass; responses for other requests
					// stay queued until claimed or pruned.
					int rid = gson.fromJson(response, BtBaseMessage.class).getRequestID();
					if (requestID == rid) {
						iter.remove();
						return response;
					}
				}
			}
		}

		return null;
	}
}
