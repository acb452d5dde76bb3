/*
 * Exercises the Bluetooth path of the settings tab, and the BleMaster client, against a
 * BtCameraPeer that holds named values such as cameraMode and usbMode. Each test starts
 * MainActivity with BLUETOOTH_CONNECT granted, opens the settings tab, and closes the peer
 * afterwards. The tests cover the location request that a mode-row click makes, reading and
 * setting the mode through the mode screen, a failed connect when the peer is closed, and direct
 * BleMaster calls. The direct calls include a -1 timeout result and the loss of the link.
 */
package com.rennevo.usbcamera;

import static com.rennevo.TestApp.await;
import static com.rennevo.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.rennevo.TestApp;
import com.rennevo.bluetooth.BleMaster;
import com.rennevo.host.BtCameraPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Job 17 (Bluetooth) and job 16's Bluetooth branch, against the camera peer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private MainActivity main;
    private BtCameraPeer camera;

    @Before
    public void setUp() throws Exception {
        main = TestApp.startMain();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The peer answers at a fixed Bluetooth address and starts in mode 1, which is read back
        // as the 3D-head label after connecting.
        camera = new BtCameraPeer("00:11:22:33:44:55");
        camera.put("cameraMode", 1);
        // The settings tab is shown before each test because every mode row lives there.
        main.findViewById(R.id.rl_fragment_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The peer is closed after each test, whether it passed or failed.
        camera.close();
    }

    @Test
    public void modeRowAsksLocationConnectsReadsAndSetsMode() throws Exception {
        main.findViewById(R.id.rl_camera_mode_set).performClick();
        // The first click only asks for coarse location, and the shadow records that request.
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        // The permission is granted in the shadow and onRequestPermissionsResult is called by
        // hand, which replays the system's answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        // A waiting dialog covers the connect and the read, and the test waits until it is
        // dismissed.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertNotNull(waiting);
        await(() -> !waiting.isShowing());
        assertEquals(main.getString(R.string.set_3dhead_mode), text(main, R.id.tv_camera_mode_set));

        // Connected and no USB camera: the mode screen sets the mode over Bluetooth.
        main.findViewById(R.id.rl_camera_mode_set).performClick();
        // With no USB camera plugged, the choice goes over Bluetooth, so the peer's cameraMode
        // becomes 2.
        SettingsTest.pickMode(main, R.id.rl_3dtv_mode);
        assertEquals(2, (int) camera.get("cameraMode"));
        assertEquals(main.getString(R.string.set_3dtv_mode), text(main, R.id.tv_camera_mode_set));

        // Shown again, the tab re-reads the mode over Bluetooth.
        camera.put("cameraMode", 3);
        // Leaving the settings tab and returning triggers a fresh read over Bluetooth, so the new
        // mode 3 appears as the 2D label.
        main.findViewById(R.id.rl_fragment_album).performClick();
        main.findViewById(R.id.rl_fragment_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.set_2d_mode), text(main, R.id.tv_camera_mode_set));
    }

    @Test
    public void cameraOutOfReachGivesConnectFailed() throws Exception {
        // The peer is closed first, so the connect cannot reach it.
        camera.close();
        // Location is granted up front, so the click connects directly without asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main.findViewById(R.id.rl_camera_mode_set).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog waiting = ShadowDialog.getLatestDialog();
        await(() -> !waiting.isShowing());
        assertEquals(main.getString(R.string.tips_bt_connect_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestsReturnWhatTheCameraAnswersOrTimeOut() throws Exception {
        // BleMaster is used directly here rather than through the settings tab.
        BleMaster master = new BleMaster(main);
        master.connect();
        await(master::isConnected);
        master.setCameraMode(4);
        assertEquals(4, (int) camera.get("cameraMode"));
        // The read returns what the peer holds, which is 4 after the set.
        assertEquals(4, master.getCameraMode());
        // The camera holds no USB mode yet, so it never answers: the timeout result.
        assertEquals(-1, master.getUsbMode());
        camera.put("usbMode", 1);
        master.setUsbMode(2);
        assertEquals(2, master.getUsbMode());
        camera.close(); // powered off: the link drops
        await(() -> !master.isConnected());
        // Calling disconnect after the link has already dropped still leaves the client
        // disconnected.
        master.disconnect();
        assertFalse(master.isConnected());
    }
}
