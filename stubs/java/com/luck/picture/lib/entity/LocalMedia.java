// Stand-in for the media picker library's media item: a plain bean (stored as JSON by the app).
package com.luck.picture.lib.entity;

/** A picked file: its path, MIME type text (pictureType), duration in ms and kind (mimeType). */
public class LocalMedia {
    private String path;
    private String pictureType;
    private long duration;
    /** PictureMimeType.ofImage/ofVideo/ofAudio. */
    private int mimeType;

    public LocalMedia() {
    }

    public LocalMedia(String path, long duration, int mimeType, String pictureType) {
        this.path = path;
        this.duration = duration;
        this.mimeType = mimeType;
        this.pictureType = pictureType;
    }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getPictureType() { return pictureType; }
    public void setPictureType(String pictureType) { this.pictureType = pictureType; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public void setMimeType(int mimeType) { this.mimeType = mimeType; }
}
