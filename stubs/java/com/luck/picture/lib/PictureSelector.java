// Stand-in for the media picker library's entry point: picks media through the system document
// picker (ACTION_GET_CONTENT) and previews items with ACTION_VIEW in whatever app handles them.
package com.luck.picture.lib;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {
    private static final String TAG = "PictureSelector";
    private final Fragment mFragment;

    private PictureSelector(Fragment fragment) { mFragment = fragment; }
    public static PictureSelector create(Fragment fragment) { return new PictureSelector(fragment); }
    Fragment getFragment() { return mFragment; }
    /** Starts a pick of the given kind (PictureMimeType.ofAll/ofImage/ofVideo/ofAudio). */
    public PictureSelectionModel openGallery(int kind) { return new PictureSelectionModel(this, kind); }
    /** Accepted for compatibility; the viewing app uses its own theme. */
    public PictureSelector themeStyle(int themeId) { return this; }

    /** Opens the item at position in the app that views its type. */
    public void openExternalPreview(int position, List<LocalMedia> medias) {
        LocalMedia media = medias.get(position);
        String type = media.getPictureType();
        view(media.getPath(), type != null ? type : PictureMimeType.typeForPath(media.getPath()));
    }

    public void externalPictureVideo(String path) { view(path, "video/*"); }
    public void externalPictureAudio(String path) { view(path, "audio/*"); }

    /** The picked items from the picker's result: its ClipData items, else its data Uri. */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        String resultType = data.getType();
        for (Uri uri : uris) {
            String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
            String type = resultType != null && resultType.contains("/") && !resultType.contains("*")
                    ? resultType : PictureMimeType.typeForPath(path);
            int kind = PictureMimeType.pictureToVideo(type);
            long duration = kind == 2 || kind == 3 ? PictureMimeType.getLocalVideoDuration(path) : 0;
            result.add(new LocalMedia(path, duration, kind, type));
        }
        return result;
    }

    private void view(String path, String type) {
        Uri uri = path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mFragment.startActivity(intent);
        } catch (ActivityNotFoundException e) { Log.w(TAG, "no app views " + type, e); }
    }
}
