package com.rennevo.usbcamera.network;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The camera's control service over Wi-Fi.
 */
public interface CameraControlService {
    @GET("system/status")
    Call<SystemStatusResponse> getSystemStatus();
}
