/*
 * Adds nothing to GridLayoutManager: its one constructor hands span count, orientation and reverse
 * layout straight to the superclass.
 */
package com.rennevo.usbcamera;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Grid layout manager of the album list.
 */
public class FullyGridLayoutManager extends GridLayoutManager {
    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
