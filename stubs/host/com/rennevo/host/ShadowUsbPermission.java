// Host side of USB permission requests under Robolectric: a shadow of UsbManager that keeps the
// app's requests, as the system's permission dialog does, until the host answers them as the user
// would (Robolectric's own UsbManager drops them).
package com.rennevo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Register with @Config(shadows = ShadowUsbPermission.class). Requests are kept across tests
 * until answered or cleared, so a test starts with clear().
 */
@Implements(UsbManager.class)
public class ShadowUsbPermission extends ShadowUsbManager {
    private static final Map<UsbDevice, PendingIntent> REQUESTS = new LinkedHashMap<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        synchronized (REQUESTS) {
            REQUESTS.put(device, pi);
        }
    }

    /** The devices asked for and not answered yet. */
    public static List<UsbDevice> requested() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS.keySet());
        }
    }

    /** Forgets unanswered requests (a new test, or the dialog dismissed). */
    public static void clear() {
        synchronized (REQUESTS) {
            REQUESTS.clear();
        }
    }

    /**
     * Answers every request as the user's tap on OK or Cancel: records the permission when
     * granted, then sends each request's PendingIntent with the device and the answer.
     */
    public static void answer(Context context, boolean granted) throws PendingIntent.CanceledException {
        Map<UsbDevice, PendingIntent> requests;
        synchronized (REQUESTS) {
            requests = new LinkedHashMap<>(REQUESTS);
            REQUESTS.clear();
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (Map.Entry<UsbDevice, PendingIntent> r : requests.entrySet()) {
            if (granted) shadowOf(usbManager).addOrUpdateUsbDevice(r.getKey(), true);
            r.getValue().send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, r.getKey())
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
