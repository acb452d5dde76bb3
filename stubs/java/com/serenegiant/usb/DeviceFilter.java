/*
 * Stand-in for the UVC camera library's DeviceFilter: reads <usb-device> entries (vendor-id,
 * product-id, class, subclass, protocol; a missing attribute matches anything) from an xml
 * resource and matches UsbDevices against them.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one parsed entry, with -1 as a wildcard; a value that does not parse also becomes -1. If
 * reading fails partway, the filters parsed so far are returned. A device matches when its ids fit
 * and either its own class triple or one of its interfaces' triples fits.
 */
public final class DeviceFilter {
    private static final String TAG = "DeviceFilter";

    /** -1 means "any". */
    public final int vendorId, productId, clazz, subclass, protocol;

    public DeviceFilter(int vendorId, int productId, int clazz, int subclass, int protocol) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.clazz = clazz;
        this.subclass = subclass;
        this.protocol = protocol;
    }

    /** Parses every <usb-device> element of the given xml resource. */
    public static List<DeviceFilter> getDeviceFilters(Context context, int xmlResId) {
        List<DeviceFilter> filters = new ArrayList<>();
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(attr(parser, "vendor-id"), attr(parser, "product-id"),
                            attr(parser, "class"), attr(parser, "subclass"), attr(parser, "protocol")));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read device filter " + xmlResId, e);
        }
        return filters;
    }

    private static int attr(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        if (value == null || value.isEmpty()) return -1;
        try {
            return Integer.decode(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** True when ids match and the device class or any interface's class triple matches. */
    public boolean matches(UsbDevice device) {
        if (device == null
                || (vendorId != -1 && device.getVendorId() != vendorId)
                || (productId != -1 && device.getProductId() != productId)) {
            return false;
        }
        if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(int c, int s, int p) {
        return (clazz == -1 || clazz == c) && (subclass == -1 || subclass == s)
                && (protocol == -1 || protocol == p);
    }
}
