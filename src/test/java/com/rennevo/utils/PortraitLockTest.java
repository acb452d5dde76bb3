package com.rennevo.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.rennevo.TestApp;
import com.rennevo.usbcamera.AboutActivity;
import com.rennevo.usbcamera.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Job 23: turning the phone upside down turns every registered screen, and back. */
@RunWith(RobolectricTestRunner.class)
public class PortraitLockTest {
    @Test
    public void upsideDownSwitchesAllScreensToReversePortraitAndBack() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        MainActivity main = TestApp.startMain();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                new Intent(main, AboutActivity.class)).setup().get();

        tilt(sensors, accelerometer, -9.8f); // gravity towards the top: upside down
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, main.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, about.getRequestedOrientation());

        tilt(sensors, accelerometer, 9.8f); // upright again
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, about.getRequestedOrientation());
    }

    private static void tilt(SensorManager sensors, Sensor accelerometer, float y) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, y, 0f}).build());
    }
}
