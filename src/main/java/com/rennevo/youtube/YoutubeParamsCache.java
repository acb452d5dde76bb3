/*
 * Holds the current YouTube stream ID, broadcast ID, account credential and RTMP URL in one lazily
 * created singleton. Every getter and setter is synchronized on the instance, so a value set on
 * one thread is seen by a later get on another.
 */
package com.rennevo.youtube;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

public class YoutubeParamsCache {
    private static YoutubeParamsCache instance = null;

    /**
     * All four fields stay null until their setters run, and nothing here resets them.
     */
    private String streamId;       // stream id
    private String broadcastId;    // broadcast id
    private GoogleAccountCredential credential;
    private String rtmpUrl; // rtmpUrl link

    /**
     * Synchronized on the class, so threads calling it at the same time for the first time still
     * share one instance.
     */
    public static synchronized YoutubeParamsCache getInstance() {
        if (instance == null) {
            instance = new YoutubeParamsCache();
        }
        return instance;
    }

    private YoutubeParamsCache() {
    }

    public synchronized GoogleAccountCredential getCredential() {
        return credential;
    }

    public synchronized void setCredential(GoogleAccountCredential credential) {
        this.credential = credential;
    }

    public synchronized String getBroadcastId() {
        return broadcastId;
    }

    public synchronized void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public synchronized String getStreamId() {
        return streamId;
    }

    public synchronized void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public synchronized String getRtmpUrl() {
        return rtmpUrl;
    }

    public synchronized void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }
}
