/*
 * Tests the settings tab against the UVCCameraHandler from USBManager. Device values such as mode,
 * battery, SD card usage and version are set on it before the camera is plugged in through
 * TestApp. Each test starts MainActivity with the camera in mode 3 and shows the tab. The static
 * helpers are shared with other tests: opened builds the activity that was started for a result
 * from its intent, and pickMode replays a mode choice back into MainActivity. The tests cover live
 * values on plug and unplug, the mode screen over USB, the resolution picker and its use on
 * CameraActivity, the about screens, and the storage check with no device.
 */
package com.rennevo.usbcamera;

import static com.rennevo.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennevo.TestApp;
import com.rennevo.host.HostUsb;
import com.rennevo.utils.LocalParamsSet;
import com.rennevo.utils.Resolution;
import com.serenegiant.usbcameracommon.UVCCameraHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15, 16 (USB), 18, 20 and 21: the settings tab with the USB camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity main;
    private UVCCameraHandler camera;

    @Before
    public void setUp() throws Exception {
        main = TestApp.startMain();
        camera = USBManager.getInstance().getHandler();
        // Mode 3 reads as the 2D label once the camera is plugged.
        camera.setDeviceValue(UVCCameraHandler.CTRL_MODE, 3);
        showSettings();
    }

    private void showSettings() {
        main.findViewById(R.id.rl_fragment_settings).performClick();
        // Idling the main looper runs the pending work of the tab switch before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen MainActivity started, built from its intent. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        // Takes the next started-for-result intent off the queue and checks that it targets the
        // expected class before building that activity from it.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** With the mode screen just started from the tab, clicks a row and hands its result back. */
    static void pickMode(MainActivity main, int row) {
        // peek leaves the request in the queue, so opened can still take it, and the same intent
        // is needed to route the result back.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        SettingsModeActivity modes = opened(main, SettingsModeActivity.class);
        modes.findViewById(row).performClick();
        // The mode screen's result code and intent are fed back to MainActivity as its activity
        // result.
        shadowOf(main).receiveResult(request, shadowOf(modes).getResultCode(), shadowOf(modes).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void valuesFollowTheCamera() {
        String notConnected = main.getString(R.string.txt_camera_not_connected);
        TextView mode = main.findViewById(R.id.tv_camera_mode_set);
        // With no camera plugged, the mode row shows the Bluetooth hint in blue.
        assertEquals(main.getString(R.string.tips_set_by_bt), mode.getText().toString());
        assertEquals(Color.BLUE, mode.getCurrentTextColor());
        assertEquals(notConnected, text(main, R.id.tv_camera_battry_set));

        camera.setDeviceValue(UVCCameraHandler.CTRL_BATTERY, 80);
        // A negative SD card usage shows as empty text rather than a percentage.
        camera.setDeviceValue(UVCCameraHandler.CTRL_SDCARD_USAGE, -1);
        camera.setCameraVersion("2.1.0");
        // Plugging in updates the tab at once: mode 3 shows as the 2D label and battery 80 shows
        // as 80%.
        UsbDevice device = TestApp.plugCamera();
        assertEquals(main.getString(R.string.set_2d_mode), mode.getText().toString());
        assertEquals("80%", text(main, R.id.tv_camera_battry_set));
        assertEquals("", text(main, R.id.tv_camera_sdcard_usage));
        assertEquals("2.1.0", text(main, R.id.tv_firmware_upgrade));

        camera.setDeviceValue(UVCCameraHandler.CTRL_SDCARD_USAGE, 37);
        // SD card usage is read again only when the tab is shown again, so 37% appears after a
        // switch of tabs.
        main.findViewById(R.id.rl_fragment_album).performClick();
        showSettings();
        assertEquals("37%", text(main, R.id.tv_camera_sdcard_usage));

        // Unplugging resets the values to not connected and puts the mode row back to the
        // Bluetooth hint.
        HostUsb.detach(RuntimeEnvironment.getApplication(), device);
        assertEquals(notConnected, text(main, R.id.tv_camera_sdcard_usage));
        assertEquals(notConnected, text(main, R.id.tv_firmware_upgrade));
        assertEquals(main.getString(R.string.tips_set_by_bt), mode.getText().toString());

        // a settings view that is gone no longer hears the camera
        FragmentManager fm = main.getSupportFragmentManager();
        // After the fragment is removed, plugging in again must not reach it. There is no
        // assertion, so the test passes if nothing throws.
        fm.beginTransaction().remove(fm.findFragmentById(R.id.ly_content)).commitNow();
        TestApp.plugCamera();
    }

    @Test
    public void modeScreenSetsModeOverUsb() {
        UsbDevice device = TestApp.plugCamera();
        // Each pair is a mode row and the value it writes: VR180 gives 4, 3D head gives 1, 3D TV
        // gives 2 and 2D gives 3.
        int[][] rows = {{R.id.rl_vr180_mode, 4}, {R.id.rl_3dhead_mode, 1}, {R.id.rl_3dtv_mode, 2}, {R.id.rl_2d_mode, 3}};
        for (int[] row : rows) {
            main.findViewById(R.id.rl_camera_mode_set).performClick();
            pickMode(main, row[0]);
            assertEquals(row[1], camera.getValue(UVCCameraHandler.CTRL_MODE));
        }
        // The last choice in the loop, 2D, is the one shown, together with a success toast.
        assertEquals(main.getString(R.string.set_2d_mode), text(main, R.id.tv_camera_mode_set));
        assertEquals(main.getString(R.string.tips_setting_succeed), ShadowToast.getTextOfLatestToast());

        // A mode image opens the explanation page; its back returns.
        main.findViewById(R.id.rl_camera_mode_set).performClick();
        SettingsModeActivity modes = opened(main, SettingsModeActivity.class);
        // Tapping a mode image opens an explanation page instead of choosing that mode.
        modes.findViewById(R.id.img_3dtv_mode).performClick();
        SettingsModeViewActivity page = opened(modes, SettingsModeViewActivity.class);
        WebView web = page.findViewById(R.id.web_settings_mode_view);
        assertEquals("https://www.vendor.example/docs/watchMode/index.html", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.rl_settings_mode_view_back).performClick();
        // Back finishes the page without setting a result, so it reports RESULT_CANCELED.
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());

        // The camera is pulled while the mode screen is open: neither USB nor Bluetooth.
        main.findViewById(R.id.rl_camera_mode_set).performClick();
        // The camera is detached between opening the mode screen and making the choice.
        HostUsb.detach(RuntimeEnvironment.getApplication(), device);
        pickMode(main, R.id.rl_vr180_mode);
        assertEquals(main.getString(R.string.tips_camera_disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void preferredResolutionIsPickedStoredAndUsed() {
        main.findViewById(R.id.rl_resolution_settings).performClick();
        // The resolution row opens a single-choice list whose second item is 1080P.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1080P", shadowOf(picker).getItems()[1].toString());
        shadowOf(picker).clickOnItem(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1080P", text(main, R.id.tv_resolution_settings));
        // The choice is stored in LocalParamsSet as well as shown on the row.
        assertEquals(Resolution.RESOLUTION_1080P, LocalParamsSet.getPreferredResolution());

        camera.setDeviceValue(UVCCameraHandler.CTRL_MODE, 1);
        TestApp.plugCamera();
        // CameraActivity is built directly and reads the stored preference for its resolution
        // label.
        CameraActivity screen = Robolectric.buildActivity(CameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView resolution = screen.findViewById(R.id.resolution_value);
        assertEquals(main.getString(R.string.txt_resolution_1080p), resolution.getText().toString());
    }

    @Test
    public void aboutShowsFirmwareAndProductPage() {
        main.findViewById(R.id.rl_camera_about_camera).performClick();
        AboutActivity about = opened(main, AboutActivity.class);
        TextView version = about.findViewById(R.id.tv_firmware_version);
        // With no camera plugged, the about screen shows not connected as its firmware version.
        assertEquals(main.getString(R.string.txt_camera_not_connected), version.getText().toString());

        // The version is set before plugging, so the next about screen reads 3.0.1.
        camera.setCameraVersion("3.0.1");
        TestApp.plugCamera();
        main.findViewById(R.id.rl_camera_about_camera).performClick();
        about = opened(main, AboutActivity.class);
        version = about.findViewById(R.id.tv_firmware_version);
        assertEquals("3.0.1", version.getText().toString());

        // The about row opens a web page, and its back button finishes it with a cancelled result.
        about.findViewById(R.id.rl_about_camera).performClick();
        AboutViewActivity page = opened(about, AboutViewActivity.class);
        WebView web = page.findViewById(R.id.web_about_rennevo);
        assertEquals("http://www.product-site.example", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.rl_aboutview_back).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    @Test
    public void storageCheckWithoutDeviceShowsNoSdCard() {
        // With nothing plugged, the storage check shows a message dialog once the looper is idled.
        main.findViewById(R.id.rl_storage_test).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("未检测到SD卡", shadowOf(dialog).getMessage().toString());
    }
}
