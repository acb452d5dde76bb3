/*
 * Runs a camera firmware upgrade as a chain of checks in upgrade(), where each check either passes
 * or shows a dialog (or starts an asynchronous step) and returns false. The asynchronous steps
 * call upgrade() again when they finish: the Retrofit version fetch, the user's confirmation and
 * the USB storage permission broadcast. So the whole chain is re-run from the top, with shared
 * fields remembering what is already done. doUpgrade downloads the firmware on a background thread
 * into an "upload" directory on the first USB mass storage device and then signals the camera to
 * start. Completion is detected when the camera reconnects while a progress dialog is still held.
 */
package com.rennevo.usbcamera.upgrade;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileOutputStream;
import com.github.mjdev.libaums.partition.Partition;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.params.ButtonParams;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.rennevo.usbcamera.R;
import com.rennevo.usbcamera.USBManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UpgradeExecuter {
    /**
     * When true, logs the storage device count, the downloaded file size and connect events at
     * verbose level.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "UpgradeExecuter";
    /**
     * Used both as the PendingIntent action in checkPermission and as the receiver's filter, so a
     * permission answer comes back to usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.github.mjdev.libaums.USB_PERMISSION";

    private Activity baseActivity;
    private FragmentManager fragmentManager;

    /**
     * Also serves as the in-progress flag read by onConnect: it is non-null while a download,
     * upload or executing dialog is held, and set to null on failure or after the camera
     * reconnects.
     */
    private BaseCircleDialog dialogFragment;  // 升级过程中显示的进度弹窗

    private UVCCameraHandler cameraHandler;
    private UsbMassStorageDevice usbDevice;

    private String newVersion;              // 从服务器获取的最新版本号
    private String firmwareUrl;             // 从服务器获取的下载地址
    /**
     * Nothing resets this, so once the user confirms, later upgrade() passes on this executer skip
     * the version prompt.
     */
    private boolean isCheckedVersion = false;       // 是否已经校验过版本号

    public UpgradeExecuter(FragmentManager fm, Activity activity) {
        baseActivity = activity;
        fragmentManager = fm;

        baseActivity.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));

        // The handler is cached once here for the checks, while doUpgrade asks USBManager for the
        // handler again when it triggers the camera.
        cameraHandler = USBManager.getInstance().getHandler();
        USBManager.getInstance().addConnectListener(mUSBActionListener);
    }

    /** Unregisters what the constructor registered; the executer is not used after this. */
    public void release() {
        baseActivity.unregisterReceiver(usbReceiver);
        USBManager.getInstance().removeConnectListener(mUSBActionListener);
    }

    /**
     * Safe to call repeatedly; a typical run is: camera opened, newVersion null so a fetch starts
     * and this returns. The fetch callback re-enters, a differing version shows a prompt and this
     * returns again. Confirming re-enters, and missing storage permission triggers a request. The
     * grant broadcast re-enters, checkUpgrade sees status 0, and doUpgrade runs.
     */
    public void upgrade() {
        // 1\ 检查相机设备是否已连接
        if (!checkConnected()) {
            return;
        }

        // 2\ 检查相机设备的版本是否与升级文件匹配，并弹窗提示更新当前或最新版本号
        if (!checkVersion()) {
            return;
        }

        // 3\ 确认SDcard状态是否正常(需要SDcard用来做网络写数据的缓存)
        if (!checkPermission()) {
            return;
        }

        // Asks the camera itself whether it is ready to accept an upgrade.
        if (!checkUpgrade()) {
            return;
        }

        // 4\ 确定以上条件都满足，执行SD卡写数据、相机执行升级
        doUpgrade();
    }

    // 读取U盘权限广播
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice usbDevice = intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    //user choose YES for your previously popup window asking for grant permission.
                    if (null != usbDevice) {
                        upgrade();
                    }
                }
            }
        }
    };


    /**
     * Reports success only while the cached camera handler is opened; otherwise a failure dialog
     * is shown and the chain stops.
     */
    private boolean checkConnected() {
        if (cameraHandler.isOpened()) {
            return true;
        }

        new CircleDialog.Builder()
                .setTitle(baseActivity.getResources().getString(R.string.tips_upgrade_failed))
                .setWidth(0.5f)
                .setText(baseActivity.getResources().getString(R.string.tips_camera_disconnected))
                .setPositive(baseActivity.getResources().getString(R.string.tips_confirm), null)
                .show(fragmentManager);

        return false;
    }

    /**
     * Returns true only after the user has confirmed an upgrade. Every other outcome returns
     * false: a pending fetch, an open confirmation prompt, or the "already newest" dialog.
     */
    private boolean checkVersion() {
        if (isCheckedVersion) {
            return true;
        }

        // After a failed fetch newVersion stays null, so the next upgrade() call fetches again.
        if (newVersion == null) {
            getNewVersion();
            return false;
        }

        String currentVersion = cameraHandler.getCameraVersion();
        // Any difference counts, not just an older camera version. For example, camera "1.2"
        // against server "1.3" prompts, and so does "1.4" against "1.3"; only identical strings
        // reach the "already new version" dialog.
        if (!StringUtils.equals(currentVersion, newVersion)) {
            Resources resources = baseActivity.getResources();
            String text = resources.getString(R.string.tips_upgrade_current_version) + currentVersion + "\n"
                    + resources.getString(R.string.tips_upgrade_new_version) + newVersion + "\n"
                    + resources.getString(R.string.tips_start_upgrade);

            new CircleDialog.Builder()
                    .setCanceledOnTouchOutside(false).setCancelable(false)
                    .setTitle(resources.getString(R.string.tips_upgrade_confirm))
                    .setText(text)
                    .setWidth(0.5f)
                    .setNegative(resources.getString(R.string.tips_cancel), null)
                    .setPositive(resources.getString(R.string.tips_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            baseActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The flag is set before re-entering so that checkVersion
                                    // returns true on this next pass instead of prompting again.
                                    isCheckedVersion = true;
                                    upgrade();
                                }
                            });
                        }
                    })
                    .configPositive(new ConfigButton() {
                        @Override
                        public void onConfig(ButtonParams params) {
                        }
                    })
                    .show(fragmentManager);
            return false;

        }

        new CircleDialog.Builder()
                .setTitle(baseActivity.getResources().getString(R.string.tips_upgrade_failed))
                .setWidth(0.5f)
                .setText(baseActivity.getResources().getString(R.string.tips_upgrade_already_new_version))
                .setPositive(baseActivity.getResources().getString(R.string.tips_confirm), null)
                .show(fragmentManager);
        return false;
    }

    /**
     * Finds USB mass storage devices and works with the first one. With no device it shows a
     * dialog. Without permission it requests it and returns false, and usbReceiver resumes on a
     * grant.
     */
    private boolean checkPermission() {
        final UsbManager usbManager = (UsbManager) baseActivity.getSystemService(Context.USB_SERVICE);
        UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(baseActivity);
        if (DEBUG) Log.v(TAG, "USB device length: " + devices.length);
        if (devices.length <= 0) {
            new CircleDialog.Builder()
                    .setTitle(baseActivity.getResources().getString(R.string.tips_upgrade_failed))
                    .setWidth(0.5f)
                    .setText(baseActivity.getResources().getString(R.string.tips_has_no_sdcard))
                    .setPositive(baseActivity.getResources().getString(R.string.tips_confirm), null)
                    .show(fragmentManager);
            return false;
        }

        UsbMassStorageDevice device = devices[0]; //we only use the first device
        if (!usbManager.hasPermission(device.getUsbDevice())) {
            // The broadcast carries ACTION_USB_PERMISSION, which matches the filter registered in
            // the constructor.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(baseActivity, 0,
                    new Intent(ACTION_USB_PERMISSION), 0);
            usbManager.requestPermission(device.getUsbDevice(), permissionIntent);
            return false;
        }

        // Stored for getUsbDirectory, which initializes it, and for doUpgrade, which closes it.
        usbDevice = device;
        return true;
    }

    private boolean checkUpgrade() {
        // 查询相机的升级状态，返回0时才允许升级
        long upgradeStatus = cameraHandler.getValue(-2080374784);
        // Any nonzero status, negative or positive, blocks the upgrade with a failure dialog.
        if (0 == upgradeStatus) {
            return true;
        }

        new CircleDialog.Builder()
                .setTitle(baseActivity.getResources().getString(R.string.tips_upgrade_failed))
                .setWidth(0.5f)
                .setText(baseActivity.getResources().getString(R.string.tips_upgrade_check_failed))
                .setPositive(baseActivity.getResources().getString(R.string.tips_confirm), null)
                .show(fragmentManager);
        return false;
    }

    /**
     * Resolves the target directory and URL synchronously, then does the network and USB file work
     * on a new thread. The storage device is closed on the early return and in the thread's
     * finally block.
     */
    private void doUpgrade() {
        final UsbFile uploadDir = getUsbDirectory();
        final String path = firmwareUrl;

        // The path is null when the server response had no URL. The directory is null when the
        // first partition's root has no entry named "upload" or when reading the device failed.
        if (null == path || null == uploadDir) {
            new CircleDialog.Builder()
                    .setTitle(baseActivity.getResources().getString(R.string.tips_upgrade_failed))
                    .setWidth(0.5f)
                    .setText(baseActivity.getResources().getString(R.string.tips_upgrade_check_failed))
                    .setPositive(baseActivity.getResources().getString(R.string.tips_confirm), null)
                    .show(fragmentManager);
            usbDevice.close();
            return;
        }

        // 1\ 通过网络获取服务器上最新的升级包，并写入文件系统的一个临时空间
        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection connection = null;
                InputStream inputStream = null;
                UsbFileOutputStream outputStream = null;

                try {
                    // Three progress dialogs replace each other in order (downloading, uploading,
                    // executing), and each earlier one is dismissed before the next is stored.
                    dialogFragment = new CircleDialog.Builder()
                            .setCanceledOnTouchOutside(false).setCancelable(false)
                            .setWidth(0.6f).setMaxHeight(0.3f)
                            .setProgressText(baseActivity.getResources().getString(R.string.tips_upgrade_downloading))
                            .setProgressStyle(1)
                            .show(fragmentManager);

                    URL url = new URL(path);
                    connection = (HttpURLConnection) url.openConnection();
                    // Both the connect and each read time out after 5000 ms. A stall longer than
                    // that throws into the catch, which shows the failure dialog.
                    connection.setReadTimeout(5000);
                    connection.setConnectTimeout(5000);
                    connection.setRequestProperty("Charset", "UTF-8");
                    connection.setRequestMethod("GET");

                    // Only 200 proceeds; any other code becomes an IOException and takes the same
                    // failure path as a network error.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        inputStream = connection.getInputStream();

                        // 查找已存在的文件，使用固定文件名之前先删除
                        UsbFile[] files = uploadDir.listFiles();
                        // Any earlier copy with the fixed name is deleted first, so the file
                        // created below holds only this download.
                        if (files != null && files.length > 0) {
                            for (UsbFile file : files) {
                                if (file.getName().equals("Rennevo-Nano-Firmware-Upgrade.tar.gz")) {
                                    file.delete();
                                }
                            }
                        }

                        dialogFragment.dismiss();
                        dialogFragment = new CircleDialog.Builder()
                                .setCanceledOnTouchOutside(false).setCancelable(false)
                                .setWidth(0.6f).setMaxHeight(0.3f)
                                .setProgressText(baseActivity.getResources().getString(R.string.tips_upgrade_uploading))
                                .setProgressStyle(1)
                                .show(fragmentManager);

                        UsbFile file = uploadDir.createFile("Rennevo-Nano-Firmware-Upgrade.tar.gz");
                        outputStream = new UsbFileOutputStream(file);
                        if (inputStream != null) {
                            // Only the count returned by each read is written, since the last
                            // chunk is usually partial. For example, a 2500-byte download is
                            // written as 1024, 1024 and 452 bytes.
                            int len = 1024;
                            byte[] buf = new byte[len];
                            while ((len = inputStream.read(buf)) != -1) {
                                outputStream.write(buf, 0, len);
                            }
                        }
                        outputStream.flush();
                        outputStream.close();
                        if (DEBUG) Log.v(TAG, "Download file finished. file size: " + file.getLength());

                        dialogFragment.dismiss();
                        dialogFragment = new CircleDialog.Builder()
                                .setCanceledOnTouchOutside(false).setCancelable(false)
                                .setWidth(0.6f).setMaxHeight(0.3f)
                                .setProgressText(baseActivity.getResources().getString(R.string.tips_upgrade_executing))
                                .setProgressStyle(1)
                                .show(fragmentManager);

                        // 通知相机开始执行升级
                        UVCCameraHandler handler = USBManager.getInstance().getHandler();
                        handler.getValue(-2013265920);
                    } else {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                } catch (Exception e) {
                    if (outputStream != null) {
                        try { outputStream.close(); } catch (IOException ignored) {}
                    }
                    dialogFragment.dismiss();
                    dialogFragment = null;

                    new CircleDialog.Builder()
                            .setTitle(baseActivity.getResources().getString(R.string.tips_upgrade_failed))
                            .setWidth(0.5f)
                            .setText(baseActivity.getResources().getString(R.string.tips_doupgrade_failed))
                            .setPositive(baseActivity.getResources().getString(R.string.tips_confirm), null)
                            .show(fragmentManager);
                } finally {
                    // Runs on success and failure alike, releasing the HTTP connection and the
                    // storage device opened by getUsbDirectory.
                    if (connection != null) connection.disconnect();
                    usbDevice.close();
                }
            }
        }).start();
    }

    /**
     * A camera connect only counts as upgrade completion while dialogFragment is held, which is
     * from the first progress dialog until success or failure.
     */
    private final USBManager.USBActionListener mUSBActionListener = new USBManager.USBActionListener() {
        @Override
        public void onConnect() {
            if (DEBUG) Log.v(TAG, "onConnect");
            // only a reconnect after the upgrade was started finishes it
            if (dialogFragment == null) {
                return;
            }

            baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread, since the field may have changed between the
                    // outer check and this run.
                    if (dialogFragment != null) {
                        dialogFragment.dismiss();
                    }
                    dialogFragment = null;
                }
            });

            Toast.makeText(baseActivity, baseActivity.getResources().getString(R.string.tips_upgrade_finished), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDisconnect() {
        }

        @Override
        public void onOpened() {
        }
    };

    /**
     * Builds a Retrofit client on each call, with Gson turning the JSON reply into FirmwareInfo
     * and callbacks posted to the activity's UI thread. A successful body fills newVersion and
     * firmwareUrl and re-enters upgrade(), where checkVersion now compares versions.
     */
    private void getNewVersion() {
        Retrofit retrofit = new Retrofit.Builder()
                // 设置网络请求的Url地址
                .baseUrl("http://www.update.example/")
                // 设置数据解析器
                .addConverterFactory(GsonConverterFactory.create())
                // callbacks on the main thread, as Retrofit does on Android (elsewhere it would use OkHttp's)
                .callbackExecutor(baseActivity::runOnUiThread)
                .build();
        GetRequest_Interface request = retrofit.create(GetRequest_Interface.class);
        Call<FirmwareInfo> call = request.getCall();
        call.enqueue(new Callback<FirmwareInfo>() {
            @Override
            public void onResponse(Call<FirmwareInfo> call, Response<FirmwareInfo> response) {
                // Retrofit leaves the body null for non-2xx replies, so a 404 reaches onFailure as
                // "HTTP 404". The dialog shows a fixed text either way.
                if (response.body() == null) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                newVersion = response.body().getVersion();
                firmwareUrl = response.body().getUrl();
                Log.v(TAG, "new firmware version: " + newVersion + ", url: " + firmwareUrl);

                UpgradeExecuter.this.upgrade();
            }

            @Override
            public void onFailure(Call<FirmwareInfo> call, Throwable t) {

                new CircleDialog.Builder()
                        .setTitle(baseActivity.getResources().getString(R.string.tips_upgrade_failed))
                        .setWidth(0.5f)
                        .setText(baseActivity.getResources().getString(R.string.tips_upgrade_download_failed))
                        .setPositive(baseActivity.getResources().getString(R.string.tips_confirm), null)
                        .show(fragmentManager);
            }
        });
    }

    /**
     * Needs usbDevice set by checkPermission. It initializes the device, reads only the first
     * partition's root directory and returns the first entry named exactly "upload". It returns
     * null when no entry matches or an IOException occurs.
     */
    private UsbFile getUsbDirectory() {
        try {
            usbDevice.init();

            // Only uses the first partition on the device
            final Partition partition = usbDevice.getPartitions().get(0);
            final FileSystem currentFs = partition.getFileSystem();

            final UsbFile root = currentFs.getRootDirectory();
            UsbFile[] list = root.listFiles();

            // Every root entry name is logged until a match is found.
            for (UsbFile file : list) {
                Log.d(TAG, file.getName());

                if (file.getName().equals("upload")) {
                    return file;
                }
            }
        } catch (IOException ex) {
            Log.v(TAG, "Catch IOException when getUsbDirectory", ex);
        }

        return null;
    }
}
