package com.rennevo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.widget.TextView;

import com.rennevo.host.HostUsb;
import com.rennevo.live.LiveParamsCache;
import com.rennevo.usbcamera.MainActivity;
import com.rennevo.usbcamera.USBManager;
import com.rennevo.utils.LocalMediaHolder;
import com.rennevo.utils.SensorPortraitOrientationListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test fixture: the app's process-wide singletons start afresh for each test (Robolectric keeps
 * static state between tests), and MainActivity starts as the launcher does.
 */
public final class TestApp {
    public static final String CAMERA_NAME = "/dev/bus/usb/001/002";

    private TestApp() {}

    public static void reset() throws Exception {
        setStatic(USBManager.class, "mInstance", newInstance(USBManager.class));
        setStatic(LocalMediaHolder.class, "instance", newInstance(LocalMediaHolder.class));
        setStatic(LiveParamsCache.class, "instance", null);
        ((List<?>) getStatic(SensorPortraitOrientationListener.class, "mActivities")).clear();
        setStatic(SensorPortraitOrientationListener.class, "mCurrentOrientation", 1);
    }

    /** Resets the app, grants the permissions MainActivity asks for and starts it. */
    public static MainActivity startMain() throws Exception {
        reset();
        grantPermissions();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Grants the permissions MainActivity asks for. */
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /** What USBManager's listeners hear from now on: "connect", "disconnect", "opened". */
    public static List<String> usbEvents() {
        List<String> heard = new ArrayList<>();
        USBManager.getInstance().addConnectListener(new USBManager.USBActionListener() {
            @Override public void onConnect() { heard.add("connect"); }
            @Override public void onDisconnect() { heard.add("disconnect"); }
            @Override public void onOpened() { heard.add("opened"); }
        });
        return heard;
    }

    /** Plugs the UVC camera in with its permission granted, so USBManager opens it. */
    public static UsbDevice plugCamera() {
        UsbDevice camera = HostUsb.uvcCamera(CAMERA_NAME);
        HostUsb.attach(RuntimeEnvironment.getApplication(), camera, true);
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    /** Idles the main looper until the condition holds; fails after 60 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the activity's TextView with this id shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Object newInstance(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
