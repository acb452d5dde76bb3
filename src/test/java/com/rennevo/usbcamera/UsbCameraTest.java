/*
 * Covers the USB camera from attach through to the camera screen. The tests check permission and
 * opening on attach, the prompt when no camera is open, the screen's layout and values per mode,
 * the ISO and HDR controls, recording into the album, and a disconnect during a recording and
 * during an RTMP push. open starts MainActivity, takes the UVCCameraHandler singleton and plugs
 * the camera in, and showScreen then taps the camera tab and builds CameraActivity from the intent
 * it started. captionShows idles briefly for layout and requires exactly one view with the given
 * text. A local ServerSocket accepts the push so that its close can be observed.
 */
package com.rennevo.usbcamera;

import static com.rennevo.TestApp.await;
import static com.rennevo.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.asha.vrlib.MDVRLibrary;
import com.lantouzi.wheelview.WheelView;
import com.rennevo.TestApp;
import com.rennevo.host.HostUsb;
import com.rennevo.host.ShadowUsbPermission;
import com.rennevo.live.LiveParamsCache;
import com.rennevo.utils.LocalMediaHolder;
import com.rennevo.utils.LocalParamsSet;
import com.rennevo.utils.Resolution;
import com.serenegiant.usbcameracommon.UVCCameraHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Jobs 3, 4 (USB path), 6-9 and the disconnect part of 13: the USB camera and its screen. */
@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {
    private MainActivity main;
    private UVCCameraHandler camera;
    private CameraActivity screen;

    /** Starts the app and plugs the camera in. */
    private void open() throws Exception {
        main = TestApp.startMain();
        // The handler is taken before plugging so that device values can be set on it for the
        // coming screen.
        camera = USBManager.getInstance().getHandler();
        TestApp.plugCamera();
    }

    /** Taps the camera tab and starts the screen it asks for. */
    private void showScreen() {
        main.findViewById(R.id.rl_fragment_camera).performClick();
        // The tab starts CameraActivity for a result, and building the activity from that intent
        // keeps its extras.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = ShadowUsbPermission.class)
    public void attachAsksPermissionGrantOpensDetachCloses() throws Exception {
        // Clears the requests and answers kept by the permission shadow from earlier tests.
        ShadowUsbPermission.clear();
        TestApp.startMain();
        Context app = RuntimeEnvironment.getApplication();
        // Records the USB events in the order they happen, for the asserts below.
        List<String> heard = TestApp.usbEvents();
        // a USB stick is outside device_filter: ignored
        UsbInterface storage = new UsbInterface(0, 0, "storage", 8, 6, 80);
        UsbDevice stick = HostUsb.device("/dev/bus/usb/001/003", 0x0781, 0x5567, 0, 0, storage);
        HostUsb.attach(app, stick, false);
        HostUsb.detach(app, stick);
        // No toast at all shows that neither the attach nor the detach was handled.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        UsbDevice device = HostUsb.uvcCamera(TestApp.CAMERA_NAME);
        HostUsb.attach(app, device, false);
        assertEquals(app.getString(R.string.tips_usb_connected), ShadowToast.getTextOfLatestToast());

        // Attaching the camera asks for permission once, and only for that device.
        assertEquals(List.of(device), ShadowUsbPermission.requested());
        // Granting permission opens the handler on this device, which reports opened and then
        // connect.
        ShadowUsbPermission.answer(app, true);
        assertTrue(USBManager.getInstance().getHandler().isEqual(device));
        assertEquals(List.of("opened", "connect"), heard);

        // Detaching closes the handler, adds a disconnect event and shows its own toast.
        HostUsb.detach(app, device);
        assertFalse(USBManager.getInstance().getHandler().isOpened());
        assertEquals(List.of("opened", "connect", "disconnect"), heard);
        assertEquals(app.getString(R.string.tips_usb_disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void promptUsbPathNeedsOpenCamera() throws Exception {
        main = TestApp.startMain();
        showScreen();

        // no open camera: the screen asks for one
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CameraPromptActivity.class.getName(), ask.getComponent().getClassName());
        CameraPromptActivity prompt = Robolectric.buildActivity(CameraPromptActivity.class, ask).setup().get();
        // Tapping preview with no open camera gives a toast and keeps the prompt open.
        prompt.findViewById(R.id.rl_connecter_preview).performClick();
        assertEquals(main.getString(R.string.camera_prompt_tips_connect_usb_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(prompt.isFinishing());

        TestApp.plugCamera();
        // Once the camera is plugged in, the same tap finishes the prompt with RESULT_OK.
        prompt.findViewById(R.id.rl_connecter_preview).performClick();
        assertTrue(prompt.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());

        // back on a prompt cancels it, and a cancelled prompt closes the camera screen
        prompt = Robolectric.buildActivity(CameraPromptActivity.class, ask).setup().get();
        prompt.findViewById(R.id.camera_prompt_back_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(prompt).getResultCode());
        // A cancelled result fed back to the camera screen makes it finish.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    /** Job 6: the screen opened on a camera in the given mode and with the given values. */
    private void checkScreen(int mode, Resolution preferred, long battery, long hdr, String modeName,
                             int info, int resolution, int level, int hdrIcon) throws Exception {
        open();
        LocalParamsSet.setPreferredResolution(preferred);
        camera.setDeviceValue(UVCCameraHandler.CTRL_MODE, mode);
        camera.setDeviceValue(UVCCameraHandler.CTRL_BATTERY, battery);
        camera.setDeviceValue(UVCCameraHandler.CTRL_HDR, hdr);
        showScreen();
        Field field = CameraActivity.class.getDeclaredField("mVRLibrary");
        field.setAccessible(true);
        MDVRLibrary vr = (MDVRLibrary) field.get(screen);
        assertEquals(mode == 4 ? 216 : 209, vr.getProjectionMode());
        // The preview is drawn into the VR library's own surface, the same object.
        assertSame(vr.getSurface(), camera.getPreviewSurface());
        // The preview is 4K only when 4K is the preferred resolution.
        assertEquals(preferred == Resolution.RESOLUTION_4K, camera.isPreview4K());
        ViewGroup.LayoutParams view = screen.findViewById(R.id.camera_view_sub).getLayoutParams();
        // In mode 4 the view fills its parent. In any other mode its height is 9/16 of its width,
        // so a width of 320 gives 180.
        assertEquals(mode == 4 ? ViewGroup.LayoutParams.MATCH_PARENT : view.width * 9 / 16, view.height);
        assertEquals(screen.getString(R.string.txt_camera_mode) + modeName, text(screen, R.id.mode_text));
        assertEquals(screen.getString(info), text(screen, R.id.mode_information));
        assertEquals(screen.getString(resolution), text(screen, R.id.resolution_value));
        // The battery value maps to a drawable level: 100 gives level 1 and 40 gives level 3 in
        // the two cases below.
        assertEquals(level, ((ImageView) screen.findViewById(R.id.battery_image)).getDrawable().getLevel());
        assertEquals(screen.getString(R.string.txt_sdcard) + "25%", text(screen, R.id.sdcard_text));
        assertEquals(hdrIcon, hdrIcon());
    }

    @Test
    public void screenInVr180ModeAt4K() throws Exception {
        // Mode 4 with HDR off and a full battery.
        checkScreen(4, Resolution.RESOLUTION_4K, 100, 0, "VR180", R.string.txt_mode_vr180_info,
                R.string.txt_resolution_4K_1920p, 1, R.mipmap.camera_hdr_off);
    }

    @Test
    public void screenIn3DModeAt1080P() throws Exception {
        // Mode 1 with HDR on and the battery at 40%.
        checkScreen(1, Resolution.RESOLUTION_1080P, 40, 1, "3D", R.string.txt_mode_3dhead_info,
                R.string.txt_resolution_1080p, 3, R.mipmap.camera_hdr_on);
    }

    @Test
    public void isoWheelSetsCameraIso() throws Exception {
        open();
        showScreen();
        screen.findViewById(R.id.iso_button).performClick();
        WheelView wheel = screen.findViewById(R.id.wv_ios_set);
        // Wheel index 3 writes ISO 400, and index 0 writes 0.
        wheel.selectIndex(3);
        assertEquals(400, camera.getValue(UVCCameraHandler.CTRL_ISO));
        wheel.selectIndex(0);
        assertEquals(0, camera.getValue(UVCCameraHandler.CTRL_ISO));
    }

    @Test
    public void hdrTapTogglesOnlyWithOpenCamera() throws Exception {
        open();
        showScreen();
        View hdr = screen.findViewById(R.id.hdr_button);
        hdr.performClick();
        assertEquals(1, camera.getValue(UVCCameraHandler.CTRL_HDR)); // 2 written: on
        assertEquals(R.mipmap.camera_hdr_on, hdrIcon());
        hdr.performClick();
        assertEquals(0, camera.getValue(UVCCameraHandler.CTRL_HDR)); // 1 written: off
        assertEquals(R.mipmap.camera_hdr_off, hdrIcon());

        // With the camera gone, the tap changes nothing, so the icon stays off.
        unplug();
        hdr.performClick();
        assertEquals(R.mipmap.camera_hdr_off, hdrIcon());
    }

    @Test
    public void recordTapsSaveFileToAlbum() throws Exception {
        open();
        showScreen();
        String path = startRecording();
        // A second tap on record stops the recording, and await waits for the chronometer to hide.
        screen.findViewById(R.id.record_button).performClick();
        await(() -> !screen.findViewById(R.id.chronometer).isShown());
        assertTrue(captionShows("ISO") && captionShows("HDR"));
        assertEquals(screen.getString(R.string.tips_file_save_to) + path, ShadowToast.getTextOfLatestToast());
        assertTrue(new File(path).length() > 0); // written by the camera
        // The finished file is added at the top of the album list.
        assertEquals(path, LocalMediaHolder.getInstance().getSelectList().get(0).getPath());
    }

    @Test
    public void disconnectStopsRecordingAndPushAndShowsPrompt() throws Exception {
        open();
        showScreen();
        String path = startRecording();
        // Unplugging during a recording stops it and still saves the file to the album.
        unplug();
        assertFalse(camera.isRecording());
        assertEquals(path, LocalMediaHolder.getInstance().getSelectList().get(0).getPath());
        // The screen then asks for a camera again.
        assertEquals(CameraPromptActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A loopback server on a free port with a backlog of 1 receives the RTMP push, so the
        // push's socket can be accepted and watched.
        try (ServerSocket ingest = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Accept and read time out after 10 s rather than hanging the test.
            ingest.setSoTimeout(10000);
            LiveParamsCache.getInstance().setRtmpParams("rtmp://127.0.0.1:" + ingest.getLocalPort() + "/live/key");
            // Back closes the screen, and after plugging in again a fresh screen is opened.
            screen.findViewById(R.id.camera_back_button).performClick();
            TestApp.plugCamera();
            showScreen();
            // Live mode followed by record starts the push, which has to connect to the server.
            screen.findViewById(R.id.live_mode_button).performClick();
            screen.findViewById(R.id.record_button).performClick();
            Socket push = ingest.accept();
            push.setSoTimeout(10000);
            await(() -> !screen.findViewById(R.id.btn_live_choose).isShown());
            // While live, the ISO, HDR and Target captions are all hidden.
            assertFalse(captionShows("ISO") || captionShows("HDR") || captionShows("Target"));
            unplug();
            assertTrue(screen.findViewById(R.id.btn_live_choose).isShown()); // no longer live
            push.getInputStream().readAllBytes(); // returns once the push is closed
        }
    }

    /** Taps record and waits for the worker; the host reports the recording's duration. */
    private String startRecording() throws Exception {
        // Both captions must show before recording starts.
        assertTrue(captionShows("ISO") && captionShows("HDR"));
        screen.findViewById(R.id.record_button).performClick();
        await(() -> screen.findViewById(R.id.chronometer).isShown());
        assertFalse(captionShows("ISO") || captionShows("HDR")); // hidden with their buttons
        assertFalse(screen.findViewById(R.id.record_mode_button).isEnabled());
        assertFalse(screen.findViewById(R.id.live_mode_button).isEnabled());
        // The handler reports the path it records to. A 2000 ms duration is registered for that
        // path so the album lists the file instead of waiting for a duration.
        String path = UVCCameraHandler.getLastRecordPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        return path;
    }

    private static void unplug() {
        // Builds the camera device again from its name in order to detach it.
        HostUsb.detach(RuntimeEnvironment.getApplication(), HostUsb.uvcCamera(TestApp.CAMERA_NAME));
    }

    /** Whether the screen's caption with this text is drawn anywhere, not clipped away. */
    private boolean captionShows(String caption) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next layout pass
        ArrayList<View> found = new ArrayList<>();
        // Exactly one view with the text must exist, so a caption that is missing or shown twice
        // fails here.
        screen.getWindow().getDecorView().findViewsWithText(found, caption, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // isShown checks visibility up the view tree, and getGlobalVisibleRect is false when the
        // view is clipped out of the window.
        return found.get(0).isShown() && found.get(0).getGlobalVisibleRect(new Rect());
    }

    private int hdrIcon() {
        // The drawable's shadow records the resource id it was created from, which tells the on
        // and off icons apart.
        return shadowOf(((ImageView) screen.findViewById(R.id.hdr_button)).getDrawable()).getCreatedFromResId();
    }
}
