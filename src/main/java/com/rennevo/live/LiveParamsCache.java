/*
 * Holds the current live-stream settings for the whole process in one lazily created instance: the
 * active mode, the stream URL, and the YouTube credential and IDs. Resolution and bitrate are not
 * kept here but read from and written to LocalParamsSet.
 */
package com.rennevo.live;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.rennevo.utils.LocalParamsSet;
import com.rennevo.utils.Resolution;

public class LiveParamsCache {


    private static LiveParamsCache instance;

    /**
     * One of the three *_PARAMS_MODE values, telling which setter last filled rtmpUrl.
     */
    private int liveMode;
    private String rtmpUrl;
    private YoutubeParams youtubeParams;

    public static final int NO_PARAMS_MODE = 0;
    public static final int YOUTUBE_PARAMS_MODE = 1;
    public static final int RTMP_PARAMS_MODE = 2;

    /**
     * Non-static, so it exists only inside a cache; the IDs have no setters and change only
     * through setYoutubeParams().
     */
    public class YoutubeParams {
        private GoogleAccountCredential credential;
        private String broadcastId, streamId;

        public GoogleAccountCredential getCredential() {
            return credential;
        }

        public void setCredential(GoogleAccountCredential credential) {
            this.credential = credential;
        }

        public String getBroadcastId() {
            return broadcastId;
        }

        public String getStreamId() {
            return streamId;
        }
    }

    private LiveParamsCache() {
        liveMode = NO_PARAMS_MODE;
        youtubeParams = new YoutubeParams();
    }

    public synchronized static LiveParamsCache getInstance() {
        if(instance == null) {
            instance = new LiveParamsCache();
        }
        return instance;
    }

    /**
     * Both modes share rtmpUrl, so the YouTube call stores its URL in the same field.
     */
    public void setYoutubeParams(String rtmpUrl, String broadcastId, String streamId) {
        this.rtmpUrl = rtmpUrl;
        youtubeParams.broadcastId = broadcastId;
        youtubeParams.streamId = streamId;
        this.liveMode = YOUTUBE_PARAMS_MODE;
    }

    public void setRtmpParams(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
        this.liveMode = RTMP_PARAMS_MODE;
    }

    /**
     * Only the mode is reset; rtmpUrl and the YouTube IDs keep their old values, so readers should
     * check getLiveMode() first.
     */
    public void cleanCurrentParams() {
        this.liveMode = NO_PARAMS_MODE;
    }

    public String getRtmpUrl() {
        return rtmpUrl;
    }
    public int getLiveMode() {
        return liveMode;
    }
    public Resolution getResolution() {
        return LocalParamsSet.getLiveResolution();
    }
    public void setResolution(Resolution resolution) {
        LocalParamsSet.setLiveResolution(resolution);
    }
    public int getBitrate() {
        return LocalParamsSet.getLiveBitrate();
    }
    public void setBitrate(int bitrate) {
        LocalParamsSet.setLiveBitrate(bitrate);
    }
    public YoutubeParams getYoutubeParams() {
        return youtubeParams;
    }


    /*
    * 当相机的分辨率发生变化时，更新直播的分辨率及码率的缺省选项。
    * */
    public void refreshDefaultLiveValues(Resolution currentCaptureReso) {
        Resolution currentLiveReso = LocalParamsSet.getLiveResolution();
        // Example: live at 4K while capture switches to 1080P gives live 1080P with bitrate 10; if
        // live is already below 4K, or capture is still 4K, nothing changes.
        if(Resolution.RESOLUTION_4K == currentLiveReso
                && Resolution.RESOLUTION_4K != currentCaptureReso) {
            LocalParamsSet.setLiveResolution(Resolution.RESOLUTION_1080P);
            LocalParamsSet.setLiveBitrate(10);
        }
    }
}
