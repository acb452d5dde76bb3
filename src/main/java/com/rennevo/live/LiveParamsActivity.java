/*
 * Lets the user pick live-streaming parameters, either a YouTube live event or a custom RTMP
 * address, and returns RESULT_OK to its caller once they are stored in the shared LiveParamsCache.
 * Two tabs toggle which parameter panel is visible, and the confirm button reads that visibility
 * to decide the mode. For YouTube, the user first chooses a Google account, which needs the
 * GET_ACCOUNTS permission requested through EasyPermissions. The chosen name is kept in private
 * preferences and applied to the cached credential. Creating the event is handed to
 * YoutubeLiveCreateActivity, whose success is passed back as this activity's own result.
 */
package com.rennevo.live;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTubeScopes;
import com.rennevo.usbcamera.R;
import com.rennevo.utils.SensorPortraitActivity;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class LiveParamsActivity extends SensorPortraitActivity
        implements EasyPermissions.PermissionCallbacks{

    private ImageButton backButton;
    private Button confirmButton;

    private RelativeLayout youtubeChooseRL, rtmpChooseRL;
    private View youtubeChooseLine, rtmpChooseLine;
    private RelativeLayout youtubeParamsRL, rtmpParamsRL;

    private RelativeLayout youtubeAccountRL;
    private TextView youtubeAccountNameTV;

    private EditText rtmpAddressInput;

    private Button createYtbEventButton;

    /**
     * Request codes tell apart results arriving in onActivityResult and the permission callbacks;
     * the two preference strings are a file and key name, so changing either loses saved account
     * choices.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_CREATE_YOUTUBE_LIVE = 2000;
    private static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    private static final String PREF_ACCOUNT_NAME = "youtubeAccountName";
    private static final String YOUTUBE_PREFERENCES = "youtubePrefrences";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_params);

        youtubeChooseRL = findViewById(R.id.rl_youtube_choose);
        rtmpChooseRL = findViewById(R.id.rl_rtmp_choose);
        youtubeChooseRL.setOnClickListener(mChooseModeListener);
        rtmpChooseRL.setOnClickListener(mChooseModeListener);
        youtubeChooseLine = findViewById(R.id.youtube_choose_line);
        rtmpChooseLine = findViewById(R.id.rtmp_choose_line);

        youtubeParamsRL = findViewById(R.id.rl_youtube_params);
        rtmpParamsRL = findViewById(R.id.rl_rtmp_params);

        youtubeAccountRL = findViewById(R.id.rl_youtube_account);
        youtubeAccountNameTV = findViewById(R.id.tv_youtube_account_name);
        youtubeAccountRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickYoutubeAccount();
            }
        });

        createYtbEventButton = findViewById(R.id.btn_create_youtube_event);
        createYtbEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The account is read from preferences, so a choice saved in an earlier session
                // also counts.
                SharedPreferences prefs = getSharedPreferences(YOUTUBE_PREFERENCES, Context.MODE_PRIVATE);
                String accountName = prefs.getString(PREF_ACCOUNT_NAME, null);
                if(accountName == null) {
                    Toast.makeText(LiveParamsActivity.this,
                            getResources().getString(R.string.tips_choose_youtube_account),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(LiveParamsActivity.this, YoutubeLiveCreateActivity.class);
                LiveParamsActivity.this.startActivityForResult(intent, REQUEST_CREATE_YOUTUBE_LIVE);
            }
        });

        rtmpAddressInput = findViewById(R.id.rtmp_address_input);

        // The YouTube tab is shown by default, and mConfirmListener relies on these visibilities
        // to know the selected mode.
        youtubeChooseLine.setVisibility(View.VISIBLE);
        youtubeParamsRL.setVisibility(View.VISIBLE);
        rtmpChooseLine.setVisibility(View.GONE);
        rtmpParamsRL.setVisibility(View.GONE);


        backButton = findViewById(R.id.live_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling leaves LiveParamsCache as it was.
                LiveParamsActivity.this.setResult(Activity.RESULT_CANCELED, null);
                LiveParamsActivity.this.finish();
            }
        });

        confirmButton = findViewById(R.id.live_confirm_button);
        confirmButton.setOnClickListener(mConfirmListener);

        // Runs after the views are found because it writes the saved account name into
        // youtubeAccountNameTV.
        initYoutubeAccount();
    }

    /**
     * Shows the line and panel of the tapped tab and hides the other's; only the two choose
     * layouts are registered with this listener.
     */
    private View.OnClickListener mChooseModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch(view.getId()) {
                case R.id.rl_youtube_choose:
                    youtubeChooseLine.setVisibility(View.VISIBLE);
                    youtubeParamsRL.setVisibility(View.VISIBLE);
                    rtmpChooseLine.setVisibility(View.GONE);
                    rtmpParamsRL.setVisibility(View.GONE);
                    break;
                case R.id.rl_rtmp_choose:
                    youtubeChooseLine.setVisibility(View.GONE);
                    youtubeParamsRL.setVisibility(View.GONE);
                    rtmpChooseLine.setVisibility(View.VISIBLE);
                    rtmpParamsRL.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    private View.OnClickListener mConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A visible YouTube panel means YouTube mode, whose parameters are stored only by the
            // event-creation path, so confirming here just reminds the user to create the event.
            if(youtubeParamsRL.getVisibility() == View.VISIBLE) {
                Toast.makeText(LiveParamsActivity.this,
                        getResources().getString(R.string.tips_create_live_event),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            String url = rtmpAddressInput.getText().toString();
            if(url == null || !url.startsWith("rtmp://")) {
                Toast.makeText(LiveParamsActivity.this,
                        getResources().getString(R.string.tips_input_valid_rtmp_url),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Switches the cache to RTMP mode with this URL before reporting success.
            LiveParamsCache.getInstance().setRtmpParams(url);
            LiveParamsActivity.this.setResult(Activity.RESULT_OK);
            LiveParamsActivity.this.finish();
        }
    };

    private void initYoutubeAccount() {
        // The cache is a process-wide singleton, so the credential is built once, on the
        // application context, and reused by later instances of this activity.
        if(LiveParamsCache.getInstance().getYoutubeParams().getCredential() == null) {
            GoogleAccountCredential credential = GoogleAccountCredential
                    .usingOAuth2(getApplicationContext(), YouTubeScopes.all())
                    .setBackOff(new ExponentialBackOff());
            LiveParamsCache.getInstance().getYoutubeParams().setCredential(credential);
        }
        SharedPreferences prefs = getSharedPreferences(
                YOUTUBE_PREFERENCES, Context.MODE_PRIVATE);
        String accountName = prefs.getString(PREF_ACCOUNT_NAME, null);
        if(accountName != null) {
            LiveParamsCache.getInstance().getYoutubeParams().getCredential().setSelectedAccountName(accountName);
            youtubeAccountNameTV.setText(accountName);
        }
    }
    /**
     * The annotation makes EasyPermissions call this method again once the permission for this
     * request code is granted, so the picker opens without a second tap.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void pickYoutubeAccount() {
        if (!EasyPermissions.hasPermissions(
                this, Manifest.permission.GET_ACCOUNTS)) {
            EasyPermissions.requestPermissions(
                    this, getResources().getString(R.string.tips_need_account_access),
                    REQUEST_PERMISSION_GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS);
            return;
        }

        // initYoutubeAccount() in onCreate has set the credential before any click can reach here.
        Intent intent = LiveParamsCache.getInstance().getYoutubeParams().getCredential().newChooseAccountIntent();
        this.startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // A cancelled picker or missing extras leave the previous account untouched.
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        LiveParamsCache.getInstance().getYoutubeParams().getCredential().setSelectedAccountName(accountName);
                        youtubeAccountNameTV.setText(accountName);
                        SharedPreferences settings =
                                getSharedPreferences(YOUTUBE_PREFERENCES, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(PREF_ACCOUNT_NAME, accountName);
                        // commit() writes synchronously, so the name is stored before this
                        // returns.
                        editor.commit();
                    }
                }
                break;
            case REQUEST_CREATE_YOUTUBE_LIVE:
                // A created event finishes this activity with RESULT_OK as well; a cancel keeps
                // the user here to retry or switch to RTMP.
                if(resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills the field only in RTMP mode, so a URL stored by setYoutubeParams is not shown as
        // a custom address.
        if(LiveParamsCache.RTMP_PARAMS_MODE == LiveParamsCache.getInstance().getLiveMode()
                && LiveParamsCache.getInstance().getRtmpUrl() != null) {
            rtmpAddressInput.setText(LiveParamsCache.getInstance().getRtmpUrl());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system result so EasyPermissions can invoke the annotated
        // pickYoutubeAccount() on grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Nothing more is needed on grant, since the annotation already re-runs the picker.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    /**
     * A denial leaves no account chosen and shows nothing further.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }
}
