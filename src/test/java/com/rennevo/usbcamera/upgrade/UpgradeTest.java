/*
 * Exercises the firmware upgrade and the USB storage check on the settings screen under
 * Robolectric. A local firmware server acts as the HTTP proxy, and the camera and disk devices are
 * attached and detached through HostUsb. setUp fills a 150,000-byte image from a fixed seed,
 * starts the server offering version 2.0.0, clears the recorded permission requests, plugs the
 * camera and opens settings. tearDown closes the server and clears the proxy properties.
 * startUpgrade, click and nextDialog share the dialog field: nextDialog waits for a dialog other
 * than the one last stored and stores it, and click presses that dialog's positive button.
 */
package com.rennevo.usbcamera.upgrade;

import static com.rennevo.TestApp.await;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.View;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.UsbFile;
import com.rennevo.TestApp;
import com.rennevo.host.FirmwareServer;
import com.rennevo.host.HostDisk;
import com.rennevo.host.HostUsb;
import com.rennevo.host.ShadowUsbPermission;
import com.rennevo.usbcamera.MainActivity;
import com.rennevo.usbcamera.R;
import com.rennevo.usbcamera.USBManager;
import com.serenegiant.usbcameracommon.AbstractUVCCameraHandler;
import com.serenegiant.usbcameracommon.UVCCameraHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Jobs 19 (firmware upgrade from Settings) and 21 (USB storage check), against the update server
 * stand-in (reached as the HTTP proxy) and the camera's USB storage stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostDisk.Connection.class, ShadowUsbPermission.class})
