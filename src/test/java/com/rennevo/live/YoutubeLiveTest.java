/*
 * Robolectric tests of YouTube and RTMP live: filling in the event form against LiveApiServer, a
 * local server playing the live API, then going live from the camera screen and stopping. Before
 * each test the server is started and the system property youtube.root.url points the app at it;
 * after each test both are undone. TestApp.await idles the main looper between checks, which lets
 * the app's network replies and polls land.
 */
package com.rennevo.live;

import static com.rennevo.TestApp.await;
import static com.rennevo.TestApp.text;
import static com.rennevo.live.LiveParamsTest.click;
import static com.rennevo.live.LiveParamsTest.toast;
import static com.rennevo.live.LiveParamsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.rennevo.TestApp;
import com.rennevo.host.LiveApiServer;
import com.rennevo.usbcamera.CameraActivity;
import com.rennevo.usbcamera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 12 and 13: create a live event on the API stand-in, go live and stop. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeLiveTest {
    private LiveApiServer host;

    @Before
    public void startHost() throws Exception {
        host = new LiveApiServer(0, "owner@example.com");
        System.setProperty("youtube.root.url", host.rootUrl());
    }

    @After
    public void stopHost() throws Exception {
        host.close();
        System.clearProperty("youtube.root.url");
    }

    @Test
    public void eventFormCreatesBoundBroadcast() throws Exception {
        TestApp.reset();
        YoutubeLiveCreateActivity form = openForm("guest@example.com");
        click(form, R.id.youtube_params_confirm_button);
        // Confirming with an empty title is refused with a toast.
        assertEquals(form.getString(R.string.tips_input_live_title), toast());

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        long start = format.parse(text(form, R.id.tv_show_start_time)).getTime();
        // The start time defaults to now, to the minute, so it must lie within two minutes of the
        // clock; the end time defaults to one hour later.
        assertTrue(Math.abs(System.currentTimeMillis() - start) < 120_000);
        assertEquals(format.format(start + 3_600_000), text(form, R.id.tv_show_end_time));
        click(form, R.id.rl_set_end_time);
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The first number picker found, depth first, is the year, so the end time moves to 2031.
        views(picker, NumberPicker.class, new ArrayList<>()).get(0).setValue(2031);
        views(picker, Button.class, new ArrayList<>()).get(1).performClick(); // OK
        assertTrue(text(form, R.id.tv_show_end_time).matches("2031-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        click(form, R.id.rl_set_privacy);
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the privacy list is private.
        shadowOf(privacy).clickOnItem(2);
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the dialog posted before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(form.getString(R.string.live_privacy_show_private), text(form, R.id.tv_show_privacy));

        type(form, R.id.edit_ytb_title, "Launch");
        click(form, R.id.youtube_params_confirm_button); // the stand-in refuses the guest's token
        // The confirm button is enabled again once the request has ended, so waiting on it waits
        // for the refusal.
        await(() -> form.findViewById(R.id.youtube_params_confirm_button).isEnabled());
        assertEquals(form.getString(R.string.tips_create_youtube_live_event_failed), toast());
        host.accept("guest@example.com");
        click(form, R.id.youtube_params_confirm_button);
        await(form::isFinishing);
        assertEquals(form.getString(R.string.tips_create_youtube_live_event_success), toast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // The stored RTMP URL is the stream's ingestion address and stream name joined by a slash.
        // The broadcast is ready, private and ends in 2031, as chosen.
        LiveParamsCache cache = LiveParamsCache.getInstance();
        String broadcast = cache.getYoutubeParams().getBroadcastId(), stream = cache.getYoutubeParams().getStreamId();
        assertEquals(host.field(stream, "cdn.ingestionInfo.ingestionAddress") + "/"
                + host.field(stream, "cdn.ingestionInfo.streamName"), cache.getRtmpUrl());
        assertEquals("ready", host.field(broadcast, "status.lifeCycleStatus"));
        assertEquals("private", host.field(broadcast, "status.privacyStatus"));
        assertTrue(host.field(broadcast, "snippet.scheduledEndTime").startsWith("2031-"));
    }

    @Test
    public void rtmpGoLiveStopAndLeave() throws Exception {
        ActivityController<CameraActivity> controller = openLiveCamera();
        CameraActivity camera = controller.get();
        click(camera, R.id.record_button);
        // Going live before a target is chosen only shows a toast.
        assertEquals(camera.getString(R.string.tips_input_live_params_first), toast());

        click(camera, R.id.btn_live_choose);
        Intent choose = shadowOf(camera).getNextStartedActivityForResult().intent;
        // The target screen is built from the intent the camera screen started, and its result
        // code is handed back by hand, as the system would.
        LiveParamsActivity params = Robolectric.buildActivity(LiveParamsActivity.class, choose).setup().get();
        click(params, R.id.rl_rtmp_choose);
        type(params, R.id.rtmp_address_input, host.ingestAddress() + "/mine");
        click(params, R.id.live_confirm_button);
        shadowOf(camera).receiveResult(choose, shadowOf(params).getResultCode(), null);

        click(camera, R.id.record_button);
        await(() -> host.publishing("mine"));
        // The choice buttons are hidden while publishing, and stopping shows them again.
        assertEquals(View.GONE, camera.findViewById(R.id.camera_play_choose_buttons).getVisibility());
        click(camera, R.id.record_button);
        await(() -> !host.publishing("mine"));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_play_choose_buttons).getVisibility());
        click(camera, R.id.record_button);
        await(() -> host.publishing("mine"));
        // Destroying the screen while live stops the publishing.
        controller.pause().stop().destroy();
        await(() -> !host.publishing("mine"));
        // the destroyed screen left no status refresh behind
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // After 31 s of simulated time, Duration.ZERO from getNextScheduledTaskTime means no task
        // is left queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void youtubeGoLivePublishesAndStopCompletes() throws Exception {
        CameraActivity camera = openLiveCamera().get();
        YoutubeLiveCreateActivity form = openForm("owner@example.com");
        type(form, R.id.edit_ytb_title, "Launch");
        click(form, R.id.youtube_params_confirm_button);
        await(form::isFinishing);
        String id = LiveParamsCache.getInstance().getYoutubeParams().getBroadcastId();

        click(camera, R.id.record_button); // active stream, testing, live: 5 s polls
        await(() -> "live".equals(host.field(id, "status.lifeCycleStatus")));
        click(camera, R.id.record_button);
        // Stopping completes the broadcast, and the cache then drops back to NO_PARAMS_MODE.
        await(() -> "complete".equals(host.field(id, "status.lifeCycleStatus")));
        await(() -> LiveParamsCache.getInstance().getLiveMode() == LiveParamsCache.NO_PARAMS_MODE);
    }

    /** The camera screen with the camera plugged in, in live mode. */
    static ActivityController<CameraActivity> openLiveCamera() throws Exception {
        // startMain resets the app, grants the permissions and starts MainActivity; the camera is
        // plugged in before CameraActivity is built, so the screen finds it already open.
        TestApp.startMain();
        TestApp.plugCamera();
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Switches the camera screen into live mode.
        click(controller.get(), R.id.live_mode_button);
        return controller;
    }

    /** The event form as the live target screen opens it for the account. */
    private static YoutubeLiveCreateActivity openForm(String account) {
        LiveParamsActivity params = Robolectric.buildActivity(LiveParamsActivity.class).setup().get();
        // The form is reached the way a user reaches it: the account is picked on the target
        // screen, then create event is tapped.
        LiveParamsTest.pickAccount(params, account);
        return Robolectric.buildActivity(YoutubeLiveCreateActivity.class, LiveParamsTest.openEventForm(params))
                .setup().get();
    }

    /**
     * Collects views of the given type depth first, parent before children, so the indices used
     * above follow the order of the view tree.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }
}
