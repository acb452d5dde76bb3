/*
 * Makes an Activity follow the sensor-portrait orientation: a listener is created and enabled
 * after super.onCreate, then disabled and destroyed in onDestroy before the superclass tears down.
 */
package com.rennevo.utils;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that follows the shared portrait / reverse-portrait orientation while it lives.
 */
public class SensorPortraitActivity extends Activity {
    private SensorPortraitOrientationListener orientationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orientationListener = new SensorPortraitOrientationListener(this);
        orientationListener.enable();
    }

    @Override
    protected void onDestroy() {
        orientationListener.disable();
        orientationListener.destroy();
        super.onDestroy();
    }
}
