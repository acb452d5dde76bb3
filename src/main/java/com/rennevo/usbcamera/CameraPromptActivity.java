/*
 * Lets the user choose how to preview the camera and reports the choice to the caller through the
 * activity result. The Wi-Fi choice first asks the camera control service for its system status
 * and opens WifiPreviewActivity only when the status is 0. Whatever that activity returns, this
 * one then closes with RESULT_CANCELED. The USB choice closes with RESULT_OK only when the shared
 * UVCCameraHandler already has a camera open. Failed checks show a toast and keep this screen
 * open, and the back button closes it with RESULT_CANCELED.
 */
package com.rennevo.usbcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.rennevo.usbcamera.network.NetworkUtils;
import com.rennevo.usbcamera.network.SystemStatusResponse;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CameraPromptActivity extends Activity {
    /**
     * Request code for WifiPreviewActivity; onActivityResult matches on it to close this screen
     * once the Wi-Fi preview returns.
     */
    private static final int REQUEST_WIFI_PREVIEW = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_prompt);

        // 获取返回按钮，并设置消息响应
        ImageButton backButton = findViewById(R.id.camera_prompt_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED, null);
                finish();
            }
        });

        // 获取无线连接并预览按钮，并设置消息响应
        TextView wifiPreviewButton = findViewById(R.id.tv_wifi_preview);
        wifiPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Call<SystemStatusResponse> call =
                        NetworkUtils.buildCameraControlService(1).getSystemStatus();
                call.enqueue(new Callback<SystemStatusResponse>() {
                    @Override
                    public void onResponse(Call<SystemStatusResponse> call,
                                           Response<SystemStatusResponse> response) {
                        SystemStatusResponse status = response.body();
                        // A response with no body, such as a non-2xx reply, is routed to onFailure
                        // with the HTTP code in the message, so the user gets the same toast as
                        // for a network error.
                        if (status == null) {
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }
                        // Only status 0 opens the Wi-Fi preview; any other status returns without
                        // a toast or any visible change.
                        if (status.getStatus() == 0) {
                            CameraPromptActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent wifiPreviewIntent = new Intent(CameraPromptActivity.this,
                                            WifiPreviewActivity.class);
                                    startActivityForResult(wifiPreviewIntent, REQUEST_WIFI_PREVIEW);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<SystemStatusResponse> call, Throwable t) {
                        Log.v("CameraPromptActivity", "system status request failed", t);
                        Toast.makeText(CameraPromptActivity.this,
                                getResources().getString(R.string.camera_prompt_tips_connect_wifi_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // 获取相机预览，并设置消息响应
        RelativeLayout cameraPreviewButton = findViewById(R.id.rl_connecter_preview);
        cameraPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UVCCameraHandler handler = USBManager.getInstance().getHandler();
                // The caller gets RESULT_OK only when the shared handler already has a camera
                // open; otherwise a toast is shown and this screen stays.
                if (handler.isOpened()) {
                    setResult(Activity.RESULT_OK);
                    CameraPromptActivity.this.finish();
                } else {
                    Toast.makeText(CameraPromptActivity.this,
                            getResources().getString(R.string.camera_prompt_tips_connect_usb_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result from the Wi-Fi preview, including RESULT_OK, ends this screen with
        // RESULT_CANCELED, so the caller sees the same result as pressing back.
        if (requestCode == REQUEST_WIFI_PREVIEW) {
            setResult(Activity.RESULT_CANCELED);
            CameraPromptActivity.this.finish();
        }
    }
}
