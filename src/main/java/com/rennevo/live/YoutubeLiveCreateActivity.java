/*
 * Collects a title, description, start and end time and privacy setting for a YouTube live event,
 * creates the event through YoutubeAPI on a background task, and reports the outcome to the
 * calling activity. The time and privacy pickers write their choices as text into on-screen
 * TextViews. The confirm handler reads those same TextViews back, parsing dates and mapping the
 * privacy label to an API value. A CreateLiveRequestTask then creates a broadcast and a stream and
 * binds them. It stores the RTMP ingest URL and both ids in LiveParamsCache, and its onPostExecute
 * either finishes with RESULT_OK or re-enables confirm for a retry.
 */
package com.rennevo.live;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveStream;
import com.rennevo.usbcamera.R;
import com.rennevo.utils.SensorPortraitActivity;
import com.rennevo.youtube.YoutubeAPI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.codec.binary.StringUtils;

/**
 * Portrait screen for the live event parameters; it returns RESULT_CANCELED from the back button
 * or RESULT_OK after a successful create, never with an intent payload.
 */
public class YoutubeLiveCreateActivity extends SensorPortraitActivity {

    private static final String TAG = "YoutubeLiveCreater";

    //输入框
    private EditText titleText;
    private EditText descriptionText;

    private ImageButton backButton;
    private Button confirmButton;

    //时间设置
    private TimePickerView pvStartTime, pvEndTime;

    private RelativeLayout startTimeSet;
    private RelativeLayout endTimeSet;
    private RelativeLayout privacySet;

    private TextView startTimeText;
    private TextView endTimeText;
    private TextView privacyText;

    //privacy options picker
    private OptionsPickerView pvPrivacyOptions;
    /**
     * Three parallel lists, filled in the same order (public, unlisted, private): labels for the
     * picker wheel, labels written into privacyText, and the values sent to the API, so one index
     * selects the same setting in all three.
     */
    private ArrayList<String> privacyChooseOptions = new ArrayList<>();
    private ArrayList<String> privacyShowOptions = new ArrayList<>();
    private ArrayList<String> privacyRealOptions = new ArrayList<>();

