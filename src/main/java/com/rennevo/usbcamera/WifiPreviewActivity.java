/*
 * Shows the camera's preview page in a WebView, loaded from the camera base URL plus preview, and
 * takes the sensor-portrait orientation handling from its superclass. The back button ends the
 * activity with RESULT_CANCELED.
 */
package com.rennevo.usbcamera;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.rennevo.usbcamera.network.NetworkUtils;
import com.rennevo.utils.SensorPortraitActivity;

/**
 * Shows the camera's preview stream over Wi-Fi. Back finishes; CameraPromptActivity closes
 * whatever this returns.
 */
public class WifiPreviewActivity extends SensorPortraitActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_preview);

        findViewById(R.id.wifi_preview_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        WebView previewWV = findViewById(R.id.web_wifi_preview);
        // The path is appended without a separator, so the base URL must end in a slash.
        previewWV.loadUrl(NetworkUtils.getCameraBaseUrl() + "preview");
    }
}
