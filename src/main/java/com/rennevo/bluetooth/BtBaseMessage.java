package com.rennevo.bluetooth;

/**
 * Fields every Bluetooth request and reply carries; a reply echoes its request's ID.
 */
public class BtBaseMessage {
    private int requestID;

    public BtBaseMessage(int requestID) {
        this.requestID = requestID;
    }

    public int getRequestID() {
        return requestID;
    }
}
