/*
 * Shows the about screen. A back row closes it with RESULT_CANCELED. A label is filled once with
 * the firmware version of the USB camera held by the USBManager singleton, or with a not-connected
 * message. A further row opens AboutViewActivity.
 */
package com.rennevo.usbcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.rennevo.utils.SensorPortraitActivity;

public class AboutActivity extends SensorPortraitActivity {
    private RelativeLayout backRL; // 返回按钮

    private TextView firmwareVersionTV;
    private RelativeLayout aboutRL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        backRL = findViewById(R.id.rl_about_back);

        // 返回按钮点击消息响应
        backRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // 设置固件版本
        firmwareVersionTV = findViewById(R.id.tv_firmware_version);
        // The handler is read once in onCreate, so the label is not refreshed if the camera is
        // plugged in or removed while this screen is open.
        UVCCameraHandler handler = USBManager.getInstance().getHandler();
        if (handler.isOpened()) {
            String version = handler.getCameraVersion();
            firmwareVersionTV.setText(version);
        } else {
            firmwareVersionTV.setText(this.getResources().
                    getString(R.string.txt_camera_not_connected));
        }

        aboutRL = findViewById(R.id.rl_about_camera);
        aboutRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent aboutViewIntent = new Intent(AboutActivity.this, AboutViewActivity.class);
                // Request code 1000 is used, but this class does not override onActivityResult, so
                // the returned result is not read here.
                startActivityForResult(aboutViewIntent, 1000);
            }
        });

    }
}
