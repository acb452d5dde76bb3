package com.rennevo.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

/**
 * Host side of USB under Robolectric: plugs a device into the host's UsbManager and sends the
 * attach / detach broadcasts, as a phone does when a cable is plugged in or pulled.
 */
public final class HostUsb {
    private HostUsb() {}

    /** A UVC camera: miscellaneous device class 239, common subclass 2, a video interface. */
    public static UsbDevice uvcCamera(String name) {
        UsbInterface video = new UsbInterface(0, 0, "video", 14, 1, 0);
        video.setEndpoints(new UsbEndpoint[0]);
        return device(name, 0x1d6b, 0x0102, 239, 2, video);
    }

    public static UsbDevice device(String name, int vendorId, int productId, int deviceClass,
                                   int deviceSubclass, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 250);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vendorId, productId, deviceClass, deviceSubclass, 0,
                "Host", name, "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, true).build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    /** Adds the device to the host's UsbManager and broadcasts ACTION_USB_DEVICE_ATTACHED. */
    public static void attach(Context context, UsbDevice device, boolean hasPermission) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Removes the device and broadcasts ACTION_USB_DEVICE_DETACHED. */
    public static void detach(Context context, UsbDevice device) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
