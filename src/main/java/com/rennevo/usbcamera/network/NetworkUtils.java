package com.rennevo.usbcamera.network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the clients that talk to the camera over its Wi-Fi.
 */
public class NetworkUtils {
    /**
     * A placeholder for the camera's address on its own Wi-Fi; the system property
     * camera.control.url replaces it.
     */
    private static final String DEFAULT_CAMERA_URL = "http://camera.example/";

    public static String getCameraBaseUrl() {
        return System.getProperty("camera.control.url", DEFAULT_CAMERA_URL);
    }

    /**
     * A phone that is not on the camera's Wi-Fi fails after timeoutSeconds. Callbacks run on the
     * main thread, as Retrofit delivers them on Android.
     */
    public static CameraControlService buildCameraControlService(int timeoutSeconds) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getCameraBaseUrl())
                .client(client)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(CameraControlService.class);
    }
}
