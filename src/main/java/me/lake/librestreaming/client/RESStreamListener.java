/*
 * Callback interface whose single method passes an Android Surface to its implementer.
 */
package me.lake.librestreaming.client;

import android.view.Surface;

public interface RESStreamListener {
    void onStart(Surface surface);
}
