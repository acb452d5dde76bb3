/*
 * Gives an AppCompatActivity the same lifecycle as SensorPortraitActivity: the orientation
 * listener is created and enabled after super.onCreate, then disabled and destroyed in onDestroy
 * ahead of super.onDestroy.
 */
package com.rennevo.utils;

import android.support.v7.app.AppCompatActivity;
import android.os.Bundle;

/**
 * AppCompatActivity that follows the shared portrait / reverse-portrait orientation while it lives.
 */
public class SensorPortraitAppCompatActivity extends AppCompatActivity {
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
