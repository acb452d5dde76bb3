/*
 * Robolectric tests of how the app starts: launched as the launcher does, and entered through
 * CameraConnectActivity on a USB attach intent. Each test first resets the app's singletons
 * through TestApp, since Robolectric keeps static state between tests.
 */
package com.rennevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.rennevo.host.HostUsb;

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
import org.robolectric.RuntimeEnvironment;

import java.util.List;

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
        // This test grants no permission, so MainActivity asks for all three: storage writing,
        // audio recording and camera.
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void usbAttachEntryStartsMainOnlyBeforeInitAndOpensPluggedCamera() throws Exception {
        TestApp.reset();
        TestApp.grantPermissions();
        // plugged in before the app starts: the attach broadcast went unheard
        Context app = RuntimeEnvironment.getApplication();
        // The camera is registered with the USB service, permission granted, without any attach
        // broadcast being sent.
        UsbDevice camera = HostUsb.uvcCamera(TestApp.CAMERA_NAME);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera, true);
        // The listener goes on before either activity runs, so it records the open and connect
        // that follow.
        List<String> heard = TestApp.usbEvents();
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera);
        CameraConnectActivity first = Robolectric.buildActivity(CameraConnectActivity.class, attach).setup().get();
        Intent started = shadowOf(first).getNextStartedActivity();
        // Before the USB manager is initialised, the attach entry hands over to MainActivity and
        // finishes itself.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(first.isFinishing());

        Robolectric.buildActivity(MainActivity.class, started).setup();
        // MainActivity finds the camera already plugged in and opens it, and opening is reported
        // before connect.
        assertTrue(USBManager.getInstance().getHandler().isEqual(camera));
        assertEquals(List.of("opened", "connect"), heard);

        CameraConnectActivity second = Robolectric.buildActivity(CameraConnectActivity.class, attach).setup().get();
        // Once the USB manager is initialised, a second attach entry starts nothing and just
        // finishes.
        assertNull(shadowOf(second).getNextStartedActivity());
        assertTrue(second.isFinishing());
    }
}
