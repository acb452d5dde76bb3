/*
 * Stand-in for the UVC camera library's PermissionCheck: asks the framework whether the app
 * holds the storage and audio permissions it needs for recording.
 */
package com.serenegiant.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionCheck {
    private PermissionCheck() {}

    /** True when the app may write to external storage. */
    public static boolean hasWriteExternalStorage(Context context) {
        return has(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** True when the app may record audio. */
    public static boolean hasAudio(Context context) {
        return has(context, Manifest.permission.RECORD_AUDIO);
    }

    private static boolean has(Context context, String permission) {
        return context != null
                && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
