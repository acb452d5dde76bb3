/*
 * Static store for three streaming settings: preferred playback resolution, live sending
 * resolution and live bitrate. They are kept in the private preferences file named by
 * LOCAL_PARAMS_SET. Resolutions are saved by getName and read back through Resolution.fromName.
 * Each setter commits at once, and each getter returns a default when nothing was stored.
 */
package com.rennevo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地参数设置类
 */
public class LocalParamsSet {
    /**
     * One preferences file holds all three keys below. Renaming it or a key leaves old values
     * unread, and the getters return their defaults.
     */
    private static final String LOCAL_PARAMS_SET = "LocalParamsSet";
    private static final String PREFERRED_RESOLUTION = "PreferredResolution";
    private static final String LIVE_RESOLUTION = "LiveResolution";
    private static final String LIVE_BITRATE = "LiveBitrate";

    /**
     * Set by init to the application context of the given activity, so no activity stays
     * referenced. Every getter and setter needs init to have run first.
     */
    private static Context context;

    public static void init(Activity activity){
        context = activity.getApplicationContext();
    }

    /**
     * 设置播放最佳码流
     */
    public static void setPreferredResolution(Resolution resolution){
        SharedPreferences.Editor editor = context.getSharedPreferences(LOCAL_PARAMS_SET, Context.MODE_PRIVATE)
                .edit();
        editor.putString(PREFERRED_RESOLUTION,resolution.getName());
        // commit writes synchronously on the calling thread and returns whether the write
        // succeeded.
        editor.commit();
    }

    /**
     * 获取播放最佳码流
     */
    public static Resolution getPreferredResolution(){
        SharedPreferences prefs = context.getSharedPreferences(LOCAL_PARAMS_SET, Context.MODE_PRIVATE);
        // Uses the name of RESOLUTION_4K when nothing was saved, so 4K is reported until a choice
        // is stored.
        return Resolution.fromName(prefs.getString(PREFERRED_RESOLUTION, Resolution.RESOLUTION_4K.getName()));
    }

    /**
     * 设置直播最佳发流码流
     */
    public static void setLiveResolution(Resolution resolution){
        SharedPreferences.Editor editor = context.getSharedPreferences(LOCAL_PARAMS_SET, Context.MODE_PRIVATE)
                .edit();
        editor.putString(LIVE_RESOLUTION,resolution.getName());
        editor.commit();
    }

    /**
     * 获取直播最佳发流码流
     */
    public static Resolution getLiveResolution(){
        SharedPreferences prefs = context.getSharedPreferences(LOCAL_PARAMS_SET, Context.MODE_PRIVATE);
        // Same 4K fallback as getPreferredResolution, but under its own key, so the playback and
        // live choices are independent.
        return Resolution.fromName(prefs.getString(LIVE_RESOLUTION, Resolution.RESOLUTION_4K.getName()));
    }

    /**
     * 设置直播最佳码率
     */
    public static void setLiveBitrate(int bitrate){
        SharedPreferences.Editor editor = context.getSharedPreferences(LOCAL_PARAMS_SET, Context.MODE_PRIVATE)
                .edit();
        editor.putInt(LIVE_BITRATE,bitrate);
        editor.commit();
    }

    /**
     * 获取直播最佳码率
     */
    public static int getLiveBitrate(){
        SharedPreferences prefs = context.getSharedPreferences(LOCAL_PARAMS_SET, Context.MODE_PRIVATE);
        // Returns 20 until setLiveBitrate has stored a value.
        return prefs.getInt(LIVE_BITRATE, 20);
    }
}
