package com.rennevo.usbcamera.network;

/**
 * The camera's answer to the system status request; 0 means ready for Wi-Fi preview.
 */
public class SystemStatusResponse {
    private int status;

    public int getStatus() {
        return status;
    }
}
