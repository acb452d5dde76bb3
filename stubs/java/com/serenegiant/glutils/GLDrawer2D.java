/*
 * Stand-in for the UVC camera library's GLDrawer2D: only keeps the overlay bitmap that the
 * preview draws over each frame (the simulated preview in UVCCameraHandler reads it).
 */
package com.serenegiant.glutils;

import android.graphics.Bitmap;

public final class GLDrawer2D {
    private static volatile Bitmap sOverlay;

    private GLDrawer2D() {}

    /** Sets the overlay drawn on the preview; null removes it. */
    public static void setBitmap(Bitmap bitmap) {
        sOverlay = bitmap;
    }

    /** The overlay last set, or null. */
    public static Bitmap getBitmap() {
        return sOverlay;
    }
}
