package com.rennevo.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.rennevo.TestApp;
import com.rennevo.utils.LocalMediaHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/** Job 14: the album lists saved videos, takes the picker's result and previews an item. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    @Test
    public void listsSavedVideosReplacesWithPickAndPreviews() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File kept = new File(app.getFilesDir(), "kept.mp4");
        File picked = new File(app.getFilesDir(), "picked.mp4");
        assertTrue(kept.createNewFile() && picked.createNewFile());
        ShadowMediaMetadataRetriever.addMetadata(picked.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        app.getSharedPreferences("videolist", Context.MODE_PRIVATE).edit().putString("videos",
                "[{\"path\":\"" + kept.getPath() + "\",\"pictureType\":\"video/mp4\"},"
                        + "{\"path\":\"/gone/missing.mp4\",\"pictureType\":\"video/mp4\"}]").commit();

        MainActivity main = TestApp.startMain();
        RecyclerView recycler = main.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 400);
        assertEquals(1, LocalMediaHolder.getInstance().getSelectList().size());
        assertEquals(2, recycler.getAdapter().getItemCount()); // the video and the add row

        main.findViewById(R.id.tv_add).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setDataAndType(Uri.fromFile(picked), "video/mp4"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picked.getPath(), LocalMediaHolder.getInstance().getSelectList().get(0).getPath());
        assertEquals(1, LocalMediaHolder.getInstance().getSelectList().size());

        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 400);
        recycler.getChildAt(0).performClick();
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, preview.getAction());
        assertEquals(Uri.fromFile(picked), preview.getData());
        assertEquals("video/*", preview.getType());
    }
}
