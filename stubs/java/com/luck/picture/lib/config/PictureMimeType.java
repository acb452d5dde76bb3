// Stand-in for the media picker library's MIME helpers: kinds, types by file extension, and the
// duration of a local media file read with MediaMetadataRetriever.
package com.luck.picture.lib.config;

import android.media.MediaMetadataRetriever;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class PictureMimeType {
    private static final List<String> IMAGE_EXT = Arrays.asList("jpg", "jpeg", "png", "gif", "webp");
    private static final List<String> AUDIO_EXT = Arrays.asList("mp3", "wav", "aac", "m4a", "ogg");

    private PictureMimeType() {
    }

    public static int ofAll() { return 0; }
    public static int ofImage() { return 1; }
    public static int ofVideo() { return 2; }
    public static int ofAudio() { return 3; }

    /** The video MIME type for a path's extension; "video/mp4" for mp4 and unknown ones. */
    public static String createVideoType(String path) {
        switch (extension(path)) {
            case "3gp": return "video/3gp";
            case "avi": return "video/avi";
            case "mkv": return "video/x-matroska";
            case "webm": return "video/webm";
            case "mov": return "video/quicktime";
            default: return "video/mp4";
        }
    }

    /** The MIME type for any path: image or audio by extension, otherwise a video type. */
    public static String typeForPath(String path) {
        String ext = extension(path);
        if (IMAGE_EXT.contains(ext)) { return "image/" + (ext.equals("jpg") ? "jpeg" : ext); }
        if (AUDIO_EXT.contains(ext)) { return "audio/" + (ext.equals("mp3") ? "mpeg" : ext); }
        return createVideoType(path);
    }

    /** The kind of a MIME type: 1 image, 2 video, 3 audio, 0 anything else. */
    public static int pictureToVideo(String pictureType) {
        if (pictureType == null) {
            return 0;
        }
        if (pictureType.startsWith("image")) { return 1; }
        if (pictureType.startsWith("video")) { return 2; }
        return pictureType.startsWith("audio") ? 3 : 0;
    }

    /** Duration in ms of a local media file; 0 when unknown or unreadable. */
    public static int getLocalVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration.trim());
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing left to free
            }
        }
    }

    private static String extension(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
