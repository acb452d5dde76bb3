package com.rennevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rennevo.usbcamera.CameraConnectActivity;
import com.rennevo.usbcamera.CrashHandler;
import com.rennevo.usbcamera.MainActivity;
import com.rennevo.usbcamera.PhotoFragment;
import com.rennevo.usbcamera.R;
import com.rennevo.usbcamera.USBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsAlbumAndInitialisesUsb() throws Exception {
        TestApp.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.ly_content) instanceof PhotoFragment);
        assertTrue(main.findViewById(R.id.recycler).isShown());
        assertTrue(USBManager.getInstance().isInited());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void usbAttachEntryStartsMainOnlyBeforeInit() throws Exception {
        TestApp.reset();
        CameraConnectActivity first = Robolectric.buildActivity(CameraConnectActivity.class).setup().get();
        Intent started = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(first.isFinishing());

        TestApp.startMain();
        CameraConnectActivity second = Robolectric.buildActivity(CameraConnectActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
        assertTrue(second.isFinishing());
    }
}
