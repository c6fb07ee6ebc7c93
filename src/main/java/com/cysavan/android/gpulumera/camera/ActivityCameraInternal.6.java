package com.cysavan.android.gpulumera.camera;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.common.base.PermissionHelper.PermissionState;
import app.common.base.tracking.TrackingManager;
import app.common.base.util.DebugLog;
import app.common.base.util.MemoryUtils;
import app.common.base.util.ViewUtils;
import app.common.engine.config.flags.AppFlags;
import beauty.filter.FilterManager;
import sync.model.FilterVo;
import sync.model.SyncItem;
import sync.model.SyncRenderState;
import app.main.base.camera.manager.CameraFilterManager;
import app.config.RemoteConfigManager;
import app.config.SaveImageManager;
import app.filter.ui.BottomMenuStyle;
import app.main.base.camera.setting.CameraSettings;

import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.android.engine.video.model.RecordConfig;
import com.elvaren.android.engine.video.model.StopMode;
import com.elvaren.android.engine.view.CameraPreview;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleRelativeLayout;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ActivityCameraInternal extends CameraPreviewActivity implements SaveImageManager.SaveCallback,
		CameraPreview.CapturedImageListener {

	private int errorToastDuration = 2000;

	/**
	 * Each mode states whether it records video. The key, gallery and shutter paths branch on it.
	 */
	public enum CameraMode {
		CAMERA() {
			@Override
			public boolean isVideo() {
				return false;
			}
		},
		VIDEO_FROM_CAMERA() {
			@Override
			public boolean isVideo() {
				return true;
			}
		};

		public abstract boolean isVideo();
	}

	protected NumberSeekbar beautySeekbar;
	protected VideoShutterView videoShutterView;
	protected CameraPanel cameraController2 = null;
	private boolean isBusy = false;

	protected CameraMode lastMode;
	protected CameraMode cameraMode = lastMode = CameraMode.CAMERA;

	private boolean permissionPending;
	private boolean isFocusing;
	private boolean isSaving;
	private boolean isFragmentPending = false;

	private CameraFilterManager cameraController;
	private SyncRenderState beautyController;

	private FilterVo beautyListener;
	private ScaleRelativeLayout zoomLayout;

	// States
	private long lastShotTime;
	private long lastTimerTick;
	// progress bar
	private ProgressBar recordProgress;

	private ObjectAnimator blinkAnimator;
	private TextView countdownLabel;

	private boolean autoPreviewEnabled = true;

	private int retryCount;
	private int focusMode;

	private TextView popupTitleText;
	private ImageView overlayImage;
	private ImageView overlayImage2;
	private SeriesFragment cameraFragment;

	private ScaleRelativeLayout bottomContainer;

	private boolean isCaptureDone = false;

	private boolean fromImageCapture;
	private boolean finishAfterSave;

	private AnimatorSet showAnimator = new AnimatorSet().setDuration(300L);
	private AnimatorSet hideAnimator = new AnimatorSet().setDuration(300L);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		DebugLog.Logger.log("milo oncratest ");
		// Startup only runs here when every listed permission is already granted. Otherwise
		// initStartup is not reached from this method.
		if (checkAndRequestPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
				Manifest.permission.WAKE_LOCK}, 10) == PermissionState.ALL_GRANTED) {
			initStartup();
		}

		if (getIntent() != null) {
			fromImageCapture = getIntent().getBooleanExtra("isImageCaptureIntent", false);
			finishAfterSave = getIntent().getBooleanExtra("isVideoCaptureIntent", false);
		}

		// reqGlEsVersion packs the major version in the upper 16 bits and the minor in the lower
		// 16, so 0x30000 is ES 3.0. For example, 0x20000 (2.0) gives false and 0x30002 (3.2) gives
		// true.
		AppFlags.glEs3Supported = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion >= 0x30000;

		autoPreviewEnabled = true;
		// When preferences exist, both modes restart as CAMERA. The image-capture branch below
		// then copies that lastMode.
		if (preferences != null) {
			lastMode = cameraMode = CameraMode.CAMERA;
		}

		// The video-capture intent takes precedence over the image-capture one. It forces video
		// mode and turns off the automatic preview.
		if (finishAfterSave) {
			autoPreviewEnabled = false;
			cameraMode = lastMode = CameraMode.VIDEO_FROM_CAMERA;
		} else if (fromImageCapture) {
			cameraMode = lastMode;
		} else if (cameraMode != null && cameraMode.isVideo()) {
			autoPreviewEnabled = false;
		}

		bottomMenuStyle = BottomMenuStyle.getInstance(this);
		this.initFadeLabel();
		loadSettings();
		initViews();
		initRecordingViews();
		updateRatioIcon(picRatio);

		DebugLog.Logger.log("milo oncratest  end");
	}

	@Override
	protected void onDestroy() {
		RemoteConfigManager.getInstance(getApplicationContext()).destroyImageLoader();
		ViewUtils.setupDecorView(getWindow().getDecorView());
		// the process is only kept alive when launched for a capture intent
		if (!fromImageCapture && !finishAfterSave) {
			System.runFinalizersOnExit(true);
			System.exit(0);
		}
		MemoryUtils.releaseMemory(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (isProcessing()) {
					return true;
				}
				if (previewView == null) {
					return super.onKeyDown(keyCode, event);
				}
				// Repeats are ignored while keyHeld is set. The flag is cleared on focus regain
				// after a capture and when opening the album.
				if (keyHeld) {
					return true;
				}

				// During video recording, a volume key acts as a click on the zoom layout.
				if (cameraMode.isVideo() && previewView != null && previewView.isRecording()) {
					if (zoomLayout != null) {
						zoomLayout.callOnClick();
					}
				} else {
					DebugLog.Logger.log("action down : " + keyHeld);
					if (cameraMode.isVideo()) {
						if (checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
								4) == PermissionState.ALL_GRANTED) {

							if (!previewView.isRecording()) {
								if (videoShutterView != null) {
									videoShutterView.setMode(VideoShutterView.Mode.PAUSE);
								}
								handleShutter();
							} else {
								if (isProcessing()) {
									if (cameraOptions.isIdle()) {
										guideShown = false;
									}
									return true;
								} else {
									onBackPressed();
								}
							}
						} else {
							DebugLog.Logger.log("viddddk 2");
							permissionPending = true;
						}
					} else {
						if (!previewView.isTakingPicture()) {
							takePicture();
						} else {
							if (isProcessing()) {
								if (cameraOptions.isIdle()) {
									guideShown = false;
								}
								return true;
							} else {
								onBackPressed();
							}
						}
					}
				}
				return true;
			case KeyEvent.KEYCODE_CAMERA:
				if (isProcessing()) {
					return true;
				}
				if (keyHeld) {
					return true;
				}
				if (previewView != null) {
					handler.removeCallbacks(focusRunnable);
					if (cameraMode.isVideo()) {
						if (videoShutterView != null && !previewView.isRecording()) {
							onClickView(videoShutterView);
							// onClickView may itself request permissions, so the shutter shows
							// PAUSE only if they are already held.
							if (hasPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO})) {
								videoShutterView.setMode(VideoShutterView.Mode.PAUSE);
							}
						}
					} else {
						if (!previewView.isTakingPicture()) {
							takePicture();
						}
					}
				}
				break;
			// The record key is consumed with no action.
			case KeyEvent.KEYCODE_MEDIA_RECORD:
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the new one.
		setIntent(intent);
		disableTouchOverlay();
	}

	@Override
	protected void onPause() {
		// While a permission request is outstanding, the preview is not stopped on pause.
		if (!permissionPending) {
			if (previewView != null && !previewView.isTakingPicture()) {
				if (cameraEngineView != null && cameraEngineView.isPreviewRunning()) {
					setOverlayVisible(true);
					cameraEngineView.stopPreview();
				}
			}
		}
		// A recording in progress is always cancelled (StopMode.CANCEL) when the activity pauses.
		if (previewView != null && previewView.isRecording()) {
			stopRecordingUi(true);
		}
		DebugLog.Logger.log("activity cycle : onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (cameraController != null && beautyController != null) {
			// Beauty adjustments are reapplied on every resume, but only when both objects exist.
			cameraController.setAdjustSettingsLazy(beautyController);
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		if (isFragmentPending) {
			isFragmentPending = false;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		DebugLog.Logger.log("fijwoifjweiojfiewj "+hasFocus);
		// After a finished capture, regaining window focus clears the capture flags once and asks
		// for a fresh preview.
		if (this.hasWindowFocus && isCaptureDone) {
			isCaptureDone = false;
			keyHeld = false;
			this.isCapturing = false;
			DebugLog.Logger.log("resquest "+hasFocus);
			if (previewView != null) {
				previewView.requestPreview();
			}

		}
	}

	private class BitmapSet {
		public Bitmap original;
		public Bitmap processed;
		public Bitmap thumbnail;

		public boolean enabled = true;

		public BitmapSet(Bitmap original, Bitmap processed, Bitmap thumbnail) {
			this.original = original;
			this.processed = processed;
			this.thumbnail = thumbnail;
		}
	}

	private void takePicture() {
		boolean shouldSendCamera = false;
		if (!cameraMode.isVideo()) {
			try {
				if (cameraController != null) {
					cameraController.prepareCapture();
					SyncItem item = cameraController.getSelectedItem();
					if (item != null) {
						shouldSendCamera = !item.isFlagged();
						if (!cameraController.containsItem(item.getCategory())) {
							if (cameraController.getCurrentItems() != null) {
								int idx = cameraController.getCurrentItems().indexOf(item);
								if (idx >= 0) {
									String indexLabel = "" + idx;
								}
							}
						}
					}
				}
				if (shouldSendCamera) {
					showFilterNotice(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (cameraController != null) {
			cameraController.setFilterState(FilterManager.FilterState.SHOT);
			// Passes "Video" or "Camera" as Value6, or "Unknown" when the mode is null.
			sendShotAnalytics(cameraMode == null ? "Unknown" : cameraMode.isVideo() ? "Video" : "Camera");
		}

		// without focus wait the picture is taken at once, otherwise the handler waits for focus first
		if (focusMode == 0) {
			if (focusView != null) {
				focusView.setFocusState(300);
			}
			capturePicture();
		} else {
			// A focus-then-capture message is posted only if none is pending, so repeated presses
			// never queue several captures. arg1 carries the focus mode.
			if (handler != null && !handler.hasMessages(112)) {
				Message msg = Message.obtain();
				msg.what = 112;
				msg.arg1 = focusMode;
				handler.sendMessage(msg);
			}
		}

	}

	private void handleShutter() {
		if (focusMode == 0) {
			if (focusView != null) {
				focusView.setFocusState(300);
			}
			startRecording();
		} else {
			// Same single-pending rule as for pictures. The shutter touch animation is only
			// disabled when a message is actually posted.
			if (handler != null && !handler.hasMessages(112)) {
				Message msg = Message.obtain();
				msg.what = 112;
				msg.arg1 = focusMode;
				handler.sendMessage(msg);
				if (videoShutterView != null) {
					videoShutterView.setTouchAnimation(false);
				}
			}
		}
	}

	/**
	 * Value3 maps quality HIGH to "0", MEDIUM to "1" and anything else to "2". Value5 reports any
	 * ratio other than full or 1:1 as "3:4". Any exception is only logged, so analytics never
	 * stops a shot.
	 */
	private void sendShotAnalytics(String ev) {
		try {
			TrackingManager.with(ActivityCameraInternal.this).sendEvent("Imp", "Filter", "shot",
					cameraController != null && cameraController.getCurrentCategory() != null
							? cameraController.getCurrentCategory().getName() : "Unknown",
					"Value1", cameraEngineView != null ? cameraEngineView.getCameraInfo().isFront() ? "front" : "rear" : "Unknown",
					"Value2", beautySeekbar == null ? "Unknown" : "" + beautySeekbar.getProgress(),
					"Value3", CameraSettings.pictureQuality == CameraSettings.Quality.HIGH ? "0"
							: CameraSettings.pictureQuality == CameraSettings.Quality.MEDIUM ? "1" : "2",
					"Value4", cameraController != null ? "" + cameraController.getIntensity() : "Unknown",
					"Value5", picRatio == PicRatio.PIC_FULL ? "Full"
							: picRatio == PicRatio.PIC_1X1 ? "1:1" : "3:4",
					"Value6", ev);
		} catch (Exception e) {
			DebugLog.Logger.log("sendFirebaseAnalytics error");
		}
	}

	private void clearFirstRunFlag() {
		// The first-run flag is written as false only once, while the guide is still enabled.
		if (guideEnabled && preferencesEditor != null) {
			guideEnabled = false;
			preferencesEditor.putBoolean("isCameraFirst", false).apply();
		}
	}

	private void stopRecordingUi(boolean shouldCancel) {
		// Once isFocusing is set, later calls return at once, and togglePause also refuses to act.
		if (isFocusing) {
			return;
		}
		isSaving = false;
		isFocusing = true;

		// Only a cancelling stop touches the recorder here. Otherwise only the UI is reset.
		if (shouldCancel) {
			previewView.stopRecording(StopMode.CANCEL);
		}

		if (countdownLabel != null && countdownLabel.getVisibility() == View.VISIBLE) {
			countdownLabel.setVisibility(View.INVISIBLE);
			Animation disappearAnimation = AnimationUtils.loadAnimation(ActivityCameraInternal.this, R.anim.fade_out);
			countdownLabel.startAnimation(disappearAnimation);
		}

		if (recordProgress != null && recordProgress.getVisibility() == View.VISIBLE) {
			Animation disappearAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_record);
			disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (recordProgress != null) {
						recordProgress.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			recordProgress.startAnimation(disappearAnimation);
		}

		if(blinkAnimator!=null && blinkAnimator.isStarted()){
			blinkAnimator.cancel();
		}

		if (videoShutterView != null) {
			videoShutterView.setMode(VideoShutterView.Mode.SHOW);
		}

		animateFilterViews(false);
		animateControls(true);
	}

	private void checkForUpdate() {
		SeriesFragment.loadSeries(ActivityCameraInternal.this, preferences, new SeriesFragment.SeriesLoadListener() {
			@Override
			public void onSuccess(final boolean result) {
				if (result && overlayImage != null) {
					final Drawable dr = ActivityCameraInternal.this.getResources().getDrawable(R.drawable.shape_update);
					// Opaque ARGB tint. SRC_ATOP colours only the drawable's existing pixels and
					// keeps its shape.
					final int color = 0xFFFFAEB4;
					dr.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
					overlayImage.setImageDrawable(dr);
					dr.invalidateSelf();

					overlayImage.setVisibility(View.VISIBLE);
				}
				// The series list is refreshed only while its fragment is on screen.
				if (cameraFragment != null && cameraFragment.isVisible()) {
					cameraFragment.refresh();
				}
			}

			@Override
			public void onError(final String errorMsg) {
				DebugLog.Logger.log("morgan series e : " + errorMsg);
			}
		});
	}

	private void openGallery(boolean isChecked) {
		if (cameraMode.isVideo()) {
			if (previewView != null && previewView.isRecording()) {
				finishRecording(true);
				return;
			}
		}
		// Capture-intent launches never open the album, and neither does a press while a
		// focus-wait message is pending.
		if (fromImageCapture || finishAfterSave || (handler != null && handler.hasMessages(112))) {
			return;
		}

		// Permissions are requested only when isChecked is true. When it is false the album opens
		// without any check.
		if ((isChecked && checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12) == PermissionState.ALL_GRANTED) || !isChecked) {

			if (cameraMode.isVideo() && videoShutterView != null) {
				videoShutterView.setTouchAnimation(false);
			}
			previewLocked = false;
			keyHeld = false;
			if (cameraController != null) {
				// Detaching the listener before leaving means filter changes are not delivered
				// while the album is shown. The selected item is remembered first.
				cameraController.removeFilterListener(filterChangeListener);
				beautyListener = cameraController.getSelectedItem();
			}
			updatePreviewState(false, true);
			if(cameraEngineView != null){
				cameraEngineView.setPreviewPaused(true);
			}

			Intent it = new Intent(ActivityCameraInternal.this, ActivityAlbum.class);
			// Tells the album whether it was opened from photo or video mode.
			if (cameraMode == CameraMode.CAMERA) {
				it.putExtra("isFromCamera", true);
			} else {
				it.putExtra("fromVideo", true);
			}

			startActivityForResult(it, 56);
			overridePendingTransition(R.anim.slide_up_album, 0);
		} else {
			// Marks a permission request as outstanding, which makes onPause leave the preview
			// running.
			permissionPending = true;
		}
	}


	/**
	 * The panel is hidden and the filter listener detached before a new camera activity is
	 * launched with the retry extra. Its result returns under request code 1989.
	 */
	private void restartCamera() {
		if (isCameraPanelVisible()) {
			cameraController2.hide();
		}
		if (cameraController != null && filterChangeListener != null) {
			cameraController.removeFilterListener(filterChangeListener);
		}

		Intent i = new Intent(ActivityCameraInternal.this, ActivityCamera.class);
		i.putExtra("isFilterExRetry", true);
		startActivityForResult(i, 1989);
	}

	private void togglePause(boolean isChecked) {
		if (!videoEnabled) {
			return;
		}
		if(videoShutterView != null && videoShutterView.isAnimating()){
			return;
		}
		if ((isChecked && checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 4) == PermissionState.ALL_GRANTED) || !isChecked) {
			// No pause, resume or start while a save or stop is in progress.
			if (isSaving || isFocusing) {
				return;
			}
			if(previewView == null) {
				return;
			}
			// Pressing before the recorder is ready is ignored rather than queued.
			if(!previewView.isRecorderReady()) {
				DebugLog.Logger.log("video isn't ready recording not yet");
				return;
			}

			if (previewView.isRecording()) {
				previewView.togglePauseRecording();
				DebugLog.Logger.log("shot paused2 "+previewView.isRecordingPaused());
				if (previewView.isRecordingPaused()) {
					if (!RecordConfig.isLegacyTimer()) {
						if (blinkAnimator != null && blinkAnimator.isRunning()) {
							// The blink animation's play position is saved on pause and restored
							// on resume, so the blink continues from the same phase.
							retryCount = (int) blinkAnimator.getCurrentPlayTime();
							blinkAnimator.cancel();
						}
					} else {
						// Legacy timer: the time since the last resume is added to the running
						// total. For example, a total of 2000 ms, resumed at 10000 and paused at
						// 13500, gives 5500.
						lastTimerTick = (lastTimerTick) + (System.currentTimeMillis() - lastShotTime);
					}
					showControls();
					setImageWithFade(R.drawable.album_btn_pause, overlayImage2);
				} else {
					if (!RecordConfig.isLegacyTimer()) {
						if (blinkAnimator != null) {
							blinkAnimator.setCurrentPlayTime(retryCount);
							blinkAnimator.start();
						}
					} else {
						// Resetting the start point on resume keeps the paused span out of the
						// total.
						lastShotTime = System.currentTimeMillis();
					}
					hidePreviewControls();
					setImageWithFade(R.drawable.album_btn_resume, overlayImage2);
				}
			} else {
				if(isBusy) {
					return;
				}
				handleShutter();
			}
		} else {
			permissionPending = true;
		}
	}

	private void saveCameraMode() {
		// && binds tighter than ||, so the video-and-recording test acts as one condition among
		// the four that block the switch.
		if (cameraMode.isVideo() && previewView != null && previewView.isRecording() || isCameraPanelVisible() || (handler != null && handler.hasMessages(112)) || finishAfterSave) {
			return;
		}

		switchPreviewMode(true, true);
		if(preferencesEditor != null && cameraMode != null){
			// Stores the enum constant name, such as "VIDEO_FROM_CAMERA", because no constant
			// overrides toString.
			preferencesEditor.putString("isLastCameraMode", cameraMode.toString()).apply();
		}
	}

	private void checkVideoSupport() {
		if (isCameraPanelVisible() || fromImageCapture) {
			return;
		}

		String abi = "";
		try {
			// SUPPORTED_ABIS exists only from Lollipop on, so older devices read CPU_ABI. If the
			// lookup throws, abi stays empty and the device is treated as unsupported.
			abi = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		// video recording is only offered on ARM devices
		if (!abi.contains("arm")) {
			showToastMessage(getString(R.string.video_not_supported), errorToastDuration, false);
			return;
		}

		// No mode switch while a focus-wait capture is pending.
		if (handler != null && handler.hasMessages(112)) {
			return;
		}

		switchPreviewMode(false, true);
	}
}
