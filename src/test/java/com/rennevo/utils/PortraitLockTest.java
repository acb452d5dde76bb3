/*
 * Checks that accelerometer readings turn the requested orientation of every live screen between
 * portrait and reverse portrait. The accelerometer is added to the shadow SensorManager before any
 * screen starts, so it exists when the screens are set up. tilt sends one reading, with the given
 * x and y and z at 0, to all registered listeners. The last step destroys the About screen and
 * tilts again: it keeps its last orientation while the main screen still turns.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Job 23: turning the phone upside down turns every open screen, and back; not a destroyed one. */
@RunWith(RobolectricTestRunner.class)
public class PortraitLockTest {
    @Test
    public void upsideDownSwitchesAllScreensToReversePortraitAndBack() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        MainActivity main = TestApp.startMain();
        // Built from an intent of the main screen and set up to resume, so two screens are open
        // when the readings arrive.
        ActivityController<AboutActivity> aboutScreen = Robolectric.buildActivity(AboutActivity.class,
                new Intent(main, AboutActivity.class)).setup();
        AboutActivity about = aboutScreen.get();

        // A y of -9.8 puts gravity towards the top edge, and both screens must switch to reverse
        // portrait.
        tilt(sensors, accelerometer, 0f, -9.8f); // gravity towards the top: upside down
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, main.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, about.getRequestedOrientation());

        // A sideways reading keeps the last orientation instead of resetting it.
        tilt(sensors, accelerometer, 9.8f, 0f); // on its side, near 270: no change
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, main.getRequestedOrientation());

        // A y of +9.8 puts gravity back at the bottom, returning both screens to portrait.
        tilt(sensors, accelerometer, 0f, 9.8f); // upright again
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, about.getRequestedOrientation());

        // After the destroy, only the main screen may follow the next upside-down reading.
        aboutScreen.pause().stop().destroy();
        tilt(sensors, accelerometer, 0f, -9.8f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, main.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, about.getRequestedOrientation());
    }

    /**
     * One event per call, carrying x, y and a zero z, delivered to every listener the shadow
     * manager holds.
     */
    private static void tilt(SensorManager sensors, Sensor accelerometer, float x, float y) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, 0f}).build());
    }
}
