/*
 * Lets the user pick one of four camera modes. Each mode row finishes with RESULT_OK and a MODE
 * extra of "VR180", "3DHEAD", "3DTV" or "2D", which SettingsFragment maps to mode numbers. The
 * back row finishes with RESULT_CANCELED. Tapping a mode's image opens SettingsModeViewActivity
 * and leaves this screen open.
 */
package com.rennevo.usbcamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rennevo.utils.SensorPortraitActivity;

public class SettingsModeActivity extends SensorPortraitActivity implements View.OnClickListener {
    /**
     * All four images share this listener and open the same page. This class does not override
     * onActivityResult, so the result of request 1000 is not used.
     */
    private View.OnClickListener mSettingsModeViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingsModeActivity.this, SettingsModeViewActivity.class);
            startActivityForResult(intent, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_mode);

        findViewById(R.id.rl_settings_mode_back).setOnClickListener(this);

        findViewById(R.id.rl_vr180_mode).setOnClickListener(this);
        findViewById(R.id.rl_3dhead_mode).setOnClickListener(this);
        findViewById(R.id.rl_3dtv_mode).setOnClickListener(this);
        findViewById(R.id.rl_2d_mode).setOnClickListener(this);

        findViewById(R.id.img_vr180_mode).setOnClickListener(mSettingsModeViewListener);
        findViewById(R.id.img_3dhead_mode).setOnClickListener(mSettingsModeViewListener);
        findViewById(R.id.img_3dtv_mode).setOnClickListener(mSettingsModeViewListener);
        findViewById(R.id.img_2d_mode).setOnClickListener(mSettingsModeViewListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_settings_mode_back:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.rl_vr180_mode:
                // These strings must match the ones compared in SettingsFragment.onActivityResult;
                // any mismatch is treated there as an unknown mode and nothing is set.
                setResult(RESULT_OK, new Intent().putExtra("MODE", "VR180"));
                finish();
                break;
            case R.id.rl_3dhead_mode:
                setResult(RESULT_OK, new Intent().putExtra("MODE", "3DHEAD"));
                finish();
                break;
            case R.id.rl_3dtv_mode:
                setResult(RESULT_OK, new Intent().putExtra("MODE", "3DTV"));
                finish();
                break;
            case R.id.rl_2d_mode:
                setResult(RESULT_OK, new Intent().putExtra("MODE", "2D"));
                finish();
                break;
        }
    }
}
