// Stand-in for the VR renderer library: keeps the chosen display, interaction and projection
// settings and provides the video Surface (backed by a SurfaceTexture) that the camera preview
// draws into. No GL renderer is attached to the GLSurfaceView.
package com.asha.vrlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.asha.vrlib.model.MDPinchConfig;
import com.asha.vrlib.strategy.projection.AbsProjectionStrategy;
import com.asha.vrlib.strategy.projection.IMDProjectionFactory;

public class MDVRLibrary {

    /** Receives the video Surface once it exists (on the main thread). */
    public interface IOnSurfaceReadyCallback {
        void onSurfaceReady(Surface surface);
    }

    /** Camera adjustments applied to the view; pitch in degrees. */
    public static class CameraUpdate {
        private float mPitch;

        public CameraUpdate setPitch(float pitch) { mPitch = pitch; return this; }
        public float getPitch() { return mPitch; }
    }

    public static Builder with(Activity activity) { return new Builder(activity); }

    public static class Builder {
        private final Activity mActivity;
        private int mDisplayMode;
        private int mInteractiveMode;
        private int mProjectionMode;
        private MDPinchConfig mPinchConfig = new MDPinchConfig();
        private IMDProjectionFactory mFactory;
        private IOnSurfaceReadyCallback mSurfaceCallback;

        private Builder(Activity activity) { mActivity = activity; }
        public Builder displayMode(int mode) { mDisplayMode = mode; return this; }
        public Builder interactiveMode(int mode) { mInteractiveMode = mode; return this; }
        public Builder projectionMode(int mode) { mProjectionMode = mode; return this; }
        public Builder pinchConfig(MDPinchConfig config) { mPinchConfig = config; return this; }
        /** Consulted at build time for a custom strategy for the projection mode. */
        public Builder projectionFactory(IMDProjectionFactory f) { mFactory = f; return this; }
        /** The content is video: a Surface is made and handed to the callback. */
        public Builder asVideo(IOnSurfaceReadyCallback cb) { mSurfaceCallback = cb; return this; }
        public MDVRLibrary build(GLSurfaceView view) { return new MDVRLibrary(this); }
    }

    private final Builder mConfig;
    private final AbsProjectionStrategy mStrategy;
    private final CameraUpdate mCameraUpdate = new CameraUpdate();
    private final SurfaceTexture mTexture = new SurfaceTexture(0);
    private final Surface mSurface = new Surface(mTexture);
    private volatile boolean mDestroyed;
    private boolean mResumed;
    private int mRotation;

    private MDVRLibrary(Builder b) {
        mConfig = b;
        mStrategy = b.mFactory != null ? b.mFactory.createStrategy(b.mProjectionMode) : null;
        onOrientationChanged(b.mActivity);
        if (b.mSurfaceCallback != null) {
            // reported later on the main thread, as a renderer reports its surface creation
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!mDestroyed) {
                    b.mSurfaceCallback.onSurfaceReady(mSurface);
                }
            });
        }
    }

    public void onResume(Context context) { mResumed = true; }
    public void onPause(Context context) { mResumed = false; }

    /** Releases the Surface and its SurfaceTexture; a pending surface report is dropped. */
    public void onDestroy() {
        mDestroyed = true;
        mResumed = false;
        mSurface.release();
        mTexture.release();
    }

    /** Re-reads the display rotation (Surface.ROTATION_*) after a configuration change. */
    @SuppressWarnings("deprecation")
    public void onOrientationChanged(Activity activity) {
        mRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    /** The camera adjustments (the same object each call). */
    public CameraUpdate updateCamera() { return mCameraUpdate; }
    public int getDisplayMode() { return mConfig.mDisplayMode; }
    public int getInteractiveMode() { return mConfig.mInteractiveMode; }
    public int getProjectionMode() { return mConfig.mProjectionMode; }
    public MDPinchConfig getPinchConfig() { return mConfig.mPinchConfig; }
    /** The factory's strategy for the projection mode, or null for a built-in mode. */
    public AbsProjectionStrategy getProjectionStrategy() { return mStrategy; }
    public Surface getSurface() { return mSurface; }
    public boolean isResumed() { return mResumed; }
    public int getRotation() { return mRotation; }
}
