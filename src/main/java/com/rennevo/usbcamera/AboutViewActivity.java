/*
 * Shows a fixed web page in a WebView under a back row that finishes the screen with
 * RESULT_CANCELED.
 */
package com.rennevo.usbcamera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.rennevo.utils.SensorPortraitActivity;

public class AboutViewActivity extends SensorPortraitActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_view);

        RelativeLayout backRL = findViewById(R.id.rl_aboutview_back);
        backRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        WebView aboutWV = findViewById(R.id.web_about_rennevo);
        // The page is loaded on each creation of the activity, so it is fetched again whenever the
        // activity is recreated.
        aboutWV.loadUrl("http://www.product-site.example");
    }
}
