package com.rennevo.usbcamera.upgrade;

/**
 * The update server's answer about the newest firmware, parsed by Gson.
 */
public class FirmwareInfo {
    private String version;
    private String url;

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }
}
