// Stand-in for the media picker library's constants.
package com.luck.picture.lib.config;

/** Selection modes and the picker's default request code. */
public final class PictureConfig {
    public static final int SINGLE = 1;
    public static final int MULTIPLE = 2;
    public static final int CHOOSE_REQUEST = 188;

    private PictureConfig() {
    }
}
