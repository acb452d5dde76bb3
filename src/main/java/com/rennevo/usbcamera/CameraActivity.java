/*
 * Shows the live picture from a USB camera through a VR rendering library on a GLSurfaceView, and
 * lets the user either record to local storage or push an RTMP live stream, with ISO, HDR and live
 * resolution and bitrate pickers. onResume sends the user to a prompt activity while the camera
 * handler is not opened. Otherwise it builds the VR library once. The library's surface callback
 * stores mSurface and calls tryStartPreview, which starts or rebinds the preview and then
 * refreshes the mode UI and live defaults. The fields mCurrentMode, mConnected, isLiving and
 * isHdrOn are shared by the click handlers, the USB listener and a Handler loop that redraws the
 * status bar every 30 seconds.
 */
package com.rennevo.usbcamera;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.asha.vrlib.MDVRLibrary;
import com.asha.vrlib.common.MDDirection;
import com.asha.vrlib.model.MDPinchConfig;
import com.asha.vrlib.model.MDQuaternion;
import com.asha.vrlib.strategy.projection.AbsProjectionStrategy;
import com.asha.vrlib.strategy.projection.IMDProjectionFactory;
import com.asha.vrlib.strategy.projection.MultiFishEyeProjection;
import com.lantouzi.wheelview.WheelView;
import com.serenegiant.glutils.GLDrawer2D;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.utils.PermissionCheck;
import com.rennevo.live.LiveParamsActivity;
import com.rennevo.live.LiveParamsCache;
import com.rennevo.utils.LocalMediaHolder;
import com.rennevo.utils.LocalParamsSet;
import com.rennevo.utils.Resolution;
import com.rennevo.utils.SensorPortraitActivity;
import com.rennevo.youtube.YoutubeLivePublisher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraActivity extends SensorPortraitActivity {
	private static final boolean DEBUG = true;
	private static final String TAG = "CameraActivityTag";

	private ImageButton mRecordButton;
	private ImageButton mIsoButton;
	private ImageButton mHdrButton;
	/**
	 * Mirrors the camera's HDR state: refreshStatistics sets it from the value read from the
	 * camera, and the HDR button flips it after each write, so the next tap sends the opposite
	 * value.
	 */
	private boolean isHdrOn = false;

	private TextView mRecordButtonText;
	private TextView mSDCardText;
	private ImageView mStopImage;
	private ImageView mRecordCircleImage;
	private WheelView mIsoWheelView;
	private boolean mIsoSettingTag = false;

	private RelativeLayout mPlayChooseButtonsRL;
	private ImageButton mLiveModeButton;
	private ImageButton mRecordModeButton;
	private ImageButton mLiveChooseButton;
	private ImageButton mLiveParamsButton;
	private RelativeLayout mLiveParamsSettingsRL;
	private RelativeLayout mLiveSettingsRL;

	private RelativeLayout mLiveResolutionSetRL;
	private ImageView mResolutionSetImg;
	private TextView mResolutionSetText;
	private RelativeLayout mLiveBitrateSetRL;
	private ImageView mBitrateSetImg;
	private TextView mBitrateSetText;
	private RelativeLayout mLiveParamsValuesRL;
	private WheelView mResolutionWheelView;
	private WheelView mBitrateWheelView;
	private TextView mLiveParamsText;

	private ImageButton mBackButton ;
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on
	 * REQUEST_CAMERA_PROMPT.
	 */
	private static final int REQUEST_START_LIVE = 1000;
	private static final int REQUEST_CAMERA_PROMPT = 1001;
	/**
	 * Last connection state passed to changeCurrentMode; the mode buttons reuse it so switching
	 * modes keeps the record, ISO and HDR buttons enabled or disabled as they were.
	 */
	private boolean mConnected = false;
	/**
	 * RECORD_MODE (0) or LIVE_MODE (1); chooses whether the record button calls handleRecordClick
	 * or handleLiveClick.
	 */
	private int mCurrentMode = RECORD_MODE;
	/**
	 * True from a successful start branch in handleLiveClick until its stop branch runs; onDestroy
	 * and onDisconnect read it to stop a running stream.
	 */
	private boolean isLiving = false;
	private GLSurfaceView mCameraViewSub;
	private Chronometer mChronometer;
	private ImageView mBatteryImage;
	private TextView mModeText;
	private TextView mResolutionValueText;
	private TextView mModeInfoText;
	private View mModeSettingsView;
	/**
	 * Set only by the VR library's surface callback; tryStartPreview returns early while it is
	 * null.
	 */
	private Surface mSurface;
	private MDVRLibrary mVRLibrary;
	/**
	 * Decided in initVRLibrary from the camera's control mode; because that method returns at once
	 * when the library exists, the value stays fixed for the life of this activity.
	 */
	private boolean mIsVR180;
	private SensorManager mSensorManager;


	/**
	 * Takes one rotation vector sample, turns it into a 4x4 rotation matrix and then a quaternion,
	 * and sets the VR camera pitch from the quaternion's roll. It unregisters itself, so only the
	 * first event after registration is applied. It is registered only in VR180 mode.
	 */
	final SensorEventListener rotationListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent sensorEvent) {
			// 调用getRotationMatrixFromVector的参数是长度为4的数组，所以这里构建一个新的数组，并且拷贝前3个数值
			float[] values = new float[3];
			// Sixteen entries make getRotationMatrixFromVector fill a 4x4 matrix rather than a 3x3
			// one, which is the form passed to fromMatrix.
			float[] R = new float[16];
			System.arraycopy(sensorEvent.values, 0, values, 0, 3);
			SensorManager.getRotationMatrixFromVector(R, values);

			MDQuaternion quaternion = new MDQuaternion();
			quaternion.fromMatrix(R);
			mVRLibrary.updateCamera().setPitch(quaternion.getRoll());
			mSensorManager.unregisterListener(rotationListener);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bitmap is handed to GLDrawer2D before the layout and the GL view are created.
		GLDrawer2D.setBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.vr180));

		if (DEBUG) Log.v(TAG, "onCreate:");
		setContentView(R.layout.activity_camera);
		mRecordButton = findViewById(R.id.record_button);
		mRecordButton.setOnClickListener(mOnClickListener);
		mRecordButtonText = findViewById(R.id.record_button_text);
		mStopImage = findViewById(R.id.stop_button);
		mRecordCircleImage = findViewById(R.id.record_circlular_image);
		mStopImage.setVisibility(View.GONE);

		mIsoButton = findViewById(R.id.iso_button);
		mIsoButton.setOnClickListener(mOnClickListener);
		mHdrButton = findViewById(R.id.hdr_button);
		mHdrButton.setOnClickListener(mOnClickListener);
		isHdrOn = false;

		mLiveSettingsRL = findViewById(R.id.rl_live_settings);
		mLiveChooseButton = findViewById(R.id.btn_live_choose);
		mLiveChooseButton.setOnClickListener(mOnClickListener);
		mLiveParamsButton = findViewById(R.id.btn_live_param_setting);
		mLiveParamsButton.setOnClickListener(mOnClickListener);

		mRecordModeButton = findViewById(R.id.record_mode_button);
		mRecordModeButton.setOnClickListener(mOnClickListener);
		mLiveModeButton = findViewById(R.id.live_mode_button);
		mLiveModeButton.setOnClickListener(mOnClickListener);
		mModeSettingsView = findViewById(R.id.mode_settings_view);

		mBackButton = findViewById(R.id.camera_back_button);
		mBackButton.setOnClickListener(mOnClickListener);

		mModeText = findViewById(R.id.mode_text);
		mBatteryImage = findViewById(R.id.battery_image);
		mSDCardText = findViewById(R.id.sdcard_text);
		mResolutionValueText = findViewById(R.id.resolution_value);
		mModeInfoText = findViewById(R.id.mode_information);

		// Also looks up mIsoWheelView. It must run before showLiveParamsSettings and
		// changeCurrentMode below, because both call setVisibility on that wheel.
		initIsoSettings();
		mLiveParamsSettingsRL = findViewById(R.id.rl_params_setting);
		mLiveResolutionSetRL = findViewById(R.id.rl_resolution_set);
		mResolutionSetImg = findViewById(R.id.resolution_set_button);
		mResolutionSetText = findViewById(R.id.resolution_set_text);
		mLiveBitrateSetRL = findViewById(R.id.rl_bitrate_set);
		mBitrateSetImg = findViewById(R.id.bitrate_set_button);
		mBitrateSetText = findViewById(R.id.bitrate_set_text);
		mLiveParamsValuesRL = findViewById(R.id.rl_params_value_setting);
		mResolutionWheelView = findViewById(R.id.wv_resolution_set);
		mBitrateWheelView = findViewById(R.id.wv_bitrate_set);
		mLiveParamsText = findViewById(R.id.tv_livestream_params);
		mPlayChooseButtonsRL = findViewById(R.id.camera_play_choose_buttons);
		// Starts with the live parameter panel hidden and the play choose buttons shown.
		showLiveParamsSettings(LiveParamsState.NOT_SHOWING);

		mChronometer = findViewById(R.id.chronometer);
		mCameraViewSub = findViewById(R.id.camera_view_sub);
		// First drawn as disconnected, so record, ISO and HDR start disabled until tryStartPreview
		// or onOpened call changeCurrentMode again with true.
		changeCurrentMode(mCurrentMode, false);

		// Registered here and removed in onDestroy, so the listener's callbacks only reach a live
		// activity.
		USBManager.getInstance().addConnectListener(mUSBActionListener);

		// First status refresh after 30000 ms; the runnable then reposts itself until onDestroy
		// removes it.
		refreshHandler.postDelayed(runnable, 30000);
	}

	/**
	 * Builds the VR library at most once. It must only run while the camera handler is opened,
	 * because it reads the control mode from the handler; onResume checks this before calling it.
	 */
	private void initVRLibrary(){
		if (mVRLibrary != null){
			return;
		}

		mIsVR180 = ((int)USBManager.getInstance().getHandler().getValue(SettingsFragment.CONTROL_MODE)) == SettingsFragment.MODE_VR180;
		// The pinch default and minimum are equal, so the user can zoom in but never below the
		// starting scale: 0.7 in VR180, 1 otherwise.
		float pinchValue = mIsVR180 ? 0.7f : 1f;
		// create VRlibrary instance using glSurfaceView.
		mVRLibrary = MDVRLibrary.with(this)
				.displayMode(101)
				.interactiveMode(3)
				.projectionMode(mIsVR180 ? 216 : 209)
				.pinchConfig(new MDPinchConfig().setDefaultValue(pinchValue).setMin(pinchValue))
				.projectionFactory(new CustomProjectionFactory())
				.asVideo(new MDVRLibrary.IOnSurfaceReadyCallback() {
					// The callback posts to the UI thread, so tryStartPreview and the view updates
					// it triggers run there. This is the second chance to start the preview when
					// onResume ran before the surface existed.
					@Override
					public void onSurfaceReady(Surface surface) {
						mSurface = surface;
						runOnUiThread( new Runnable() {

							@Override
							public void run() {
								tryStartPreview(false);
							}

						});
					}
				})
				.build(mCameraViewSub);

		// The rotation sensor sets the initial pitch only for VR180.
		if(mIsVR180){
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			//获取旋转矢量传感器
			Sensor rotaVec = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			//注册listener，第三个参数是采样频率
			mSensorManager.registerListener(rotationListener, rotaVec, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	public void onPause() {
		// The library may still be null when onResume returned early to show the camera prompt.
		if (mVRLibrary !=null)
			mVRLibrary.onPause(this);
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Same null guard as onPause: the library exists only after a resume with an opened
		// camera.
		if (mVRLibrary !=null)
			mVRLibrary.onOrientationChanged(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (DEBUG) Log.v(TAG, "onResume:");

		// With no opened camera, nothing is built; the prompt's result comes back in
		// onActivityResult, and a later onResume tries again.
		if (!USBManager.getInstance().getHandler().isOpened()) {
			startActivityForResult(new Intent(this, CameraPromptActivity.class), REQUEST_CAMERA_PROMPT);
			return;
		}

		initVRLibrary();
		// Outside VR180 the view is sized to the screen width at 16:9 and centred.
		if  (!mIsVR180){
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int w = metrics.widthPixels;
			// Integer arithmetic rounds down: a 1080 px wide screen gives 1080 * 9 / 16 = 607 px.
			int h = w * 9/16;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			mCameraViewSub.setLayoutParams(params);
			mCameraViewSub.invalidate();
		}
		// Returns early if the surface is not ready yet; the surface callback calls it again once
		// it is.
		tryStartPreview(false);

		// Non-null here, because initVRLibrary has just built it if it was missing.
		mVRLibrary.onResume(this);
	}

	@Override
	protected void onDestroy() {
		// Runs its teardown steps in order: stop recording, end any stream, stop the status loop,
		// drop the USB listener, then destroy the VR library after super.onDestroy.
		UVCCameraHandler mCameraHandler =  USBManager.getInstance().getHandler();
		if (mCameraHandler.isRecording()) {
			mCameraHandler.stopRecording();
			// The finished file is added to LocalMediaHolder, as in the record button's stop path.
			LocalMediaHolder.getInstance().addSelectFile(UVCCameraHandler.getLastRecordPath());

		}

		if (isLiving) {
			// as when stopping: only YouTube mode has a broadcast to finish
			if (LiveParamsCache.getInstance().getLiveMode() == LiveParamsCache.YOUTUBE_PARAMS_MODE) {
				YoutubeLivePublisher youtubeLiver = new YoutubeLivePublisher();
				youtubeLiver.finishCurrentBroadcast();
			}
			// The RTMP push is stopped in every live mode, after the YouTube broadcast is
			// finished.
			mCameraHandler.stopRtmpPush();
			isLiving = false;
		}

		refreshHandler.removeCallbacks(runnable);
		USBManager.getInstance().removeConnectListener(mUSBActionListener);
		super.onDestroy();
		if (mVRLibrary !=null)
			mVRLibrary.onDestroy();
		if (DEBUG) Log.v(TAG, "onDestroy:");
	}

	/**
	 * Maps the custom mode constant to a vertical multi-fish-eye projection with a factor of 1.0.
	 * Every other mode gets null.
	 */
	class CustomProjectionFactory implements IMDProjectionFactory {

		public static final int CUSTOM_PROJECTION_FISH_EYE_RADIUS_VERTICAL = 9611;

		@Override
		public AbsProjectionStrategy createStrategy(int mode) {
			switch (mode) {
				case CUSTOM_PROJECTION_FISH_EYE_RADIUS_VERTICAL:
					return new MultiFishEyeProjection(1.0f, MDDirection.VERTICAL);
				default:
					return null;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CAMERA_PROMPT:
				// A cancelled prompt closes this screen and passes RESULT_CANCELED on to the
				// caller. Any other result falls through, and the following onResume checks the
				// camera again.
				if (resultCode == RESULT_CANCELED) {
					setResult(RESULT_CANCELED, null);
					finish();
				}
				break;
		}
	}

	/**
	 * Callers passing false, from onResume and the surface callback, stop when the camera is not
	 * opened. onConnect passes true and goes on even before the handler reports opened. Every
	 * caller needs mSurface to be set.
	 */
	private void tryStartPreview(boolean inUIThread) {

		UVCCameraHandler mCameraHandler =  USBManager.getInstance().getHandler();
		if (!inUIThread && !mCameraHandler.isOpened()) {
			return;
		}

		if (mSurface == null) {
			Log.v(TAG, "mSurface is null, will egnore tryStartPreview");
			return;
		}

		// Rebinding the surface keeps a running preview and only points it at the current surface.
		if (mCameraHandler.isPreviewing()) { //if already preview, call resetSurface function to reflresh native buffer instead of startPreivew
			mCameraHandler.resetSurface(mSurface);
		} else { // if preview is not start, call startPreview function
			// The second argument is true only when the preferred resolution is 4K.
			mCameraHandler.startPreview(mSurface, LocalParamsSet.getPreferredResolution() == Resolution.RESOLUTION_4K);
		}

		// The mode UI and live defaults need camera values, so they refresh only once the handler
		// is opened; onOpened does the same for the case where it opens later.
		if (mCameraHandler.isOpened()) {
			changeCurrentMode(mCurrentMode, true);
			initLiveParams();
		}
	}

	/**
	 * Resets the bottom controls to their idle layout for the given mode. The view work is posted
	 * to the UI thread, while the fields are written at once on the calling thread. The runnable
	 * reads only the final parameters, so the order of these steps does not change what it draws.
	 */
	private void changeCurrentMode(final int currentMode, final boolean isDeviceConnected) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mIsoButton.setVisibility(View.VISIBLE);
				mHdrButton.setVisibility(View.VISIBLE);
				mPlayChooseButtonsRL.setVisibility(View.VISIBLE);
				mIsoWheelView.setVisibility(View.GONE);
				mLiveParamsSettingsRL.setVisibility(View.GONE);
				mChronometer.setVisibility(View.GONE);

				if(true == isDeviceConnected) {
					mRecordButton.setEnabled(true);
					mIsoButton.setEnabled(true);
					mHdrButton.setEnabled(true);
				} else {
					mRecordButton.setEnabled(false);
					mIsoButton.setEnabled(false);
					mHdrButton.setEnabled(false);
				}

				// Called inside the UI runnable; refreshStatistics reads camera values and then
				// posts again, so the status bar updates one UI pass later.
				refreshStatistics(isDeviceConnected);

				if (currentMode == LIVE_MODE) {
					mLiveSettingsRL.setVisibility(View.VISIBLE);
					mRecordModeButton.setActivated(false);
					mLiveModeButton.setActivated(true);
					mRecordButtonText.setText("LIVE");
				} else {
					mLiveSettingsRL.setVisibility(View.INVISIBLE);
					mRecordModeButton.setActivated(true);
					mLiveModeButton.setActivated(false);
					mRecordButtonText.setText("RECORD");
				}
			}
		});

		mConnected = isDeviceConnected;
		mCurrentMode = currentMode;
	}


	/**
	 * Offers 4K only when it is preferred and the camera is in 3D head or VR180 mode; otherwise
	 * the live defaults are built for 1080P.
	 */
	private void initLiveParams() {
		Resolution currentResolution = Resolution.RESOLUTION_1080P;
		if(Resolution.RESOLUTION_4K == LocalParamsSet.getPreferredResolution()){
			int ctrlMode = (int) USBManager.getInstance().getHandler().getValue(SettingsFragment.CONTROL_MODE);
			if (ctrlMode == SettingsFragment.MODE_3D_HEAD || ctrlMode == SettingsFragment.MODE_VR180) {
				currentResolution = Resolution.RESOLUTION_4K;
			}
		}

		// Resets the cached live resolution and bitrate for the allowed resolution, then shows
		// them as "<resolution name> / <bitrate>Mbps".
		LiveParamsCache.getInstance().refreshDefaultLiveValues(currentResolution);
		String liveParams = LiveParamsCache.getInstance().getResolution().getName()
				+ " / " + LiveParamsCache.getInstance().getBitrate() + "Mbps";
		mLiveParamsText.setText(liveParams);

		// Re-registers the picker listeners with the allowed resolution, so 4K appears in the
		// resolution wheel only when it was allowed above.
		initLiveParamsSettings(currentResolution);
	}


	private void handleRecordClick() {
		// Without either permission the tap does nothing; no permission request is made here.
		if(!checkPermissionWriteExternalStorage() || !checkPermissionAudio()) {
			return;
		}
		final UVCCameraHandler mCameraHandler = USBManager.getInstance().getHandler();

		// Start and stop run on a new thread, and each posts its UI changes back to the UI thread
		// once the handler call returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Whether to start or stop is decided by the handler's own isRecording state, not
				// by any field of this activity.
				if (mCameraHandler.isRecording()) {
					mCameraHandler.stopRecording();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mChronometer.stop();
							mChronometer.setVisibility(View.GONE);

							mIsoButton.setVisibility(View.VISIBLE);
							mHdrButton.setVisibility(View.VISIBLE);

							mRecordModeButton.setEnabled(true);
							mLiveModeButton.setEnabled(true);
							mStopImage.setVisibility(View.GONE);
							mRecordButtonText.setVisibility(View.VISIBLE);
							mRecordCircleImage.setVisibility(View.VISIBLE);
							mRecordButton.setColorFilter(getResources().getColor(R.color.RED));
							Toast.makeText(CameraActivity.this, getResources().getString(R.string.tips_file_save_to) + UVCCameraHandler.getLastRecordPath(), Toast.LENGTH_SHORT).show();
							LocalMediaHolder.getInstance().addSelectFile(UVCCameraHandler.getLastRecordPath());
						}
					});

				} else {
					mCameraHandler.startRecording();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The chronometer counts from the moment recording started.
							mChronometer.setBase(SystemClock.elapsedRealtime());
							mChronometer.start();

							mChronometer.setVisibility(View.VISIBLE);
							mIsoButton.setVisibility(View.GONE);
							mHdrButton.setVisibility(View.GONE);
							mIsoWheelView.setVisibility(View.GONE);
							// Mode switching is disabled while recording, so the record button
							// keeps calling handleRecordClick until recording stops.
							mRecordModeButton.setEnabled(false);
							mLiveModeButton.setEnabled(false);
							mStopImage.setVisibility(View.VISIBLE);
							mRecordButtonText.setVisibility(View.GONE);
							mRecordCircleImage.setVisibility(View.GONE);
							mRecordButton.setColorFilter(getResources().getColor(R.color.WHITE));
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Created with the activity on the main thread, so the refresh runnable runs on the main
	 * looper.
	 */
	private Handler refreshHandler = new Handler(); 
	private Runnable runnable = new Runnable() {  
		@Override
		public void run() {  
			// Reads the connection state on every tick, so the status bar hides itself after a
			// disconnect and comes back after a reconnect.
			boolean isDeviceConnected =  USBManager.getInstance().getHandler().isOpened();
			refreshStatistics(isDeviceConnected);
			refreshHandler.postDelayed(this, 30000 );  
		}  
	};  

	private boolean checkPermissionWriteExternalStorage() {
		// Only checks the permission; it never requests it.
		if (!PermissionCheck.hasWriteExternalStorage(CameraActivity.this)) {
			return false;
		}
		return true;
	}

	private boolean checkPermissionAudio() {
		if(!PermissionCheck.hasAudio(CameraActivity.this)){
			return false;
		}
		return true;
	}
	/**
	 * When disconnected, hides mode, battery and SD card text and returns without touching the
	 * camera. Otherwise it reads four values from the camera on the calling thread and posts one
	 * UI update.
	 */
	private void refreshStatistics(final boolean isDeviceConnected) {
		if(!isDeviceConnected) {
			mModeText.setVisibility(View.GONE);
			mBatteryImage.setVisibility(View.GONE);
			mSDCardText.setVisibility(View.GONE);
			return;
		}

		UVCCameraHandler mCameraHandler = USBManager.getInstance().getHandler();   
		final int mode = (int) mCameraHandler.getValue(SettingsFragment.CONTROL_MODE);
		final long battery = mCameraHandler.getValue(SettingsFragment.CONTROL_POWER);
		final long sdcard = mCameraHandler.getValue(SettingsFragment.CONTROL_SDCARD_USAGE);
		// hdr control id
		final long hdr_mode = mCameraHandler.getValue(-2147352576);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String mModeTextStr = getResources().getString(R.string.txt_camera_mode);
				String mSDCardTextStr = getResources().getString(R.string.txt_sdcard);

				// Unknown mode values leave the mode, info and resolution texts as they were.
				switch (mode) {
					case SettingsFragment.MODE_2D:
						mModeText.setText(mModeTextStr+"2D");
						mModeInfoText.setText(getResources().getString(R.string.txt_mode_2d_info));
						mResolutionValueText.setText(getResources().getString(R.string.txt_resolution_1080p));
						break;
					case SettingsFragment.MODE_3D_HEAD:
						mModeText.setText(mModeTextStr+"3D");
						mModeInfoText.setText(getResources().getString(R.string.txt_mode_3dhead_info));
						// In 3D head mode the label follows the preferred resolution: the 1080P
						// text when it equals 1080P, the 2160p text otherwise.
						if(LocalParamsSet.getPreferredResolution().equals(Resolution.RESOLUTION_1080P))
							mResolutionValueText.setText(getResources().getString(R.string.txt_resolution_1080p));
						else
							mResolutionValueText.setText(getResources().getString(R.string.txt_resolution_4K_2160p));
						break;
					case SettingsFragment.MODE_3D_TV:
						mModeText.setText(mModeTextStr+"3D");
						mModeInfoText.setText(getResources().getString(R.string.txt_mode_3dtv_info));
						mResolutionValueText.setText(getResources().getString(R.string.txt_resolution_1080p));
						break;
					case SettingsFragment.MODE_VR180:
						mModeText.setText(mModeTextStr+"VR180");
						mModeInfoText.setText(getResources().getString(R.string.txt_mode_vr180_info));
						mResolutionValueText.setText(getResources().getString(R.string.txt_resolution_4K_1920p));
						break;
					default:
						break;
				}
				// Thresholds are strict: 95 gives level 1, 60 gives level 2, 30 gives level 3, and
				// 25 or less gives level 4.
				if(battery > 90) {
					mBatteryImage.getDrawable().setLevel(1);
				} else if (battery > 50) {
					mBatteryImage.getDrawable().setLevel(2);
				} else if (battery > 25) {
					mBatteryImage.getDrawable().setLevel(3);
				} else {
					mBatteryImage.getDrawable().setLevel(4);
				}

				// Only 0 to 99 show a percentage, for example 42 shows the label plus "42%".
				// Negative values and values of 100 or more show the label alone.
				if (sdcard < 0 || sdcard >= 100) {
					mSDCardText.setText(mSDCardTextStr);
				} else {
					mSDCardText.setText(mSDCardTextStr + sdcard + "%");
				}

				// Keeps isHdrOn in step with the camera, so the next HDR tap sends the opposite of
				// what the camera reports.
				if (0 == hdr_mode) {
					isHdrOn = false;
					mHdrButton.setImageDrawable(getResources().getDrawable(R.mipmap.camera_hdr_off));
				} else {
					isHdrOn = true;
					mHdrButton.setImageDrawable(getResources().getDrawable(R.mipmap.camera_hdr_on));
				}

				mModeText.setVisibility(View.VISIBLE);
				mBatteryImage.setVisibility(View.VISIBLE);
				mSDCardText.setVisibility(View.VISIBLE);
			}
		});
	}

	private void handleLiveClick() {
		// Called from the record button in live mode and from onDisconnect. Both branches toggle
		// the stream based on isLiving.
		final UVCCameraHandler mCameraHandler = USBManager.getInstance().getHandler();

		// When stopping, the YouTube broadcast is finished only in YouTube mode; the RTMP push is
		// stopped in every mode.
		if (isLiving) {
			if (LiveParamsCache.getInstance().getLiveMode() == LiveParamsCache.YOUTUBE_PARAMS_MODE) {
				YoutubeLivePublisher youtubeLiver = new YoutubeLivePublisher();
				youtubeLiver.finishCurrentBroadcast();
			}
			mCameraHandler.stopRtmpPush();
			Toast.makeText(CameraActivity.this, getResources().getString(R.string.tips_stop_live_successfully), Toast.LENGTH_SHORT).show();
			// Cleared before the UI is restored, so a second call starts a new stream instead of
			// stopping again.
			isLiving = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mIsoButton.setVisibility(View.VISIBLE);
					mHdrButton.setVisibility(View.VISIBLE);

					mRecordModeButton.setEnabled(true);
					mLiveModeButton.setEnabled(true);
					mLiveChooseButton.setEnabled(true);
					mLiveParamsButton.setEnabled(true);
					mStopImage.setVisibility(View.GONE);
					mRecordButtonText.setVisibility(View.VISIBLE);
					mRecordCircleImage.setVisibility(View.VISIBLE);
					mRecordButton.setColorFilter(getResources().getColor(R.color.RED));
					mLiveChooseButton.setVisibility(View.VISIBLE);
					mLiveParamsButton.setVisibility(View.VISIBLE);
					mLiveParamsText.setVisibility(View.VISIBLE);
					mPlayChooseButtonsRL.setVisibility(View.VISIBLE);
				}
			});
		} else {
			// Read once before the switch and used by both push branches.
			String rtmpUrl = LiveParamsCache.getInstance().getRtmpUrl();

			// YouTube and RTMP modes both start the RTMP push with the cached resolution and bitrate;
			// YouTube mode also publishes the broadcast. Any other mode shows a prompt and returns
			// without setting isLiving.
			switch (LiveParamsCache.getInstance().getLiveMode()) {
				case LiveParamsCache.YOUTUBE_PARAMS_MODE:
					mCameraHandler.startRtmpPush(rtmpUrl,
							LiveParamsCache.getInstance().getResolution().getName(),
							LiveParamsCache.getInstance().getBitrate());
					YoutubeLivePublisher youtubeLiver = new YoutubeLivePublisher();
					youtubeLiver.publishCurrentBroadcast();
					Toast.makeText(CameraActivity.this, getResources().getString(R.string.tips_start_live_successfully), Toast.LENGTH_SHORT).show();
					break;
				case LiveParamsCache.RTMP_PARAMS_MODE:
					mCameraHandler.startRtmpPush(rtmpUrl,
							LiveParamsCache.getInstance().getResolution().getName(),
							LiveParamsCache.getInstance().getBitrate());
					Toast.makeText(CameraActivity.this, getResources().getString(R.string.tips_start_live_successfully), Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(CameraActivity.this, getResources().getString(R.string.tips_input_live_params_first), Toast.LENGTH_SHORT).show();
					return;
			}
			// Reached only after one of the two start branches has run.
			isLiving = true;

			// Hides the ISO and HDR controls, the live pickers and the mode buttons, so the stream
			// settings cannot change while it runs.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mIsoButton.setVisibility(View.GONE);
					mHdrButton.setVisibility(View.GONE);
					mIsoWheelView.setVisibility(View.GONE);

					mRecordModeButton.setEnabled(false);
					mLiveModeButton.setEnabled(false);
					mLiveChooseButton.setEnabled(false);
					mLiveParamsButton.setEnabled(false);
					mStopImage.setVisibility(View.VISIBLE);
					mRecordButtonText.setVisibility(View.GONE);
					mRecordCircleImage.setVisibility(View.GONE);
					mRecordButton.setColorFilter(getResources().getColor(R.color.WHITE));

					mLiveChooseButton.setVisibility(View.GONE);
					mLiveParamsButton.setVisibility(View.GONE);
					mLiveParamsText.setVisibility(View.GONE);
					mLiveParamsSettingsRL.setVisibility(View.GONE);
					mPlayChooseButtonsRL.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * The wheel lists ISO values as strings, and a selection is parsed back to an int and sent to
	 * the camera. For example, position 3 is "400", which sends 400. The wheel starts at index 0
	 * whatever the camera currently uses.
	 */
	private void initIsoSettings() {
		mIsoWheelView = findViewById(R.id.wv_ios_set);
		final List<String> items = new ArrayList<>();
		items.add("0");
		items.add("100");
		items.add("200");
		items.add("400");
		items.add("800");
		items.add("1200");
		items.add("1600");
		items.add("2400");
		items.add("3200");
		items.add("4800");
		items.add("6400");
		mIsoWheelView.setItems(items);
		mIsoWheelView.selectIndex(0);
		mIsoWheelView.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
			@Override
			public void onWheelItemChanged(WheelView wheelView, int position) {
			}

			@Override
			public void onWheelItemSelected(WheelView wheelView, int position) {
				int iso = 0x0;
				mIsoSettingTag = true;
				UVCCameraHandler mCameraHandler = USBManager.getInstance().getHandler();
				// ISO control id; 0 selects auto
				if(0 == position) {
					mCameraHandler.setValue(-2130706432, 0);
				} else {
					iso = Integer.parseInt(items.get(position));
					mCameraHandler.setValue(-2130706432, iso);
				}
			}
		});
	}

	/**
	 * Each tap on a row either opens its picker, when the wheel or the values panel is hidden, or
	 * collapses back to the row choice. supportResolution decides whether 4K is offered.
	 */
	private void initLiveParamsSettings(final Resolution supportResolution) {
		mLiveResolutionSetRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.v(TAG, "handle onclick for mLiveResolutionSetRL " + mResolutionWheelView.getVisibility());

				if (mResolutionWheelView.getVisibility() == View.GONE ||
						mLiveParamsValuesRL.getVisibility() == View.GONE) {
					final List<String> items = new ArrayList<>();
					items.add(Resolution.RESOLUTION_720P.getName());
					items.add(Resolution.RESOLUTION_1080P.getName());

					if (supportResolution == Resolution.RESOLUTION_4K) {
						items.add(Resolution.RESOLUTION_4K.getName());
					}
					mResolutionWheelView.setItems(items);

					Resolution currentResolution = LiveParamsCache.getInstance().getResolution();
					Log.v(TAG, "currentResolution " + currentResolution);
					// Maps the cached resolution to its wheel index: 720P to 0, 1080P to 1, 4K to
					// 2.
					switch (currentResolution) {
						case RESOLUTION_720P:
							mResolutionWheelView.selectIndex(0);
							break;
						case RESOLUTION_1080P:
							mResolutionWheelView.selectIndex(1);
							break;
						case RESOLUTION_4K:
							mResolutionWheelView.selectIndex(2);
							break;
					}

					mResolutionWheelView.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {

						@Override   public void onWheelItemSelected(WheelView wheelView, int position) {
							String item = wheelView.getItems().get(position);
							Resolution selectedResolution = Resolution.fromName(item);
							LiveParamsCache.getInstance().setResolution(selectedResolution);

							// Clamps the cached bitrate into the new resolution's picker range: 4K
							// at least 5, 1080P 3 to 10, 720P at most 6. For example, 1080P at 8
							// moved to 720P becomes 6, and 720P at 2 moved to 1080P becomes 3.
							int bitrate = LiveParamsCache.getInstance().getBitrate();

							if (selectedResolution == Resolution.RESOLUTION_4K) {
								if (bitrate < 5) {
									LiveParamsCache.getInstance().setBitrate(5);
								}
							} else if (selectedResolution == Resolution.RESOLUTION_1080P) {
								if(bitrate < 3){
									LiveParamsCache.getInstance().setBitrate(3);
								} else if (bitrate > 10) {
									LiveParamsCache.getInstance().setBitrate(10);
								}
							} else {
								if (bitrate > 6) {
									LiveParamsCache.getInstance().setBitrate(6);
								}
							}


							String liveParams = LiveParamsCache.getInstance().getResolution().getName()
									+ " / " + LiveParamsCache.getInstance().getBitrate() + "Mbps";
							mLiveParamsText.setText(liveParams);
						}
						@Override public void onWheelItemChanged(WheelView wheelView, int position) {}
					});

					showLiveParamsSettings(LiveParamsState.RESOLUTION_SET);
				} else {
					showLiveParamsSettings(LiveParamsState.PARAMS_CHOOSE);
				}
			}
		});

		// Bitrate choices depend on the cached resolution: 720P offers 1 to 6, 1080P 3 to 10, 4K 5
		// to 20. A resolution outside these leaves the picker closed.
		mLiveBitrateSetRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mBitrateWheelView.getVisibility() == View.GONE ||
						mLiveParamsValuesRL.getVisibility() == View.GONE) {
					List<String> items;
					int bitrate = LiveParamsCache.getInstance().getBitrate();
					Resolution currentResolution = LiveParamsCache.getInstance().getResolution();

					switch (currentResolution) {
						case RESOLUTION_720P:
							items = Arrays.asList("1", "2", "3", "4", "5", "6");
							break;
						case RESOLUTION_1080P:
							items = Arrays.asList("3", "4", "5", "6", "7", "8", "9", "10");
							break;
						case RESOLUTION_4K:
							items = Arrays.asList("5", "6", "7", "8", "9", "10", "11",
									"12", "13", "14", "15", "16", "17", "18", "19", "20");
							break;
						default:
							return ;
					}
					mBitrateWheelView.setItems(items);
					// Selects the entry equal to the cached bitrate, for example 5 at 1080P
					// selects index 2. If no entry matches, no index is selected here.
					for (int i = 0; i < items.size(); i++) {
						if (Integer.parseInt(items.get(i)) == bitrate) {
							mBitrateWheelView.selectIndex(i);
							break;
						}
					}

					mBitrateWheelView.setAdditionCenterMark("Mbps");
					mBitrateWheelView.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
						@Override   public void onWheelItemSelected(WheelView wheelView, int position) {
							String item = wheelView.getItems().get(position);
							LiveParamsCache.getInstance().setBitrate(Integer.parseInt(item));

							String liveParams = LiveParamsCache.getInstance().getResolution().getName()
									+ " / " + LiveParamsCache.getInstance().getBitrate() + "Mbps";
							mLiveParamsText.setText(liveParams);
						}
						@Override public void onWheelItemChanged(WheelView wheelView, int position) {}
					});
					showLiveParamsSettings(LiveParamsState.BITRATE_SET);
				} else {
					showLiveParamsSettings(LiveParamsState.PARAMS_CHOOSE);
				}
			}
		});
	}

	/**
	 * Display states of the live parameter panel: hidden, both rows shown with neither
	 * highlighted, or one row highlighted with its wheel open.
	 */
	enum LiveParamsState {
		NOT_SHOWING,
		PARAMS_CHOOSE,
		RESOLUTION_SET,
		BITRATE_SET,
	}

	private void showLiveParamsSettings(LiveParamsState paramsState) {
		// NOT_SHOWING brings back the play choose buttons and hides the panel and the ISO wheel.
		if (paramsState == LiveParamsState.NOT_SHOWING) {
			mPlayChooseButtonsRL.setVisibility(View.VISIBLE);
			mLiveParamsSettingsRL.setVisibility(View.GONE);
			mIsoWheelView.setVisibility(View.GONE);
			return;
		}
		if (paramsState == LiveParamsState.PARAMS_CHOOSE) {
			mLiveParamsSettingsRL.setVisibility(View.VISIBLE);
			mPlayChooseButtonsRL.setVisibility(View.GONE);
			mIsoWheelView.setVisibility(View.GONE);
			mLiveResolutionSetRL.setVisibility(View.VISIBLE);
			mLiveBitrateSetRL.setVisibility(View.VISIBLE);
			mLiveParamsValuesRL.setVisibility(View.GONE);

			mResolutionSetImg.setActivated(false);
			mResolutionSetText.setTextColor(Color.WHITE);
			mBitrateSetImg.setActivated(false);
			mBitrateSetText.setTextColor(Color.WHITE);
		} else if (paramsState == LiveParamsState.RESOLUTION_SET) {
			mLiveParamsSettingsRL.setVisibility(View.VISIBLE);
			mPlayChooseButtonsRL.setVisibility(View.GONE);
			mIsoWheelView.setVisibility(View.GONE);
			mLiveResolutionSetRL.setVisibility(View.VISIBLE);
			mLiveBitrateSetRL.setVisibility(View.GONE);
			mLiveParamsValuesRL.setVisibility(View.VISIBLE);
			mResolutionWheelView.setVisibility(View.VISIBLE);
			// Re-selects the wheel's current position once it becomes visible.
			mResolutionWheelView.selectIndex(mResolutionWheelView.getSelectedPosition());
			mBitrateWheelView.setVisibility(View.GONE);

			mResolutionSetImg.setActivated(true);
			// Opaque ARGB highlight for the active row's text; PARAMS_CHOOSE resets both rows to
			// white.
			mResolutionSetText.setTextColor(0xffffd400);
		} else if (paramsState == LiveParamsState.BITRATE_SET) {
			mLiveParamsSettingsRL.setVisibility(View.VISIBLE);
			mPlayChooseButtonsRL.setVisibility(View.GONE);
			mIsoWheelView.setVisibility(View.GONE);
			mLiveResolutionSetRL.setVisibility(View.GONE);
			mLiveBitrateSetRL.setVisibility(View.VISIBLE);
			mLiveParamsValuesRL.setVisibility(View.VISIBLE);
			mResolutionWheelView.setVisibility(View.GONE);
			mBitrateWheelView.setVisibility(View.VISIBLE);
			mBitrateWheelView.selectIndex(mBitrateWheelView.getSelectedPosition());

			mBitrateSetImg.setActivated(true);
			mBitrateSetText.setTextColor(0xffffd400);
		}
		return;
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Dispatches every button of the screen by view id.
			switch (view.getId()) {
				case R.id.iso_button:
					if (DEBUG) Log.v(TAG, "onClick:set brightness");
					// The ISO wheel and the play choose buttons take turns in the same area;
					// opening one hides the other and the live panel.
					if (View.GONE == mIsoWheelView.getVisibility()) {
						mIsoWheelView.setVisibility(View.VISIBLE);
						mPlayChooseButtonsRL.setVisibility(View.GONE);
						mLiveParamsSettingsRL.setVisibility(View.GONE);
						mIsoWheelView.selectIndex(mIsoWheelView.getSelectedPosition());
					} else {
						mPlayChooseButtonsRL.setVisibility(View.VISIBLE);
						mIsoWheelView.setVisibility(View.GONE);
						mLiveParamsSettingsRL.setVisibility(View.GONE);
					}
					break;
				case R.id.hdr_button:
					if (DEBUG) Log.v(TAG, "onClick:set hdr");
					UVCCameraHandler mCameraHandler = USBManager.getInstance().getHandler();
					// HDR taps are ignored with no opened camera, so isHdrOn is not flipped
					// without a write.
					if (!mCameraHandler.isOpened()) {
						if (DEBUG) Log.v(TAG, "Camera is not connected, egnore it");
						return;
					}
					// HDR control id: 1 turns it off, 2 turns it on
					if(isHdrOn) {
						mCameraHandler.setValue(-2147352576, 1);
						mHdrButton.setImageDrawable(getResources().getDrawable(R.mipmap.camera_hdr_off));
					} else {
						mCameraHandler.setValue(-2147352576, 2);
						mHdrButton.setImageDrawable(getResources().getDrawable(R.mipmap.camera_hdr_on));
					}
					// Parsed as isHdrOn = !isHdrOn, flipping the flag after the camera write.
					isHdrOn =! isHdrOn;
					break;
					case R.id.record_button:
						if (DEBUG) Log.v(TAG, "onClick:record");
						if (mCurrentMode == RECORD_MODE) {
							handleRecordClick();
						} else {
							handleLiveClick();
						}
					break;
				case R.id.record_mode_button:
					// Mode switches pass the stored connection state, so they only change the
					// layout and labels.
					changeCurrentMode(RECORD_MODE, mConnected);
					break;
				case R.id.live_mode_button:
					changeCurrentMode(LIVE_MODE, mConnected);
					break;
				case R.id.btn_live_choose:
					if (DEBUG) Log.v(TAG, "onclick livestream choose button");

					Intent intent=new Intent(CameraActivity.this, LiveParamsActivity.class);
					startActivityForResult(intent, REQUEST_START_LIVE);
					break;
				case R.id.btn_live_param_setting:
					// Closes the panel if it is open or the camera is not opened; otherwise opens
					// the row choice.
					if (mLiveParamsSettingsRL.getVisibility() != View.GONE
						|| !USBManager.getInstance().getHandler().isOpened()) {
						showLiveParamsSettings(LiveParamsState.NOT_SHOWING);
					} else {
						showLiveParamsSettings(LiveParamsState.PARAMS_CHOOSE);
					}
					break;

				case R.id.camera_back_button:
					// Leaving by the back button reports RESULT_OK, while a cancelled camera
					// prompt reports RESULT_CANCELED.
					setResult(RESULT_OK, null);
					finish();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * RECORD_MODE is the starting value of mCurrentMode.
	 */
	private static final int LIVE_MODE = 1;
	private static final int RECORD_MODE = 0;

	/**
	 * Reacts to USB camera events. onConnect starts the preview without the opened check, onOpened
	 * refreshes the mode UI and live defaults, and onDisconnect stops recording and streaming
	 * before showing the camera prompt.
	 */
	private final USBManager.USBActionListener mUSBActionListener = new USBManager.USBActionListener() {
		@Override
		public void onConnect() {
			if (DEBUG) Log.v(TAG, "onConnect");
			tryStartPreview(true);
		}
		@Override
		public void onDisconnect() {
			if (DEBUG) Log.v(TAG, "onDisconnect");
			UVCCameraHandler mCameraHandler = USBManager.getInstance().getHandler();
			// Called without checking isRecording, and the last record path is then added to
			// LocalMediaHolder.
			mCameraHandler.stopRecording();
			LocalMediaHolder.getInstance().addSelectFile(UVCCameraHandler.getLastRecordPath());
			// a running stream is stopped as the stop tap does, which also resets the live state
			if (isLiving) {
				// Goes through the stop branch of handleLiveClick, which finishes a YouTube
				// broadcast, stops the push and restores the live controls.
				handleLiveClick();
			}
			mCameraHandler.stopRtmpPush();
			Intent intent = new Intent(CameraActivity.this, CameraPromptActivity.class);
			// The prompt's cancel result closes this activity through onActivityResult.
			startActivityForResult(intent, REQUEST_CAMERA_PROMPT);
		}
		@Override
		public void onOpened() {
			// Uses the stored mode with connected set to true, so the record, ISO and HDR buttons
			// are enabled once the handler has opened.
			changeCurrentMode(mCurrentMode, true);
			initLiveParams();
		}
	};
}
