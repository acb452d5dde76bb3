/*
 * Hosts the bottom bar and the album and settings fragments, switches between them, and does
 * app-wide start-up work. Taps on the bar go through one listener that maps view ids to the
 * indices 0, 1 and 2 and calls changeFragment, which tracks the shown index in mCurrentFragment.
 * onCreate shows the album first and installs CrashHandler as the default uncaught-exception
 * handler. It then requests storage, audio and camera permissions if any is missing, and
 * initialises the USBManager singleton and LocalParamsSet. The activity also serves as
 * CameraDialog's parent by handing out the singleton's USBMonitor.
 */
package com.rennevo.usbcamera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;
import com.rennevo.utils.LocalParamsSet;
import com.rennevo.utils.SensorPortraitAppCompatActivity;

public class MainActivity extends SensorPortraitAppCompatActivity implements CameraDialog.CameraDialogParent {
    private static final boolean DEBUG = false;
    private static final int REQUEST_CAMERA_ACTIVITY = 1000;
    /**
     * Request code passed with all three permissions at once in onCreate.
     */
    private static final int PERMISSION_REQUEST_STORAGE_AUDIO_CAMERA = 1;

    private static final String TAG = "MainActivity";

    private FragmentManager fManager;
    private Fragment albumFragment,cameraFragment,settingsFragment;
    private RelativeLayout mAlbumRL, mCameraRL, mSettingsRL;
    private ImageView mAlbumIV, mSettingsIV;
    private TextView mAlbumTV, mSettingsTV;

    /**
     * Index of the fragment currently shown: 0 for album, 2 for settings, and -1 before the first
     * change. It is never set to 1, since that index starts an activity instead.
     */
    private int mCurrentFragment = -1;

    private View.OnClickListener mChangeFragmentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The ids of a container, its icon and its label all map to the same index; any other
            // id returns without a change.
            int nextFragment = 0;
            switch (v.getId()) {
                case R.id.rl_fragment_album:
                case R.id.tv_album:
                case R.id.image_album:
                    nextFragment = 0;
                    break;
                case R.id.rl_fragment_camera:
                case R.id.image_camera:
                    nextFragment = 1;
                    break;
                case R.id.rl_fragment_settings:
                case R.id.tv_settings:
                case R.id.image_settings:
                    nextFragment = 2;
                    break;
                default:
                    return;
            }

            MainActivity.this.changeFragment(nextFragment);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAlbumRL = findViewById(R.id.rl_fragment_album);
        mCameraRL = findViewById(R.id.rl_fragment_camera);
        mSettingsRL = findViewById(R.id.rl_fragment_settings);

        mAlbumIV = findViewById(R.id.image_album);
        mSettingsIV = findViewById(R.id.image_settings);
        mAlbumTV = findViewById(R.id.tv_album);
        mSettingsTV = findViewById(R.id.tv_settings);
        fManager = getSupportFragmentManager();

        // The album is shown before the listeners are attached; since mCurrentFragment starts at
        // -1, this call is not skipped.
        changeFragment(0);

        mAlbumRL.setOnClickListener(mChangeFragmentListener);
        mCameraRL.setOnClickListener(mChangeFragmentListener);
        mSettingsRL.setOnClickListener(mChangeFragmentListener);

        // If an exception is uncaught, save the exception info to file exception.txt
        Thread.UncaughtExceptionHandler handler = new CrashHandler(getApplicationContext());
        // Exceptions thrown earlier in onCreate are not written by this handler.
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // check permissions
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // All three permissions are requested again even if only one is missing, and the code
            // below runs without waiting for the user's answer.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_STORAGE_AUDIO_CAMERA);
        }

        // init USBManager
        USBManager.getInstance().init(this);
        // replace the VM policy with an empty one, so file:// URIs are not flagged
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // init params
        LocalParamsSet.init(this);
    }

    /**
     * For 0 or 2, every created fragment is hidden, then the chosen one is added on first use or
     * shown again. For 1, CameraActivity is started, the transaction is never committed and the
     * bar is left as it was. The previous fragment therefore stays visible and selected.
     */
    private void changeFragment(int nextFragment) {
        // Re-selecting the index already shown is ignored, so no empty transaction is committed.
        if (nextFragment == mCurrentFragment) {
            return;
        }

        // Enable selected button
        if (nextFragment != 1) {
            // Example: nextFragment 2 disables the album icon and greys its label, and enables the
            // settings icon and turns its label black.
            mAlbumIV.setEnabled(nextFragment == 0);
            mAlbumTV.setTextColor(nextFragment == 0 ? Color.BLACK : Color.GRAY);
            mSettingsIV.setEnabled(nextFragment == 2);
            mSettingsTV.setTextColor(nextFragment == 2 ? Color.BLACK : Color.GRAY);
        }

        // Change fragment
        FragmentTransaction transaction = fManager.beginTransaction();
        hideAllFragment(transaction);

        switch (nextFragment) {
            case 0: {
                // Fragments are created once and afterwards only hidden or shown, so their views
                // and state survive switches.
                if (albumFragment == null) {
                    albumFragment = new PhotoFragment();
                    transaction.add(R.id.ly_content, albumFragment);
                } else {
                    transaction.show(albumFragment);
                }
                break;
            }

            case 1: {
                // 启动相机所需之Activity
                Intent startCameraIntent = new Intent(this, CameraActivity.class);
                startActivityForResult(startCameraIntent, REQUEST_CAMERA_ACTIVITY);
                return;
            }

            case 2: {
                if (settingsFragment == null) {
                    settingsFragment = new SettingsFragment();
                    transaction.add(R.id.ly_content, settingsFragment);
                } else {
                    transaction.show(settingsFragment);
                }
                break;
            }
        }
        transaction.commit();
        // Set only after commit, so index 1 never becomes current and a second tap on the camera
        // always launches CameraActivity again.
        mCurrentFragment = nextFragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public USBMonitor getUSBMonitor() {
        // CameraDialog obtains the USB monitor through this parent, so the dialog shares the
        // singleton's monitor with the rest of the app.
        return USBManager.getInstance().getUSBMonitor();
    }

    @Override
    public void onDialogResult(boolean canceled) {
    }

    /**
     * Only fragments already created are hidden; the null checks let this run before the first
     * add.
     */
    private void hideAllFragment(FragmentTransaction transaction){
        if(albumFragment != null) transaction.hide(albumFragment);
        if (cameraFragment != null) transaction.hide(cameraFragment);
        if (settingsFragment != null) transaction.hide(settingsFragment);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // When the fragment manager re-attaches fragments after the activity is recreated, the
        // existing instances are picked up here, so changeFragment shows them instead of adding a
        // second copy.
        if(albumFragment == null && fragment instanceof PhotoFragment) {
            albumFragment = fragment;
        }
        if(settingsFragment == null && fragment instanceof SettingsFragment) {
            settingsFragment = fragment;
        }
    }
}
