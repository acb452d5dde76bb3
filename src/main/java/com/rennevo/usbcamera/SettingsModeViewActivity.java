/*
 * Shows a fixed web page about the camera modes in a WebView, with a back row that finishes with
 * RESULT_CANCELED. The caller does not act on that result.
 */
package com.rennevo.usbcamera;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.rennevo.utils.SensorPortraitActivity;

public class SettingsModeViewActivity extends SensorPortraitActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_mode_view);

        RelativeLayout backRL = findViewById(R.id.rl_settings_mode_view_back);
        backRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        WebView webView = findViewById(R.id.web_settings_mode_view);
        webView.loadUrl("https://www.vendor.example/docs/watchMode/index.html");
    }
}
