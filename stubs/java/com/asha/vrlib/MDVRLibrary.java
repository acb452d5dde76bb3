// Stand-in for the VR renderer library: keeps the chosen projection mode and provides the video
// Surface (backed by a SurfaceTexture) that the camera preview draws into. No GL renderer is
// attached to the GLSurfaceView, so the settings that shape the drawing are accepted and unused.
package com.asha.vrlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.asha.vrlib.model.MDPinchConfig;
import com.asha.vrlib.strategy.projection.IMDProjectionFactory;

public class MDVRLibrary {

    /** Receives the video Surface once it exists (on the main thread). */
    public interface IOnSurfaceReadyCallback {
        void onSurfaceReady(Surface surface);
    }

    /** Camera adjustments applied to the view; pitch in degrees. */
    public static class CameraUpdate {
        public CameraUpdate setPitch(float pitch) { return this; }
    }

    public static Builder with(Activity activity) { return new Builder(); }

    public static class Builder {
        private int mProjectionMode;
        private IOnSurfaceReadyCallback mSurfaceCallback;

        private Builder() {}
        public Builder displayMode(int mode) { return this; }
        public Builder interactiveMode(int mode) { return this; }
        public Builder projectionMode(int mode) { mProjectionMode = mode; return this; }
        public Builder pinchConfig(MDPinchConfig config) { return this; }
        public Builder projectionFactory(IMDProjectionFactory f) { return this; }
        /** The content is video: a Surface is made and handed to the callback. */
        public Builder asVideo(IOnSurfaceReadyCallback cb) { mSurfaceCallback = cb; return this; }
        public MDVRLibrary build(GLSurfaceView view) { return new MDVRLibrary(this); }
    }

    private final Builder mConfig;
    private final CameraUpdate mCameraUpdate = new CameraUpdate();
    private final SurfaceTexture mTexture = new SurfaceTexture(0);
    private final Surface mSurface = new Surface(mTexture);
    private volatile boolean mDestroyed;

    private MDVRLibrary(Builder b) {
        mConfig = b;
        if (b.mSurfaceCallback != null) {
            // reported later on the main thread, as a renderer reports its surface creation
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!mDestroyed) {
                    b.mSurfaceCallback.onSurfaceReady(mSurface);
                }
            });
        }
    }

    // Nothing is drawn, so there is no render loop to resume or pause, nor a view to re-lay.
    public void onResume(Context context) {}
    public void onPause(Context context) {}

    /** Releases the Surface and its SurfaceTexture; a pending surface report is dropped. */
    public void onDestroy() {
        mDestroyed = true;
        mSurface.release();
        mTexture.release();
    }

    public void onOrientationChanged(Activity activity) {}

    /** The camera adjustments (the same object each call). */
    public CameraUpdate updateCamera() { return mCameraUpdate; }
    public int getProjectionMode() { return mConfig.mProjectionMode; }
    public Surface getSurface() { return mSurface; }
}
