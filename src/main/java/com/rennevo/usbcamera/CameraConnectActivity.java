package com.rennevo.usbcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Has no layout. It starts MainActivity only when USBManager is not yet initialised, and
 * finishes at once in both cases.
 */
public class CameraConnectActivity  extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 如果USBManager没有初始化完成，则启动MainActivity进行初始化
        if (!USBManager.getInstance().isInited()) {
            Intent welcomeIntent = new Intent(this, MainActivity.class);
            startActivity(welcomeIntent);
        }

        finish();
    }
}
