/*
 * Robolectric test of LiveParamsActivity, where the live target is chosen: either an RTMP address
 * is typed in, or a Google account is picked to create a YouTube event. The static helpers click,
 * type, toast, pickAccount and openEventForm drive views directly and read the newest toast, and
 * the other live tests reuse them.
 */
package com.rennevo.live;

import static com.rennevo.TestApp.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.rennevo.TestApp;
import com.rennevo.usbcamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the live target screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveParamsTest {
    @Test
    public void tabsStoreRtmpUrlOrPickAccountAndOpenEventForm() throws Exception {
        TestApp.reset();
        LiveParamsActivity params = Robolectric.buildActivity(LiveParamsActivity.class).setup().get();
        click(params, R.id.rl_rtmp_choose);
        type(params, R.id.rtmp_address_input, "http://127.0.0.1/live/key");
        click(params, R.id.live_confirm_button);
        // An address that is not rtmp is refused with a toast, and the screen stays open.
        assertEquals(params.getString(R.string.tips_input_valid_rtmp_url), toast());

        type(params, R.id.rtmp_address_input, "rtmp://127.0.0.1/live/key");
        click(params, R.id.live_confirm_button);
        assertTrue(params.isFinishing());
        // A valid rtmp address finishes the screen with RESULT_OK, and a new instance shows the
        // address again, so it is kept beyond the activity.
        assertEquals(Activity.RESULT_OK, shadowOf(params).getResultCode());
        params = Robolectric.buildActivity(LiveParamsActivity.class).setup().get();
        assertEquals("rtmp://127.0.0.1/live/key", text(params, R.id.rtmp_address_input));

        click(params, R.id.live_confirm_button); // the YouTube tab
        // With no event created, confirming on the YouTube tab only shows a toast, and creating an
        // event first needs an account.
        assertEquals(params.getString(R.string.tips_create_live_event), toast());
        click(params, R.id.btn_create_youtube_event);
        assertEquals(params.getString(R.string.tips_choose_youtube_account), toast());

        pickAccount(params, "viewer@example.com");
        assertEquals("viewer@example.com", text(params, R.id.tv_youtube_account_name));
        // A fresh screen still shows the picked account, so the account is stored too.
        params = Robolectric.buildActivity(LiveParamsActivity.class).setup().get();
        assertEquals("viewer@example.com", text(params, R.id.tv_youtube_account_name));

        Intent form = openEventForm(params);
        assertEquals(YoutubeLiveCreateActivity.class.getName(), form.getComponent().getClassName());
        // A RESULT_OK from the event form finishes this screen, also with RESULT_OK.
        shadowOf(params).receiveResult(form, Activity.RESULT_OK, null);
        assertTrue(params.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(params).getResultCode());
    }

    /** Adds the account to the device, then picks it: permission first, then the chooser. */
    static void pickAccount(LiveParamsActivity params, String name) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
        click(params, R.id.rl_youtube_account);
        shadowOf(params).getNextStartedActivityForResult(); // the system's permission dialog
        ShadowActivity.PermissionsRequest request = shadowOf(params).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS}, request.requestedPermissions);
        shadowOf(params).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Granting on the shadow and then calling the result method with PERMISSION_GRANTED plays
        // the user's answer, after which the screen starts the chooser.
        params.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(params).getNextStartedActivityForResult().intent;
        // The screen opens the framework's account chooser, matched here by its class name.
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());
        // The chooser's reply carries only the account name, under KEY_ACCOUNT_NAME.
        shadowOf(params).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
    }

    /** Taps "create event" and returns the intent of the screen it starts. */
    static Intent openEventForm(LiveParamsActivity params) {
        click(params, R.id.btn_create_youtube_event);
        return shadowOf(params).getNextStartedActivityForResult().intent;
    }

    static void click(Activity activity, int id) {
        // performClick runs the view's click listener at once, on the test thread.
        activity.findViewById(id).performClick();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The text is set directly, with no key events, so any text watcher sees a single change.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