public class UpgradeTest {
    // Device path of the disk attached in most tests. The storage check adds a second path so its
    // two disks differ.
    private static final String DISK = "/dev/bus/usb/001/003";
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] firmware = new byte[150_000];
    private FirmwareServer server;
    private MainActivity main;
    private UsbDevice camera;
    private AlertDialog dialog;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same firmware bytes on every run, so the bytes read back can be
        // compared exactly.
        new Random(19).nextBytes(firmware);
        server = new FirmwareServer(0, "2.0.0", firmware);
        server.useAsProxy();
        ShadowUsbPermission.clear();
        main = TestApp.startMain();
        camera = TestApp.plugCamera();
        // Opening settings and idling the looper makes the firmware and storage rows exist before
        // tests look them up.
        main.findViewById(R.id.rl_fragment_settings).performClick();
        idle();
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void upgradeAsksStoragePermissionWritesFirmwareAndToastsOnReconnect() throws Exception {
        // The disk is attached without permission, so the upgrade must request it; the next
        // assertions check that exactly this disk was asked for.
        UsbDevice disk = new HostDisk(DISK, true).device();
        HostUsb.attach(app, disk, false);
        String confirm = startUpgrade();
        assertTrue(confirm, confirm.contains("Current version: 1.0.0\nNew version: 2.0.0"));
        // Registered before the confirm click so a camera close during the upgrade is not missed.
        AtomicBoolean rebooting = watchCameraClose();
        click();
        assertEquals(Collections.singletonList(disk), ShadowUsbPermission.requested());

        // Granting the permission lets the upgrade go on. The test waits until the camera closes,
        // then reads the uploaded file back and compares it byte for byte.
        ShadowUsbPermission.answer(app, true);
        await(rebooting::get);
        assertArrayEquals(firmware, readUpload());
        // the camera restarts with the new firmware: it leaves the bus and comes back
        HostUsb.detach(app, camera);
        TestApp.plugCamera();
        assertEquals("Upgrade finished.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeStopsWithADialog() throws Exception {
        // The handler's camera version is compared with the server's 2.0.0. An equal version ends
        // at once with the newest-firmware dialog; 1.0.0 leads to a confirm dialog.
        UVCCameraHandler handler = USBManager.getInstance().getHandler();
        handler.setCameraVersion("2.0.0");
        assertEquals("The camera already has the newest firmware.", startUpgrade());
        handler.setCameraVersion("1.0.0");
        startUpgrade();
        click();
        // With no disk attached, confirming ends in the SD card dialog.
        assertEquals("No SD card found in the camera.", nextDialog());

        HostUsb.attach(app, new HostDisk(DISK, true).device(), true);
        // The disk is present with permission, but the upgrade status control set to 1 makes the
        // check end in its own failure dialog.
        handler.setDeviceValue(UVCCameraHandler.CTRL_UPGRADE_STATUS, 1);
        startUpgrade();
        click();
        assertEquals("Could not check for a firmware update.", nextDialog());

        startUpgrade();
        // The camera is unplugged between the confirm dialog and the click, so the click reports
        // it as not connected.
        HostUsb.detach(app, camera);
        click();
        assertEquals("The camera is not connected.", nextDialog());
        // Tapping the row while that dialog shows must not open another; the latest dialog stays
        // the same object.
        main.findViewById(R.id.rl_firmware_upgrade).performClick();
        idle();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // Replugging must show the plain attach toast, not "Upgrade finished." Exactly one libaums
        // permission receiver may be registered, so the failed checks left no extra receivers
        // behind.
        TestApp.plugCamera();
        // the checks that ended in a dialog left nothing behind that reports an upgrade
        assertEquals("USB camera attached", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("com.github.mjdev.libaums.USB_PERMISSION")).count());

        // With the server gone, a tap fails straight away with the download dialog, with no
        // confirm step.
        server.close();
        main.findViewById(R.id.rl_firmware_upgrade).performClick();
        assertEquals("Firmware download failed.", nextDialog());
    }

    @Test
    public void serverErrorsEndInADialog() throws Exception {
        server.close();
        // A server with no version and no firmware fails the first request. The next server has a
        // version but no firmware, so the failure moves to after the confirm click.
        server = new FirmwareServer(0, null, null);
        server.useAsProxy();
        assertEquals("Firmware download failed.", startUpgrade());

        server.close();
        server = new FirmwareServer(0, "2.0.0", null);
        server.useAsProxy();
        HostUsb.attach(app, new HostDisk(DISK, true).device(), true);
        startUpgrade();
        click();
        assertEquals("The camera could not start the upgrade.", nextDialog());
    }

    @Test
    public void storageCheckShowsWhatTheCardAnswers() throws Exception {
        View row = main.findViewById(R.id.rl_storage_test);
        // The row starts hidden, yet performClick still runs its handler.
        assertEquals(View.GONE, row.getVisibility());
        UsbDevice empty = new HostDisk(DISK, false).device();
        // This disk is attached with permission. The failure dialog shows the CSW status it
        // answered.
        HostUsb.attach(app, empty, true);
        row.performClick();
        assertEquals("失败原因：Unsuccessful Csw status: 1", nextDialog());
        HostUsb.detach(app, empty);

        UsbDevice disk = new HostDisk("/dev/bus/usb/001/004", true).device();
        // Attached without permission: the first click only toasts and requests permission. After
        // granting it, a second click shows the success dialog.
        HostUsb.attach(app, disk, false);
        row.performClick();
        assertEquals("当前没有权限访问U盘，请授予权限后再次点击测试", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(disk), ShadowUsbPermission.requested());
        ShadowUsbPermission.answer(app, true);
        row.performClick();
        assertEquals("U盘模式可以正常访问", nextDialog());
    }

    /** Taps the firmware row and returns the text of the dialog that follows the version request. */
    private String startUpgrade() throws Exception {
        main.findViewById(R.id.rl_firmware_upgrade).performClick();
        return nextDialog();
    }

    private void click() {
        // Presses the dialog stored by the last nextDialog; idling then runs what the click
        // posted.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for a new dialog with a message and returns the message. */
    private String nextDialog() throws Exception {
        // Remembering the previous dialog keeps a stale one from being returned. The await polls
        // until a different, showing dialog with a message appears, passing over dialogs without
        // one.
        AlertDialog before = dialog;
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != before && d != null && d.isShowing() && shadowOf(d).getMessage() != null;
        });
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Set once the camera closes, as it does when the upgrade trigger restarts it. */
    private static AtomicBoolean watchCameraClose() {
        // The flag is read later through await, so a close reported at any point after
        // registration is seen.
        AtomicBoolean closed = new AtomicBoolean();
        USBManager.getInstance().getHandler().addCallback(new AbstractUVCCameraHandler.CameraCallback() {
            public void onOpen() {}
            public void onClose() { closed.set(true); }
            public void onStartPreview() {}
            public void onStopPreview() {}
            public void onStartRecording() {}
            public void onStopRecording() {}
            public void onError(Exception e) {}
        });
        return closed;
    }

    /** The firmware file in the card's upload folder, read back through a new libaums session. */
    private byte[] readUpload() throws Exception {
        // Opens a fresh session on the first mass-storage device and searches the first
        // partition's root for the upload path. It reads the whole file into a buffer sized from
        // its length, then closes the session.
        UsbMassStorageDevice disk = UsbMassStorageDevice.getMassStorageDevices(app)[0];
        disk.init();
        UsbFile file = disk.getPartitions().get(0).getFileSystem().getRootDirectory()
                .search("upload/Rennevo-Nano-Firmware-Upgrade.tar.gz");
        ByteBuffer bytes = ByteBuffer.allocate((int) file.getLength());
        file.read(0, bytes);
        disk.close();
        return bytes.array();
    }

    // Runs every task queued on the main looper, so effects of clicks are visible before the next
    // assertion.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
