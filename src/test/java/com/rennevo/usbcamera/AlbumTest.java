/*
 * Drives the album tab of MainActivity under Robolectric. The tests seed saved-video JSON into the
 * "videolist" preferences under "videos", run the pick flow through ACTION_GET_CONTENT and its
 * ClipData result, and preview an item by clicking its row. The selection lives in the
 * LocalMediaHolder singleton, so a second startMain checks that a picked list persists, and
 * TestApp.reset is used for a fresh process. The helpers create real files in the app's files dir,
 * lay out the recycler so its rows exist, and read a row's name or the viewer intent it starts.
 */
package com.rennevo.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.luck.picture.lib.entity.LocalMedia;
import com.rennevo.TestApp;
import com.rennevo.utils.LocalMediaHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.List;

/** Job 14: the album lists saved videos, takes the picker's result and previews an item. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    /**
     * Application context shared by the helpers, used for preferences and for the files dir.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void listsSavedVideosReplacesWithPickAndPreviews() throws Exception {
        File newer = file("newer.mp4");
        File older = file("older.mp4");
        // The three entries are in stored order, and the middle path has no file. The list must
        // drop that entry and keep newer before older.
        app.getSharedPreferences("videolist", Context.MODE_PRIVATE).edit().putString("videos",
                "[{\"path\":\"" + newer.getPath() + "\",\"pictureType\":\"video/mp4\"},"
                        + "{\"path\":\"/gone/missing.mp4\",\"pictureType\":\"video/mp4\"},"
                        + "{\"path\":\"" + older.getPath() + "\",\"pictureType\":\"video/mp4\"}]").commit();

        MainActivity main = TestApp.startMain();
        // The recycler is measured and laid out by hand so that getChildAt returns real rows.
        RecyclerView recycler = laidOut(main);
        assertEquals(3, recycler.getAdapter().getItemCount()); // two videos and the add row
        assertEquals("newer.mp4", name(recycler, 0));
        assertEquals("older.mp4", name(recycler, 1));

        main.findViewById(R.id.tv_add).performClick();
        // The add row starts the picker for a result, and the intent is taken from the shadow's
        // started-activity queue.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());
        File photo = file("photo.jpg");
        File clip = file("clip.mp4");
        File voice = file("voice.mp3");
        Intent picked = new Intent();
        // The picker result carries three URIs of different types in its ClipData rather than a
        // single getData URI.
        ClipData items = ClipData.newRawUri("", Uri.fromFile(photo));
        items.addItem(new ClipData.Item(Uri.fromFile(clip)));
        items.addItem(new ClipData.Item(Uri.fromFile(voice)));
        picked.setClipData(items);
        // The result is delivered to MainActivity, and the main looper is then idled so the queued
        // work that stores the new list runs.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();

        main = TestApp.startMain(); // the stored selection survives a restart
        recycler = laidOut(main);
        // The three picked items replace the two saved videos.
        assertEquals(3, LocalMediaHolder.getInstance().getSelectList().size());
        assertPreview(main, recycler, 0, photo, "image/jpeg");
        assertPreview(main, recycler, 1, clip, "video/*");
        assertPreview(main, recycler, 2, voice, "audio/*");
    }

    @Test
    public void showingTabAgainPicksUpRecordingAddedMeanwhile() throws Exception {
        MainActivity main = TestApp.startMain();
        // Switching to settings hides the album tab, so the later album click shows it again.
        main.findViewById(R.id.rl_fragment_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File recording = file("record.mp4");
        // Still being written: no duration yet, so the path waits.
        LocalMediaHolder.getInstance().addSelectFile(recording.getPath());
        // The duration is registered only after the path was added, so the album has to read it
        // when the tab is shown again. 65000 ms is 65 s, which shows as 01:05.
        ShadowMediaMetadataRetriever.addMetadata(recording.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");

        main.findViewById(R.id.rl_fragment_album).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = laidOut(main);
        // The recording added meanwhile is at the top of the list.
        assertEquals("record.mp4", name(recycler, 0));
        assertEquals("01:05", ((TextView) recycler.getChildAt(0).findViewById(R.id.tv_duration)).getText());
    }

    @Test
    public void recordingAddedBeforeTheListLoadsKeepsSavedVideos() throws Exception {
        File saved = file("saved.mp4");
        // This saved entry has only a path and no pictureType.
        app.getSharedPreferences("videolist", Context.MODE_PRIVATE).edit()
                .putString("videos", "[{\"path\":\"" + saved.getPath() + "\"}]").commit();
        File recording = file("record.mp4");
        ShadowMediaMetadataRetriever.addMetadata(recording.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        TestApp.reset(); // a new process
        LocalMediaHolder holder = LocalMediaHolder.getInstance();
        // The holder gets its context before the add, so the saved list can be read from
        // preferences.
        holder.setContextWrapper((ContextWrapper) app);
        // The add comes before the saved list has been read. The result must merge the two lists,
        // with the new recording first and the saved video after it.
        holder.addSelectFile(recording.getPath());
        List<LocalMedia> list = holder.getSelectList();
        assertEquals(2, list.size());
        assertEquals(recording.getPath(), list.get(0).getPath());
        assertEquals(saved.getPath(), list.get(1).getPath());
    }

    private File file(String name) throws Exception {
        // Files go in the app's files dir. Asserting that createNewFile returns true catches a
        // name reused within one test.
        File file = new File(app.getFilesDir(), name);
        assertTrue(file.createNewFile());
        return file;
    }

    private static RecyclerView laidOut(MainActivity main) {
        RecyclerView recycler = main.findViewById(R.id.recycler);
        // measure(0, 0) passes unspecified specs, and layout then places the rows inside a 320 by
        // 800 box.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 800);
        return recycler;
    }

    private static String name(RecyclerView recycler, int position) {
        return ((TextView) recycler.getChildAt(position).findViewById(R.id.tv_name)).getText().toString();
    }

    private static void assertPreview(MainActivity main, RecyclerView recycler, int position,
                                      File file, String type) {
        // The click must start a viewer at once. getNextStartedActivity removes the intent from
        // the queue, so the next call sees the following one.
        recycler.getChildAt(position).performClick();
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, preview.getAction());
        assertEquals(Uri.fromFile(file), preview.getData());
        assertEquals(type, preview.getType());
    }
}
