/*
 * Shows and edits the camera settings: mode, battery, SD card usage, firmware version and
 * preferred resolution. Live values come from the shared USBManager handler when a USB camera is
 * open; otherwise only the mode is read, over Bluetooth. updateSettingValues is the single refresh
 * path. It runs on resume, when the fragment is shown again, after a resolution is picked, and on
 * USB open and detach events, which are posted to the UI thread. Mode changes go through
 * SettingsModeActivity, and onActivityResult writes the returned mode to the camera or to the
 * Bluetooth link. The USB listener, Bluetooth link and upgrade executer live from onCreateView
 * until onDestroyView.
 */
package com.rennevo.usbcamera;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.rennevo.bluetooth.BleMaster;
import com.rennevo.usbcamera.upgrade.UpgradeExecuter;
import com.rennevo.utils.LocalParamsSet;
import com.rennevo.utils.Resolution;

import java.util.ArrayList;

import org.apache.commons.codec.binary.StringUtils;

/**
 * Handles clicks for the mode, firmware, resolution and about rows itself; the storage test row
 * has its own listener.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "SettingsFragment";

    private static final boolean DEBUG = true;

    /**
     * Request code matched in onRequestPermissionsResult to retry connectBle once the location
     * permission is granted.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    // camera control codes
    static final int CONTROL_MODE = -2146959360;
    /**
     * handler.getValue on this code gives the SD card usage percentage; a negative result blanks
     * the row.
     */
    static final int CONTROL_SDCARD_USAGE = -2113929216;
    /**
     * Read as the battery percentage and shown without any range check.
     */
    static final int CONTROL_POWER = -2147221504;

    // camera modes
    static final int MODE_3D_HEAD = 1;
    /**
     * These numbers are what refreshCameraMode matches and what onActivityResult writes to the
     * camera or the Bluetooth link; any other value leaves the mode text as it was.
     */
    static final int MODE_3D_TV = 2;
    static final int MODE_2D = 3;
    static final int MODE_VR180 = 4;

    private View rootView;

    private RelativeLayout cameraModeRL;
    private TextView cameraModeTV;
    private TextView batteryTV;
    private TextView sdcardTV;

    private RelativeLayout firmwareUpdateRL;
    private TextView firmwareUpdateTV;

    private RelativeLayout resolutionSetRL;
    private TextView resolutionSetTV;

    private RelativeLayout aboutCameraRL;

    /**
     * Option index 0 is 4K and index 1 is 1080P; updateSettingValues keeps the preselected index
     * in step with the stored preference.
     */
    private OptionsPickerView resolutionPickerView;

    /**
     * Starts hidden in onCreateView; a click runs checkUsbStorage.
     */
    private RelativeLayout storageTestRL;

    private final static int REQUEST_UPGRADE = 1000;
    private final static int REQUEST_ABOUT = 1001;
    /**
     * Of these request codes, only this one is acted on in onActivityResult; the others are only
     * logged there.
     */
    private final static int REQUEST_SETTINGS_MODE = 1002;


    /**
     * Created with the view and used for the camera mode whenever no USB camera is open.
     */
    private BleMaster bleMaster;
    /**
     * Progress dialog for a Bluetooth connect; either connect callback dismisses it.
     */
    private BaseCircleDialog waitingDialog;
    /**
     * Replaced on each firmware row click, after the previous executer has been released.
     */
    private UpgradeExecuter upgradeExecuter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DEBUG) Log.v(TAG, "enter onCreateView");

        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        cameraModeRL = rootView.findViewById(R.id.rl_camera_mode_set);
        cameraModeTV = rootView.findViewById(R.id.tv_camera_mode_set);
        batteryTV = rootView.findViewById(R.id.tv_camera_battry_set);
        sdcardTV = rootView.findViewById(R.id.tv_camera_sdcard_usage);
        firmwareUpdateRL = rootView.findViewById(R.id.rl_firmware_upgrade);
        firmwareUpdateTV = rootView.findViewById(R.id.tv_firmware_upgrade);
        resolutionSetRL = rootView.findViewById(R.id.rl_resolution_settings);
        resolutionSetTV = rootView.findViewById(R.id.tv_resolution_settings);
        aboutCameraRL = rootView.findViewById(R.id.rl_camera_about_camera);


        cameraModeRL.setOnClickListener(this);
        firmwareUpdateRL.setOnClickListener(this);
        aboutCameraRL.setOnClickListener(this);
        resolutionSetRL.setOnClickListener(this);

        storageTestRL = rootView.findViewById(R.id.rl_storage_test);
        storageTestRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUsbStorage();
            }
        });
        // The row starts hidden even though its listener is already set.
        storageTestRL.setVisibility(View.GONE);

        // The picker must exist before onResume calls updateSettingValues, because that method
        // calls setSelectOptions on it.
        initPickerViews();
        // From here until onDestroyView, the fragment is told about USB open and detach events by
        // USBManager.
        USBManager.getInstance().addConnectListener(mUSBActionListener);

        // A new link is created each time the view is created; onDestroyView disconnects it and
        // drops it.
        bleMaster = new BleMaster(getActivity());
        return rootView;
    }

    @Override
    public void onResume() {
        if (DEBUG) Log.v(TAG, "enter onResume");
        // Refreshes on every resume, so values changed in the mode or about screens are shown on
        // return.
        updateSettingValues();
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (DEBUG) Log.v(TAG, "enter onHiddenChanged " + hidden);
        // Hide and show do not run onResume, so a fragment that becomes visible again refreshes
        // here instead.
        if (!hidden) {
            updateSettingValues();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (bleMaster != null) {
            bleMaster.disconnect();
            bleMaster = null;
        }
        if (upgradeExecuter != null) {
            upgradeExecuter.release();
            upgradeExecuter = null;
        }
        // Unregistered after teardown so that later USB events no longer reach this fragment's
        // views.
        USBManager.getInstance().removeConnectListener(mUSBActionListener);
    }

    @Override
    public void onClick(View v) {
        // Fetched once per click; the mode and firmware rows act differently depending on whether
        // it is opened.
        UVCCameraHandler handler = USBManager.getInstance().getHandler();
        switch (v.getId()) {
        case R.id.rl_camera_mode_set:
            // without a USB camera the mode can only be set over bluetooth
            if (!handler.isOpened() && !bleMaster.isConnected()) {
                // The mode screen does not open on this tap. Once the link is up, the mode is
                // shown and a later tap passes the check above.
                connectBle();
                break;
            }

            startActivityForResult(new Intent(getActivity(), SettingsModeActivity.class),
                    REQUEST_SETTINGS_MODE);
            break;
        case R.id.rl_firmware_upgrade:
            // A firmware upgrade needs an opened USB camera; without one, the click does nothing.
            if (!handler.isOpened())
                break;
            if (upgradeExecuter != null) {
                upgradeExecuter.release();
            }
            upgradeExecuter = new UpgradeExecuter(getActivity().getSupportFragmentManager(),
                    getActivity());
            upgradeExecuter.upgrade();
            break;
        case R.id.rl_resolution_settings:
            // Opens preselected at the index set by the last updateSettingValues.
            resolutionPickerView.show();
            break;
        case R.id.rl_camera_about_camera:
            startActivityForResult(new Intent(getActivity(), AboutActivity.class), REQUEST_ABOUT);
            break;
        }
    }

    /**
     * On API 23 and above, coarse location is checked first. If it is missing, it is requested and
     * the method returns; onRequestPermissionsResult calls back here once it is granted.
     */
    private void connectBle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_REQUEST_COARSE_LOCATION);
                return;
            }

            // The callback is set before connect() so that the result reaches it. Both outcomes
            // dismiss the waiting dialog on the UI thread, and a success also shows the mode read
            // from the link.
            bleMaster.setConnectCallback(new BleMaster.BleConnectCallback() {
                @Override
                public void onConnect() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int mode = bleMaster.getCameraMode();
                            refreshCameraMode(mode);
                            waitingDialog.dismiss();
                        }
                    });
                }

                @Override
                public void onConnectFailed() {
                    Toast.makeText(getActivity(), getResources().getString(R.string.tips_bt_connect_failed), Toast.LENGTH_SHORT).show();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waitingDialog.dismiss();
                        }
                    });
                }
            });
            // The dialog cannot be cancelled or dismissed by an outside touch, so it stays up
            // until one of the callbacks above dismisses it.
            waitingDialog = new CircleDialog.Builder()
                    .setCanceledOnTouchOutside(false)
                    .setCancelable(false)
                    .setWidth(0.6f)
                    .setMaxHeight(0.3f)
                    .setProgressText(getResources().getString(R.string.tips_bt_connecting))
                    .setProgressStyle(1)
                    .show(getFragmentManager());

            bleMaster.connect();
        }
    }

    /**
     * The camera rows come from the USB camera or from the fallback. The resolution row always
     * comes from the stored preference: 4K selects picker index 0, and any other value selects 1.
     * For example, a stored 1080P shows its name and selects index 1.
     */
    private void updateSettingValues(boolean isCameraConnected) {
        if (isCameraConnected) {
            updateCameraValues();
        } else {
            hideCameraValues();
        }

        Resolution resolution = LocalParamsSet.getPreferredResolution();
        resolutionSetTV.setText(resolution.getName());

        if (resolution == Resolution.RESOLUTION_4K) {
            resolutionPickerView.setSelectOptions(0);
        } else {
            resolutionPickerView.setSelectOptions(1);
        }
    }

    private void updateSettingValues() {
        // The connection state is taken from whether the shared camera handler is opened.
        boolean isCameraConnected = USBManager.getInstance().getHandler().isOpened();
        updateSettingValues(isCameraConnected);
    }

    /**
     * Reads mode, SD usage, power and firmware version directly from the handler, so it is only
     * called when the handler is opened.
     */
    private void updateCameraValues() {
        UVCCameraHandler handler = USBManager.getInstance().getHandler();
        int mode = (int) handler.getValue(CONTROL_MODE);
        long usage = handler.getValue(CONTROL_SDCARD_USAGE);
        long power = handler.getValue(CONTROL_POWER);
        String mcuVersion = handler.getCameraVersion();

        refreshCameraMode(mode);

        // A usage of 42 shows "42%", while a negative value such as -1 leaves the row empty.
        if (usage >= 0) {
            sdcardTV.setText(String.valueOf(usage) + "%");
        }
        else {
            sdcardTV.setText("");
        }
        batteryTV.setText(String.valueOf(power) + "%");
        firmwareUpdateTV.setText(mcuVersion);
    }

    /**
     * Without a USB camera the mode still comes from Bluetooth if linked; otherwise a blue hint is
     * shown. The three USB-only rows show the not-connected text.
     */
    private void hideCameraValues() {
        if (bleMaster.isConnected()) {
            refreshCameraMode(bleMaster.getCameraMode());
        } else {
            cameraModeTV.setText(getResources().getString(R.string.tips_set_by_bt));
            cameraModeTV.setTextColor(Color.BLUE);
        }

        sdcardTV.setText(getResources().getString(R.string.txt_camera_not_connected));
        batteryTV.setText(getResources().getString(R.string.txt_camera_not_connected));
        firmwareUpdateTV.setText(getResources().getString(R.string.txt_camera_not_connected));
    }

    /**
     * A mode outside the four known values, such as 0, keeps the previous text but still sets the
     * color to gray, which replaces the blue hint.
     */
    private void refreshCameraMode(int mode) {
        switch (mode) {
            case MODE_2D:
                cameraModeTV.setText(getResources().getString(R.string.set_2d_mode));
                break;
            case MODE_VR180:
                cameraModeTV.setText(getResources().getString(R.string.set_VR180_mode));
                break;
            case MODE_3D_HEAD:
                cameraModeTV.setText(getResources().getString(R.string.set_3dhead_mode));
                break;
            case MODE_3D_TV:
                cameraModeTV.setText(getResources().getString(R.string.set_3dtv_mode));
        }
        cameraModeTV.setTextColor(Color.GRAY);
    }

    /**
     * The list order sets the option indices that the listener and updateSettingValues both rely
     * on: index 0 stores 4K, and any other index stores 1080P.
     */
    private void initPickerViews() {
        ArrayList<String> resolutionList = new ArrayList<String>();
        resolutionList.add(Resolution.RESOLUTION_4K.getName());
        resolutionList.add(Resolution.RESOLUTION_1080P.getName());

        resolutionPickerView = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                if (options1 == 0) {
                    LocalParamsSet.setPreferredResolution(Resolution.RESOLUTION_4K);
                } else {
                    LocalParamsSet.setPreferredResolution(Resolution.RESOLUTION_1080P);
                }

                // Rereads the preference, so the row text and the preselected index follow the new
                // choice.
                updateSettingValues();
            }
        })
        .setContentTextSize(20)
        .setTypeface(Typeface.DEFAULT)
        .setLineSpacingMultiplier(2.0f)
        .build();
        resolutionPickerView.setPicker(resolutionList);
    }

    /**
     * Action of the PendingIntent used in checkUsbStorage; nothing in this class receives it, so
     * the user taps the test again after granting.
     */
    private static final String ACTION_USB_PERMISSION = "com.github.mjdev.libaums.USB_PERMISSION";

    /**
     * Ignores onConnect. Detach and open touch views, so they are posted to the UI thread.
     */
    private final USBManager.USBActionListener mUSBActionListener = new USBManager.USBActionListener() {
        @Override
        public void onConnect() {}

        @Override
        public void onDisconnect() {
            Log.v(TAG, "onDisconnect");

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Passes false explicitly instead of querying the handler, because USBManager
                    // notifies listeners before it closes the handler, so isOpened may still be
                    // true here.
                    updateSettingValues(false);
                }
            });
        }

        @Override
        public void onOpened() {
            Log.v(TAG, "onOpened");

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Passes true because this fires from the handler's onOpen callback.
                    updateSettingValues(true);
                }
            });
        }
    };

    /**
     * Tests only the first USB mass storage device. It shows a failure dialog if none is found,
     * and requests permission and returns if access is missing. Otherwise it initializes and
     * closes the device, then reports success.
     */
    private void checkUsbStorage() {
        UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);

        UsbMassStorageDevice[] storageDevices = UsbMassStorageDevice.getMassStorageDevices(getActivity());
        if ( storageDevices.length <= 0 ) {
            new CircleDialog.Builder()
                    .setTitle("检查失败")
                    .setWidth(0.5f)
                    .setText("未检测到SD卡")
                    .setPositive("确定", null)
                    .show(getActivity().getSupportFragmentManager());
            return ;
        }

        UsbMassStorageDevice device = storageDevices[0];
        UsbDevice usbDevice = device.getUsbDevice();

        if ( !usbManager.hasPermission(usbDevice) ) {
            Toast.makeText(getActivity(), "当前没有权限访问U盘，请授予权限后再次点击测试", Toast.LENGTH_SHORT).show();
            PendingIntent permissionIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent(ACTION_USB_PERMISSION), 0);
            usbManager.requestPermission(usbDevice, permissionIntent);
            return ;
        }

        // initialize device
        try {
            // Any exception from init is reported with its message, and the device is closed
            // before returning.
            device.init();
        } catch (Exception e) {
            new CircleDialog.Builder()
                    .setTitle("检查失败")
                    .setWidth(0.5f)
                    .setText("失败原因：" + e.getMessage())
                    .setPositive("确定", null)
                    .show(getActivity().getSupportFragmentManager());
            Log.e(TAG, "Catch exception when test storage. ", e);
            device.close();
            return ;
        }
        // The device is closed right after a successful init; the test only checks that init
        // succeeds.
        device.close();

        new CircleDialog.Builder()
                .setTitle("检查成功")
                .setWidth(0.5f)
                .setText("U盘模式可以正常访问")
                .setPositive("确定", null)
                .show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Denied or empty results do nothing, so the user has to tap the mode row again to retry.
        if ( requestCode == PERMISSION_REQUEST_COARSE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
            connectBle();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (DEBUG) Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);

        // Only the mode screen's result is handled here.
        if (requestCode == REQUEST_SETTINGS_MODE) {
            // SettingsModeActivity returns RESULT_CANCELED from its back row.
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }

            // Result codes other than OK and CANCELED are ignored.
            if (resultCode == Activity.RESULT_OK) {
                String mode = data.getStringExtra("MODE");
                if (DEBUG) Log.d(TAG, "Setting mode: " + mode);

                // Maps the MODE extra to a mode number; an unrecognized or missing string returns
                // without changing anything.
                int settingMode = 0;
                if (StringUtils.equals(mode, "VR180")) {
                    settingMode = MODE_VR180;
                } else if (StringUtils.equals(mode, "3DHEAD")) {
                    settingMode = MODE_3D_HEAD;
                } else if (StringUtils.equals(mode, "3DTV")) {
                    settingMode = MODE_3D_TV;
                } else if (StringUtils.equals(mode, "2D")) {
                    settingMode = MODE_2D;
                } else {
                    // unknown mode
                    return;
                }

                UVCCameraHandler handler = USBManager.getInstance().getHandler();
                // The USB camera takes precedence over Bluetooth. The value is written only if it
                // differs: a device reporting 3 with "VR180" chosen gets setValue(CONTROL_MODE,
                // 4). The refresh then rereads the value from the device.
                if (handler != null && handler.isOpened()) {
                    long modeInDevice = handler.getValue(CONTROL_MODE);
                    if (modeInDevice != settingMode) {
                        handler.setValue(CONTROL_MODE, settingMode);
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.tips_setting_succeed), Toast.LENGTH_SHORT).show();
                    updateSettingValues();
                } else if (bleMaster.isConnected()) {
                    // On the Bluetooth path the row shows the chosen mode directly instead of
                    // rereading it from the camera.
                    int modeInCamera = bleMaster.getCameraMode();
                    if (modeInCamera != settingMode) {
                        bleMaster.setCameraMode(settingMode);
                    }
                    refreshCameraMode(settingMode);
                    Toast.makeText(getActivity(), getResources().getString(R.string.tips_setting_succeed), Toast.LENGTH_SHORT).show();
                } else {
                    // With neither link available, nothing is written and only a toast is shown.
                    Toast.makeText(getActivity(), getResources().getString(R.string.tips_camera_disconnected), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
