package com.cysavan.android.gpulumera.camera;

import app.config.SaveImageManager;
import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.cysavan.android.gpulumera.ui.ArcProgress;
import com.cysavan.android.gpulumera.ui.CameraPreviewView;
import com.cysavan.android.gpulumera.ui.GuideOverlayView;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.RotateTextView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VerticalSeekBar;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.android.engine.view.CameraPreview;
import com.elvaren.android.engine.view.GLTextureAll;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleLinearLayout;
import com.elvaren.base.ui.ScaleRelativeLayout;
import app.filter.ui.AppState;
import app.filter.ui.FontLoader;
import app.display.DisplayHelper;
import app.ui.fragment.DisplayConstants;
import app.config.BeautyFilterPresets;
import app.engine.filter.BeautyFilter;
import app.engine.filter.ImageFilter;
import app.gpu.DeviceInfo;
import app.gpu.StorageInfo;
import app.util.DebugLog;
import app.engine.debug.AppFlags;
import app.engine.fps.FrameRate;
import com.elvaren.android.engine.video.model.RecordConfig;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The annotation only silences lint for API 17 calls; it adds no runtime version check.
 */
@TargetApi(17)
public class ActivityCameraInternal extends CameraPreviewActivity
		implements SaveImageManager.SaveCallback, CameraPreview.CapturedImageListener {

	/**
	 * The chained assignment starts both cameraMode and lastMode as CAMERA.
	 */
	protected CameraMode cameraMode = lastMode = CameraMode.CAMERA;

	protected RotateImageView gridButton2;
	protected TextView gridLabel;
	protected RotateImageView timerButton2;
	protected TextView timerLabel;
	protected RotateImageView flashButton2;
	protected TextView flashLabel;
	protected ScaleRotateImageView beautyButton;
	protected ScaleRotateImageView shutterButton;
	protected ScaleRotateImageView modeButton;
	protected ScaleRelativeLayout galleryButton;
	protected LetterSpacingTextView labelText;
	protected RotateTextView countdownText;
	protected RelativeLayout bottomControlLayout;
	protected VideoShutterView videoShutterView;
	protected RotateImageView brightIcon;
	protected TextView brightLabel;
	protected RotateImageView ratioButton2;
	protected TextView ratioLabel;
	protected ScaleLinearLayout timerButton;
	protected ScaleLinearLayout flashButton;
	protected ScaleLinearLayout gridButton;
	protected ScaleLinearLayout ratioContainer;
	protected NumberSeekbar beautySeekbar;

	protected ScaleLinearLayout bottomLayout;
	protected VerticalSeekBar exposureSeekbar;
	protected GuideOverlayView guideOverlay;
	protected RelativeLayout bottomTopLayout;
	protected RelativeLayout bottomBar3;
	protected ScaleRelativeLayout bottomBar2;
	private RelativeLayout controlPanel;
	private RelativeLayout bottomLayout2;
	private RelativeLayout bottomLayout3;
	private RelativeLayout bottomBar4;
	private View bottomSpacer;
	private long lastShotTime;
	private long lastTimerTick;
	private RelativeLayout topBar;
	private RelativeLayout bottomBar;
	private ImageView overlayImage;
	private View bottomPanel;
	private View backgroundView;
	private TextView fxLabel;
	private LetterSpacingTextView bottomLabel;
	private ScaleRelativeLayout editCancelButton;
	private ScaleRelativeLayout zoomLayout;
	private ScaleRotateImageView pictailButton;
	private ScaleRotateImageView videoCancelBt;
	private ImageView filterButton, albumButton, beautyIcon, overlayImage2;
	private RoundedImageView saveStatusImage;
	private ArcProgress progressArc;
	private ImageView fadeView;
	private TextView beautyLabel;
	private TextView captureLabelView;
	private ScaleRelativeLayout bottomContainer;
	private RelativeLayout bottomOxLayout;
	
	private TextView popupTitleText;
	private TextView flashLabelView;
	private boolean fromImageCapture;
	private boolean finishAfterSave;
	private SimpleDateFormat dateFormat;
	private BeautyFilterPresets cameraController;
	private BeautyFilter beautyController;
	private ImageFilter imageFilter;
	private Date captureDate;
	private TextView countdownLabel;
	private int frameCount;
	private int fpsFrameCount;
	private int pendingOrientation;
	private String freeStorageText;
	private String lastVideoPath;

	/**
	 * Looks up and wires the camera screen's views, restores the per-camera beauty level and
	 * picture ratio from preferences, and builds the engine view. beautyController must already be
	 * non-null, and preferences must be set before the beauty and ratio reads.
	 */
	private void initViews() {
		bottomSpacer = findViewById(R.id.ly_top);
		// The spacer gets a 4:3 height from the screen width; for example, a width of 1080 gives
		// 1440.
		int imageHeight = (int) (DisplayConstants.screenSize.x * 1.33333333333333);
		DisplayHelper.setViewHeight(imageHeight, bottomSpacer);
		backgroundView = findViewById(R.id.ly_background);
		DisplayHelper.setViewHeight(DisplayConstants.heightPx, backgroundView);
		bottomBar3 = findViewById(R.id.layout_bottom);
		bottomBar4 = bottomBar3.findViewById(R.id.layout_dummy);
		bottomTopLayout = findViewById(R.id.layout_bottom_top);
		controlPanel = findViewById(R.id.shot_wrapper);

		shutterButton = bottomBar3.findViewById(R.id.btn_shot);
		shutterButton.setOnClickListener(this);
		shutterButton.reset();

		videoShutterView = bottomBar3.findViewById(R.id.btn_video_shot);
		videoShutterView.setOnClickListener(this);
		videoShutterView.setOnVideoShutterListener(videoShutterListener);

		bottomBar2 = bottomBar3.findViewById(R.id.btn_fx);
		bottomBar2.setOnClickListener(this);
		filterButton = bottomBar2.findViewById(R.id.ro_btn_fx);
		galleryButton = bottomBar3.findViewById(R.id.btn_gallery);
		galleryButton.setOnClickListener(this);
		albumButton = galleryButton.findViewById(R.id.ro_btn_gallery);
		zoomLayout = (ScaleRelativeLayout) bottomTopLayout.findViewById(R.id.btn_video_save);
		zoomLayout.setOnClickListener(this);
		beautyIcon = (ImageView) zoomLayout.findViewById(R.id.ro_btn_video_save);

		bottomBar = (RelativeLayout) findViewById(R.id.ly_seekbar_wrapper);

		topBar = findViewById(R.id.layout_submenu);
		beautyButton = topBar.findViewById(R.id.btn_beauty);
		beautyButton.setOnClickListener(this);
		overlayImage = topBar.findViewById(R.id.view_series_update);
		pictailButton = topBar.findViewById(R.id.btn_series);
		pictailButton.setOnClickListener(this);

		flashLabelView = galleryButton.findViewById(R.id.tv_btn_gallery);
		flashLabelView.setTag(true);
		fxLabel = bottomBar2.findViewById(R.id.tv_btn_fx);
		fxLabel.setTag(true);
		DisplayHelper.getInstance(this).applyTypeface(FontLoader.bodyTypeface, R.dimen.di_11, flashLabelView, fxLabel);

		shutterButton.setImageDrawable(getResources().getDrawable(R.drawable.camera_btn_shutter));
		modeButton = findViewById(R.id.btn_mode_switcher);
		// In either of these modes the mode switcher is hidden and gets no click listener.
		// fromImageCapture wins when both flags are set, so only saveCameraMode runs.
		if (fromImageCapture || finishAfterSave) {
			modeButton.setVisibility(View.GONE);
			DebugLog.Logger.debug("movie setupgl-111 " + finishAfterSave + " " + fromImageCapture);
			if (fromImageCapture) {
				saveCameraMode();
			} else if (finishAfterSave) {
				checkVideoSupport();
			}
		} else {
			modeButton.setOnClickListener(this);
		}

		bottomLayout2 = findViewById(R.id.layout_popup_ox);
		bottomLayout2.getLayoutParams().height = DisplayConstants.heightPx;

		bottomLayout3 = bottomLayout2.findViewById(R.id.layout_popup_title);
		// The title and button row split the popup height: the row gets density and the title gets
		// the rest. For example, 1920 and 3 give 1917 and 3.
		bottomLayout3.getLayoutParams().height = DisplayConstants.heightPx - DisplayConstants.density;
		bottomOxLayout = bottomLayout2.findViewById(R.id.layout_bottom_ox);
		bottomOxLayout.getLayoutParams().height = DisplayConstants.density;
		popupTitleText = bottomLayout3.findViewById(R.id.tv_popup_title);
		popupTitleText.setTextColor(0xff454545);
		popupTitleText.setText(getString(R.string.video_delete_recording));

		editCancelButton = bottomOxLayout.findViewById(R.id.btn_edit_cancel);
		// Cancel and OK each take half the screen width, so together they span the row.
		editCancelButton.getLayoutParams().width = DisplayConstants.screenSize.x / 2;
		editCancelButton.setOnClickListener(this);
		bottomContainer = bottomOxLayout.findViewById(R.id.btn_edit_ok);
		bottomContainer.getLayoutParams().width = DisplayConstants.screenSize.x / 2;
		bottomContainer.setOnClickListener(this);

		displayHelper.applyTypeface(FontLoader.bodyTypeface, R.dimen.di_12, popupTitleText);

		videoCancelBt = findViewById(R.id.btn_video_cancel);
		videoCancelBt.setOnClickListener(this);
		bottomLabel = zoomLayout.findViewById(R.id.tv_video_save);
		displayHelper.applyTypeface(FontLoader.bodyTypeface, R.dimen.main_btn_text_size, bottomLabel);

		cameraButton = findViewById(R.id.btn_menu);
		cameraButton.setOnClickListener(this);
		bottomControlLayout = findViewById(R.id.layout_more_menu);
		timerButton = findViewById(R.id.btn_timer);
		timerButton.setOnClickListener(this);
		timerButton2 = findViewById(R.id.iv_timer);
		timerLabel = findViewById(R.id.tv_menu_timer);
		timerLabel.setTypeface(FontLoader.bodyTypeface);
		flashButton = findViewById(R.id.btn_flash);
		flashButton.setOnClickListener(this);
		flashButton2 = findViewById(R.id.iv_flash);
		flashLabel = findViewById(R.id.tv_flash);
		flashLabel.setTypeface(FontLoader.bodyTypeface);
		gridButton = findViewById(R.id.btn_grid);
		gridButton.setOnClickListener(this);
		gridButton2 = findViewById(R.id.iv_grid);
		gridLabel = findViewById(R.id.tv_grid);
		gridLabel.setTypeface(FontLoader.bodyTypeface);
		bottomLayout = findViewById(R.id.btn_bright);
		bottomLayout.setOnClickListener(this);
		brightIcon = findViewById(R.id.iv_bright);
		brightLabel = findViewById(R.id.tv_bright);
		brightLabel.setTypeface(FontLoader.bodyTypeface);
		ratioContainer = findViewById(R.id.btn_tutorial);
		ratioContainer.setOnClickListener(this);
		ratioButton2 = findViewById(R.id.iv_tutorial);
		ratioLabel = findViewById(R.id.tv_tutorial);
		ratioLabel.setTypeface(FontLoader.bodyTypeface);

		guideOverlay = findViewById(R.id.layout_guide);
		guideOverlay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		updateGridButton();

		if (preferences != null) {
			manualFocusMode = preferences.getBoolean("isTouchShot", false);
		}
		countdownText = findViewById(R.id.tv_timer);
		displayHelper.applyTypefaceWithStyle(FontLoader.bodyTypeface, Typeface.BOLD,
				R.dimen.activity_camera_timer_font_size, countdownText);
		refreshTimerButton();

		fadeView = findViewById(R.id.layout_flash_frame);

		exposureSeekbar = findViewById(R.id.sb_exposure);
		exposureSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Exposure changes are applied only on tablets; elsewhere seekbar moves
						// are ignored. The controller may be null, so it is checked.
						if (!AppState.isTablet) {
							return;
						}
						if (cameraController != null) {
							cameraController.setExposure(progress);
						}
					}
				});

		// The same value serves as the thumb offset and the left and right padding.
		int seekbarPaddingOffset = (int) displayHelper.dimenToPx(R.dimen.filter_exposure_thumb_offset);

		exposureSeekbar.setThumbOffset(seekbarPaddingOffset);
		exposureSeekbar.setPadding(seekbarPaddingOffset, 0, seekbarPaddingOffset, 0);
		Drawable d = getResources().getDrawable(R.drawable.camera_ic_bright);
		exposureSeekbar.setThumb(d);

		exposureSeekbar.setProgressAndThumb(50);

		updateBrightControls();

		labelText = findViewById(R.id.tv_filter_label);
		labelText.setCustomLetterSpacing(0.01f);

		if (labelText != null) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) labelText.getLayoutParams();
			// The filter label sits a quarter of the screen height down; for example, 1920 gives
			// 480.
			params.topMargin = (DisplayConstants.screenSize.y / 4);
			labelText.setLayoutParams(params);
		}

		// Each camera keeps its own stored level under its own key. Camera id 1 defaults to 3, and
		// every other id defaults to 0.
		int seekBeautyOriginValue = 3;
		int seekBeautyScaleValue = 0;
		if (getCameraId() == 1) {
			seekBeautyOriginValue = preferences.getInt("beautyLevel", seekBeautyOriginValue);
		} else {
			seekBeautyOriginValue = preferences.getInt("beautyLevelBack", seekBeautyScaleValue);
		}

		// Level 0 hides the beauty filter, which matches the seekbar showing zero as "OFF".
		if (seekBeautyOriginValue == 0) {
			beautyController.setVisible(false);
		} else {
			beautyController.setVisible(true);
			beautyController.setScale(lerp(seekBeautyOriginValue, 0, 1));
		}

		beautySeekbar = findViewById(R.id.sb_beauty);
		beautySeekbar.setTypeface(FontLoader.bodyTypeface);
		beautySeekbar.setFontSize(40.f);
		beautySeekbar.setOnSeekBarChangeListener(beautySeekBarListener);

		beautySeekbar.setThumb(ContextCompat.getDrawable(this, R.drawable.draw_sb_thumb));
		beautySeekbar.setPeekDrawable(ContextCompat.getDrawable(this, R.drawable.draw_sb_peek));
		beautySeekbar.setValue(seekBeautyOriginValue, true);
		beautySeekbar.setFontSize(displayHelper.dpToPixels(11f));
		beautySeekbar.setZero("OFF");
		beautySeekbar.setMagnetic(true);

		beautyLabel = findViewById(R.id.tv_beauty);
		displayHelper.applyTypeface(FontLoader.bodyTypeface, R.dimen.di_11, beautyLabel);

		crossfadePanels(false, false);

		overlayImage2 = findViewById(R.id.img_video_control_play_pause);
		overlayImage2.setVisibility(View.GONE);

		// set preview view
		previewView = (GLTextureAll) findViewById(R.id.surfaceView);
		captureLabelView = (TextView) findViewById(R.id.tv_fps);
		captureLabelView.setTypeface(FontLoader.bodyTypeface);

		// Listens for frame-rate updates. Everything past the debug text runs only in video mode.
		previewView.setFps(new FrameRate(new FrameRate.FpsListener() {
			@Override
			public void onFpsUpdated(int fps) {

				if (AppFlags.isDebug) {
					captureLabelView.setText("fps: " + fps);
				}

				if (cameraMode.isVideo()) {
					// Each update reporting 0 fps is counted in pendingOrientation, and that count
					// is logged below.
					if (fps == 0) {
						pendingOrientation++;
					}

					// elapsed recording time
					if (countdownLabel != null) {
						if (countdownLabel.getVisibility() == View.VISIBLE) {
							// The elapsed time is refreshed only while the label is visible, the
							// surface is ready, the view is not started, and lastShotTime has been
							// set. The Date and format objects are created once and then reused.
							if (previewView != null && previewView.isSurfaceReady() && !previewView.isStarted() &&
									lastShotTime > 0) {
								if (captureDate == null) {
									captureDate = new Date();
								}
								if (dateFormat == null) {
									dateFormat = new SimpleDateFormat("hh:mm:ss");
								}

								// The time since lastShotTime is added to lastTimerTick, and the
								// sum is read back through the Date's local-time fields.
								long currentDiffTime = System.currentTimeMillis() - lastShotTime;
								captureDate.setTime(lastTimerTick + currentDiffTime);
								// The hour field is reduced by 9 and clamped at 0, while minutes
								// and seconds are used as they are. For example, hour 9, minute 5
								// and second 7 print as "00:05:07".
								int hour = captureDate.getHours() - 9;
								if (hour < 0) {
									hour = 0;
								}
								countdownLabel.setText(String.format("%02d:%02d:%02d", hour, captureDate.getMinutes(), captureDate.getSeconds()));
							}
						}
					}

					DebugLog.Logger.info("mLeftMBStr:" + freeStorageText + ":mFPS0Count:" + pendingOrientation);

					// check storage every fifth update
					if (fpsFrameCount++ % 5 == 0) {
						// The cast truncates the megabyte figure toward zero.
						int availableStorageSize = (int) DeviceInfo.getAvailableStorageMb(new File(RecordConfig.storageDir));
						freeStorageText = "" + availableStorageSize;
						if (RecordConfig.hasOutputFile() && previewView.isSurfaceReady()) {
							// Integer division floors to whole megabytes; for example, 5,500,000
							// bytes gives 5.
							int usedSizeMb = (int) (StorageInfo.getFreeBytes(RecordConfig.getOutputPath()) / 1024 / 1024);
							lastVideoPath = "" + usedSizeMb;

							// The free-storage limit is checked first, so message 6052 is sent
							// only when storage is above the minimum. Only one of the two messages
							// goes out per check.
							if (availableStorageSize < RecordConfig.minFreeStorageMb) {
								DebugLog.Logger.error("ERROR_STORAGE_INSUFFICIENT");
								handler.sendEmptyMessage(6051);
							} else if (usedSizeMb >= frameCount) {
								DebugLog.Logger.error("ERROR_STORAGE_MAXSIZE_EXCEED");
								handler.sendEmptyMessage(6052);
							}
						}

						// Message 6030 is sent only in debug builds, and only when a handler
						// exists.
						if (AppFlags.isDebug) {
							if (handler != null) {
								handler.sendEmptyMessage(6030);
							}
						}
					}
				}
			}
		}));

		// The engine view needs previewView, which is assigned above, and it reports back through
		// this activity and the handler.
		cameraEngineView = new CameraPreviewView(this, previewView, getCameraId());
		cameraEngineView.setPreviewEnabled(true);
		cameraEngineView.setCallbacks(this, handler);
		cameraEngineView.setKeepOpen(false);

		// The ratio is stored as a PicRatio ordinal under a separate key per camera. Reordering
		// the enum changes what saved values mean, and an ordinal outside the enum's range throws
		// ArrayIndexOutOfBoundsException.
		if (getCameraId() == 1) {
			int picRatioPos = preferences.getInt("frontPicMode", PicRatio.PIC_4X3.ordinal());
			picRatio = PicRatio.values()[picRatioPos];
		} else {
			int picRatioPos = preferences.getInt("rearPicMode", PicRatio.PIC_FULL.ordinal());
			picRatio = PicRatio.values()[picRatioPos];
		}

		// When the receiver cannot be registered, a full-screen ratio falls back to 1:1 and clears
		// isFirstCameraOpen; all other ratios are kept.
		if (!registerMediaReceiver()) {
			if (picRatio == PicRatio.PIC_FULL) {
				isFirstCameraOpen = false;
				picRatio = PicRatio.PIC_1X1;
			}
		}

		saveStatusImage = findViewById(R.id.iv_save_status);
		progressArc = findViewById(R.id.pb_circle);
		bottomPanel = findViewById(R.id.dummy_softkey);

		checkForUpdate();
	}

}