    /**
     * A single popup reused for every confirm click; its content view is inflated again each time,
     * and onPostExecute dismisses it.
     */
    private final PopupWindow popupWindow = new PopupWindow();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_params);
        titleText = findViewById(R.id.edit_ytb_title);
        descriptionText = findViewById(R.id.edit_ytb_description);
        startTimeSet = findViewById(R.id.rl_set_start_time);
        endTimeSet = findViewById(R.id.rl_set_end_time);
        privacySet = findViewById(R.id.rl_set_privacy);

        startTimeText = findViewById(R.id.tv_show_start_time);
        endTimeText = findViewById(R.id.tv_show_end_time);
        privacyText = findViewById(R.id.tv_show_privacy);

        // Each picker formats its selection into the TextView passed here, and those TextViews are
        // the only place the confirm handler reads times from.
        pvStartTime = initTimePicker(startTimeText);
        pvEndTime = initTimePicker(endTimeText);

        // Must run after both pickers are built, because it calls setDate on them.
        initDefaultTime();

        startTimeSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "handle onclick starttimeset " + (pvStartTime == null));
                if (pvStartTime != null) {
                    pvStartTime.show();
                }
            }
        });

        endTimeSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pvEndTime != null) {
                    pvEndTime.show();
                }
            }
        });

        // Fills the privacy lists and sets the initial privacy label; the confirm handler indexes
        // these lists, so this has to happen before any confirm click.
        initOptionPicker();

        privacySet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pvPrivacyOptions != null) {
                    pvPrivacyOptions.show();
                }
            }
        });

        backButton = findViewById(R.id.youtube_params_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        confirmButton = findViewById(R.id.youtube_params_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = titleText.getText().toString();
                String description = descriptionText.getText().toString();
                // An empty title shows a toast and returns before any popup or task is started.
                if (title == null || title.isEmpty()) {
                    Toast.makeText(YoutubeLiveCreateActivity.this,
                            getResources().getString(R.string.tips_input_live_title), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (description == null) {
                    description = "";
                }

                // Uses the same pattern that the pickers and initDefaultTime write, so their text
                // parses back at minute precision in the device's default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date start, end;
                try {
                    start = dateFormat.parse(startTimeText.getText().toString());
                } catch (ParseException ex) {
                    // Falls back to the current time if the displayed text does not parse.
                    start = new Date(System.currentTimeMillis());
                }

                try {
                    end = dateFormat.parse(endTimeText.getText().toString());
                } catch (ParseException ex) {
                    // Falls back to start plus 3,600,000 ms, one hour; a start of 10:00 gives an
                    // end of 11:00.
                    end = new Date(start.getTime() + 60 * 60 * 1000);
                }

                // Defaults to "public", then finds the show label equal to privacyText and takes
                // the API value at that index; text equal to the second show label yields
                // "unlisted". The bound of 3 matches the size of the lists.
                String privacy = privacyRealOptions.get(0);
                for (int i = 0; i < 3; i++) {
                    if (StringUtils.equals(privacyShowOptions.get(i), privacyText.getText())) {
                        privacy = privacyRealOptions.get(i);
                        break;
                    }
                }

                //create popup loading
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                View content = LayoutInflater.from(YoutubeLiveCreateActivity.this).inflate(R.layout.popup_loading,
                        null, false);
                popupWindow.setContentView(content);
                // The popup is centered over the decor view as a loading indicator while the
                // request runs.
                popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                //start asnyc task
                confirmButton.setEnabled(false);
                // Confirm is disabled before the task starts so a second tap cannot launch a
                // second create; only the failure path of onPostExecute enables it again.
                new CreateLiveRequestTask(title, description, new DateTime(start), new DateTime(end), privacy).execute();
            }
        });


    }

    /**
     * Builds a dialog-mode picker whose wheels show year to minute, with seconds hidden by the
     * last false in the type array. The titleText parameter shadows the field: inside this method
     * it is the target view passed in, not the title input.
     */
    private TimePickerView initTimePicker(TextView titleText) {

        TimePickerView pv = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String timeString = dateFormat.format(date);
                titleText.setText(timeString);
            }
        })
                .setLineSpacingMultiplier(2.0f)
                .setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                    @Override
                    public void onTimeSelectChanged(Date date) {
                        Log.i("pvTime", "onTimeSelectChanged");
                    }
                })
                .setType(new boolean[]{true, true, true, true, true, false})
                .isDialog(true)
                .addOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("pvTime", "onCancelClickListener");
                    }
                })
                .setTitleSize(20)
                .setContentTextSize(20)
                .build();

        // When the picker has a dialog, stretches its container to full width at the bottom with
        // no side margins, uses a slide animation and applies only a light 0.1 dim.
        Dialog mDialog = pv.getDialog();
        if (mDialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            pv.getDialogContainerLayout().setLayoutParams(params);
            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                dialogWindow.setDimAmount(0.1f);
            }
        }
        return pv;
    }

    /**
     * Sets start to now and end to one hour later, both on the picker wheels and as text in the
     * same format the confirm handler parses; a current time of 09:30 shows 09:30 and 10:30.
     */
    private void initDefaultTime() {
        Calendar startTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(startTime.getTimeInMillis() + 60 * 60 * 1000);

        pvStartTime.setDate(startTime);
        pvEndTime.setDate(endTime);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String startDate = dateFormat.format(startTime.getTime());
        startTimeText.setText(startDate);

        String endDate = dateFormat.format(endTime.getTime());
        endTimeText.setText(endDate);
    }

    private void initOptionPicker() {
        privacyChooseOptions.add(getResources().getString(R.string.live_privacy_choose_public));
        privacyChooseOptions.add(getResources().getString(R.string.live_privacy_choose_unlisted));
        privacyChooseOptions.add(getResources().getString(R.string.live_privacy_choose_private));

        privacyShowOptions.add(getResources().getString(R.string.live_privacy_show_public));
        privacyShowOptions.add(getResources().getString(R.string.live_privacy_show_unlisted));
        privacyShowOptions.add(getResources().getString(R.string.live_privacy_show_private));

        privacyRealOptions.add("public");
        privacyRealOptions.add("unlisted");
        privacyRealOptions.add("private");

        // The selected wheel index options1 is used to look up privacyShowOptions, so the choose
        // and show lists must keep the same order.
        pvPrivacyOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                privacyText.setText(privacyShowOptions.get(options1));
            }
        })

                .setContentTextSize(20)//设置滚轮文字大小
                .setTypeface(Typeface.DEFAULT)

                .setLineSpacingMultiplier(2.0f)

                .setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
                    @Override
                    public void onOptionsSelectChanged(int options1, int options2, int options3) {
                    }
                })
                .build();

        // Only a single level is used; options2 and options3 are ignored by the select listener.
        pvPrivacyOptions.setPicker(privacyChooseOptions);//一级选择器
        // The initial label is the public one, which matches the confirm handler's default of
        // index 0.
        privacyText.setText(privacyShowOptions.get(0));
    }



    /**
     * Holds the parameters captured at confirm time, runs the API calls off the main thread, and
     * returns "success" or "failed" for onPostExecute to compare.
     */
    private class CreateLiveRequestTask extends AsyncTask<Void, Void, String> {

        private String title;
        private String description;

        private DateTime beginTime;
        private DateTime endTime;
        private String privacy;

        private String errorInfo;

        CreateLiveRequestTask(String title, String description, DateTime beginTime, DateTime endTime, String privacy) {
            this.title = title;
            this.description = description;
            this.beginTime = beginTime;
            this.endTime = endTime;
            this.privacy = privacy;

        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Needs a credential already stored in the YouTube params of LiveParamsCache
                // before confirm is pressed.
                YoutubeAPI youtubeAPI = new YoutubeAPI(LiveParamsCache.getInstance().getYoutubeParams().getCredential());

                LiveBroadcast liveBroadcast = youtubeAPI.createLiveBroadcast(
                        title, description, beginTime, endTime, privacy, false);

                // The stream is created after the broadcast and then bound to it by id, so video
                // pushed to this stream's ingest point feeds that broadcast; an exception in any
                // of the three calls skips the later ones.
                LiveStream liveStream = youtubeAPI.createLiveStream(title, description);

                //bind stream to broadcast
                youtubeAPI.bindLiveBroadcast(liveBroadcast.getId(), liveStream.getId());

                // Joins the ingestion address and the stream name with a slash: address A and name
                // B give A/B.
                String rtmpUrl = liveStream.getCdn().getIngestionInfo().getIngestionAddress() + "/"
                        + liveStream.getCdn().getIngestionInfo().getStreamName();

                Log.v(TAG, "Create broadcast successfully. Live url: https://www.youtube.com/watch?v="
                        + liveBroadcast.getId());
                Log.v(TAG, "Create broadcast successfully. rtmp url: "
                        + liveStream.getCdn().getIngestionInfo().getIngestionAddress());
                Log.v(TAG, "Create broadcast successfully. stream id: " + liveStream.getId());

                // Stores the ingest URL and both ids for later use, since the activity result
                // itself carries no data.
                LiveParamsCache.getInstance().setYoutubeParams(rtmpUrl, liveBroadcast.getId(), liveStream.getId());

                return "success";
            } catch (UserRecoverableAuthIOException e) {
                // Starts the consent screen from the recovery intent with request code 1000 and
                // still reports failure, so the user sees the failure toast and can confirm again.
                startActivityForResult(e.getIntent(), 1000);
                return "failed";
            } catch (Exception e) {
                // Any other failure is logged with its stack trace, and its message is kept in
                // errorInfo.
                Log.v(TAG, "Catch exception when create live. ", e);
                errorInfo = e.getMessage();
                return "failed";
            }
        }

        @Override
        protected @MainThread void onPostExecute(String result) {
            // The loading popup is dismissed on both outcomes.
            popupWindow.dismiss();
            if ("success".equals(result)) {
                Toast.makeText(YoutubeLiveCreateActivity.this,
                        getResources().getString(R.string.tips_create_youtube_live_event_success), Toast.LENGTH_SHORT).show();
                // Success closes the screen with RESULT_OK; the created ids are only in
                // LiveParamsCache.
                setResult(RESULT_OK, null);
                finish();
            } else {
                // On failure the screen stays open, with the inputs unchanged, so the user can
                // retry.
                confirmButton.setEnabled(true);
                Toast.makeText(YoutubeLiveCreateActivity.this,
                        getResources().getString(R.string.tips_create_youtube_live_event_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
