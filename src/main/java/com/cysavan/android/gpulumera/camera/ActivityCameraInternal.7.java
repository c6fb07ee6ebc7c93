package com.cysavan.android.gpulumera.camera;

import lib.base.core.common.config.AppFlags;
import app.gpu.DeviceInfo;
import lib.base.ui.anim.core.AnimationType;
import lib.base.ui.anim.core.AnimatorFactory;
import lib.base.ui.anim.effect.ViewEffect;
import app.ui.fragment.DisplayConstants;
import lib.base.ui.util.MemoryUtils;
import lib.base.ui.util.log.DebugLog;
import lib.camera.core.common.config.CameraConfig;
import app.config.BeautyFilterPresets;
import lib.camera.core.common.control.SaveManager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import com.elvaren.android.engine.video.VideoRecorder;
import com.elvaren.android.engine.video.model.CollageValidator;
import com.elvaren.android.engine.video.model.ImageItem;
import com.elvaren.android.engine.video.model.RecordConfig;
import com.elvaren.android.engine.view.CameraPreview;
import com.elvaren.android.pictail.sub1.R;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VerticalSeekBar;
import com.elvaren.base.ui.ScaleRelativeLayout;
import java.io.File;
import java.util.Queue;

/**
 * Camera activity layer that runs the show/hide animations for the camera controls, starts
 * recording from queued collage items, and turns captured bitmaps into saved files.
 */
@TargetApi(17)
public class ActivityCameraInternal extends CameraPreviewActivity implements SaveManager.SaveCallback, CameraPreview.CapturedImageListener {

	/**
	 * Static, so every instance shares it; its valid flag is passed to startRecording along with
	 * each queued item.
	 */
	private static CollageValidator encodeOptions;

	protected VerticalSeekBar exposureSeekbar;

	private ScaleRelativeLayout zoomLayout;
	private ScaleRotateImageView filterButton2;

	private ImageView overlayImage2;

	private RelativeLayout bottomLayout2;

	protected ScaleRelativeLayout bottomBar2;

	private Queue<ImageItem> collageCommandQueue;

	private int frameCount;

	private int errorToastDuration = 2000;

	private ImageView fadeView;

	private boolean isSaving;

	private BeautyFilterPresets cameraController;

	private boolean isBusy = false;
	private boolean finishAfterSave;
	private boolean fromImageCapture;

	protected ScaleRelativeLayout topPanel;

	private RelativeLayout topBar;

	private ScaleRotateImageView pictailButton;

	protected ScaleRotateImageView beautyButton;
	protected ScaleRotateImageView modeButton;

	private AnimatorSet fadeInSet = (AnimatorSet) new AnimatorSet().setDuration(300);
	private AnimatorSet fadeOutSet = (AnimatorSet) new AnimatorSet().setDuration(300);
	private Interpolator overshootInterpolator = new OvershootInterpolator(1.7f);
	private boolean animating;

	/**
	 * Fades the top and bottom controls in, then re-enables them once the set ends.
	 */
	private void animateControls(final boolean showFilterView) {

		ValueAnimator stepOne = ValueAnimator.ofFloat(0.0f, 1.0f);
		stepOne.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Alpha is only ever raised here, so a control that is already more opaque than
				// the current value is never dimmed.
				float value = (float) animation.getAnimatedValue();
				//top
				if (topPanel != null)
					if (value > topPanel.getAlpha())
						topPanel.setAlpha(value);
				if (switchCamButton != null)
					if (value > switchCamButton.getAlpha())
						switchCamButton.setAlpha(value);
				if (topBar != null) {
					if (value > topBar.getAlpha())
						topBar.setAlpha(value);
				}
			}
		});

		// Starts at 0.4, so on the first frame the bottom bar jumps to at least 0.4 alpha and then
		// rises to 1.
		ValueAnimator stepTwo = ValueAnimator.ofFloat(0.4f, 1f);

		stepTwo.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();

				if (bottomBar2 != null)
					if (value > bottomBar2.getAlpha()) {
						bottomBar2.setAlpha(value);
					}
			}
		});

		AnimatorSet as = new AnimatorSet();

		as.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				if (findViewById(R.id.ly_series) != null) {
					findViewById(R.id.ly_series).setVisibility(View.VISIBLE);
				}

				if (topPanel != null) {
					topPanel.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (topPanel != null) {
					topPanel.setEnabled(true);
				}

				if (switchCamButton != null) {
					switchCamButton.setEnabled(true);
				}

				if (topBar != null) {
					topBar.setEnabled(true);
				}

				if (beautyButton != null) {
					beautyButton.setEnabled(true);
				}

				if (pictailButton != null) {
					pictailButton.setEnabled(true);
				}

				if (bottomBar2 != null) {
					bottomBar2.setEnabled(true);
				}
			}
		});
		// This duration applies to both children, so both run for 250 ms regardless of their own
		// settings.
		as.setDuration(250);
		if (stepOne != null && stepTwo != null) {
			as.playTogether(stepOne, stepTwo);
			as.start();
		} else {
			if (topBar != null) {
				topBar.setEnabled(true);
				topBar.setAlpha(1.0f);
			}

			if (beautyButton != null) {
				beautyButton.setEnabled(true);
			}
			if (pictailButton != null) {
				pictailButton.setEnabled(true);
			}

			if (bottomBar2 != null) {
				bottomBar2.setEnabled(true);
				bottomBar2.setAlpha(1.0f);
			}
		}

		// Runs as soon as the animation starts, not when it ends.
		setControlsEnabled(true, showFilterView);

	}

	private boolean consumeCollageCommand() {
		// Free space is measured on the volume that holds the recording output path.
		int storage = (int) DeviceInfo.getAvailableStorageMb(new File(RecordConfig.outputPath));

		// Below the minimum, the handler is notified and nothing is prepared or dequeued.
		if (storage < RecordConfig.minFreeSpaceMb) {
			handler.sendEmptyMessage(6051);
			return false;
		} else {
			// use at most 90% of the free space
			frameCount = (int) Math.min(RecordConfig.maxSizeMb, (int) ((double) storage * 0.9));
			DebugLog.verbose("mTargetMaxSizeMB:" + frameCount);
		}

		// Prepared before the queue is checked, so an empty queue still leaves the recorder
		// prepared.
		VideoRecorder.prepare();

		// peek only inspects the head; poll removes it, so each item is consumed by exactly one
		// recording attempt.
		if (collageCommandQueue.peek() != null) {
			DebugLog.info("command:consume:videoPath:" + collageCommandQueue.peek().name + " mUseMediaCodec:" + encodeOptions.valid);
			return previewView.startRecording(collageCommandQueue.poll(), encodeOptions.valid);
		}
		DebugLog.warn("mCollageCommandQueue is empty");
		return false;
	}

	/**
	 * Slides the bottom layout in or out by its layout-params height and keeps it disabled while
	 * it moves.
	 */
	private void animateBottomLayout(final boolean open) {
		if (bottomLayout2 == null)
			return;

		if (open) {
			bottomLayout2.setVisibility(View.VISIBLE);

			// Moves from fully offset (one layout height down) to resting position.
			ValueAnimator stepOne = ValueAnimator.ofFloat(bottomLayout2.getLayoutParams().height, 0.0f);

			stepOne.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();

					if (bottomLayout2 != null) {
						bottomLayout2.setTranslationY(value);
					}
				}
			});

			stepOne.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (bottomLayout2 != null) {
						bottomLayout2.setEnabled(false);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					// Listeners are dropped so this end handler cannot run again for the same
					// animator.
					animation.removeAllListeners();
					bottomLayout2.setEnabled(true);
				}
			});
			stepOne.setDuration(100);
			stepOne.start();
		} else {
			// Closing slides down by one layout height; the view is hidden only once the slide
			// completes.
			ValueAnimator stepOne = ValueAnimator.ofFloat(0.0f, bottomLayout2.getLayoutParams().height);

			stepOne.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();

					if (bottomLayout2 != null) {
						bottomLayout2.setTranslationY(value);
					}
				}
			});

			stepOne.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (bottomLayout2 != null) {
						bottomLayout2.setEnabled(false);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animation.removeAllListeners();
					bottomLayout2.setEnabled(true);
					bottomLayout2.setVisibility(View.GONE);
				}
			});
			stepOne.setDuration(100);
			stepOne.start();
		}
	}

	/**
	 * Fades the overlay in over 80 ms, then chains into the indicator fade-out; a cancel does not
	 * chain.
	 */
	private void fadeInOverlay() {
		ViewEffect effect = (ViewEffect) AnimationType.FadeIn.createEffect();
		effect.setIntensity(1.0f);
		AnimatorFactory.Builder factory = AnimatorFactory.with(effect);
		factory.setDuration(80);
		factory.setListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				if (fadeView != null) {
					fadeView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				fadeOutIndicator();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});

		factory.playOn(fadeView);
	}

	/**
	 * Expands or collapses the filter button and zoom controls, cross-fading the mode button the
	 * other way.
	 */
	private void animateFilterViews(final boolean expand) {
		// Set immediately, before any animation runs, and stays true for the whole expanded state.
		isBusy = expand;
		if (expand) {

			ValueAnimator fadeInAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);

			fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();

					if (filterButton2 != null) {
						// Alpha only rises while expanding, so a partly visible control is not
						// reset to 0.
						if (filterButton2.getAlpha() < value)
							filterButton2.setAlpha(value);
					}

					if (zoomLayout != null) {
						if (zoomLayout.getAlpha() < value)
							zoomLayout.setAlpha(value);
					}
				}
			});

			// Starts from the mode button's current alpha, so an interrupted fade continues
			// smoothly instead of jumping to 1.
			ValueAnimator fadeOutAnimator = ValueAnimator.ofFloat(modeButton != null ? modeButton.getAlpha() : 1, 0f);

			fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();
					modeButton.setAlpha(value);
				}
			});

			DebugLog.debug("alex 0");
			// This local set is built fresh on every call.
			AnimatorSet fadeInSet = new AnimatorSet();
			fadeInSet.setDuration(250);
			fadeInSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if (filterButton2 != null) {
						filterButton2.setEnabled(true);
					}

					if (zoomLayout != null) {
						zoomLayout.setEnabled(true);
					}

					// In finish-after-save or image-capture mode the mode button is left alone in
					// every callback.
					if (!finishAfterSave && !fromImageCapture)
						if (modeButton != null) {
							modeButton.setVisibility(View.INVISIBLE);
						}

					animating = false;
				}

				// Cancel repeats the end cleanup so a cancelled expand still leaves the controls
				// enabled and the flag cleared.
				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					if (filterButton2 != null) {
						filterButton2.setEnabled(true);
					}

					if (zoomLayout != null) {
						zoomLayout.setEnabled(true);
					}

					if (!finishAfterSave && !fromImageCapture)
						if (modeButton != null) {
							modeButton.setVisibility(View.INVISIBLE);
						}
					animating = false;
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					// Stays true from start until end or cancel.
					animating = true;
					if (filterButton2 != null) {
						filterButton2.setVisibility(View.VISIBLE);
						filterButton2.setEnabled(false);
					}

					if (zoomLayout != null) {
						zoomLayout.setVisibility(View.VISIBLE);
						zoomLayout.setEnabled(false);
					}

					if (!finishAfterSave && !fromImageCapture)
						if (modeButton != null) {
							modeButton.setVisibility(View.VISIBLE);
							modeButton.setEnabled(false);
						}
				}
			});

			if (!finishAfterSave && !fromImageCapture) {
				if (fadeInAnimator != null && fadeOutAnimator != null) {
					fadeInSet.play(fadeInAnimator).with(fadeOutAnimator);
					fadeInSet.start();
				}
			} else if (fadeInAnimator != null) {
				fadeInSet.play(fadeInAnimator);
				fadeInSet.start();
			}
		} else {
			ValueAnimator fadeOutAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);

			fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();

					if (filterButton2 != null) {
						// Alpha only falls while collapsing, mirroring the expand branch.
						if (filterButton2.getAlpha() > value)
							filterButton2.setAlpha(value);
					}

					if (zoomLayout != null) {
						if (zoomLayout.getAlpha() > value)
							zoomLayout.setAlpha(value);
					}
				}
			});

			// Stays null when there is no mode button.
			ValueAnimator fadeInAnimator = null;
			if (modeButton != null) {
				fadeInAnimator = ValueAnimator.ofFloat(modeButton.getAlpha(), 1.0f);

				fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float value = (float) animation.getAnimatedValue();
						modeButton.setAlpha(value);
					}
				});
			}

			AnimatorSet fadeOutSet = new AnimatorSet();
			fadeOutSet.setDuration(250);
			fadeOutSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
					if (filterButton2 != null) {
						filterButton2.setVisibility(View.GONE);
					}

					if (zoomLayout != null) {
						zoomLayout.setVisibility(View.GONE);
					}
					if (modeButton != null) {
						modeButton.setEnabled(true);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
					if (filterButton2 != null) {
						filterButton2.setVisibility(View.GONE);
					}

					if (zoomLayout != null) {
						zoomLayout.setVisibility(View.GONE);
					}

					if (modeButton != null) {
						modeButton.setEnabled(true);
					}
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					animating = true;
					if (filterButton2 != null) {
						filterButton2.setVisibility(View.VISIBLE);
						filterButton2.setEnabled(false);
					}

					if (zoomLayout != null) {
						zoomLayout.setVisibility(View.VISIBLE);
						zoomLayout.setEnabled(false);
					}

					if (!finishAfterSave && !fromImageCapture)
						if (modeButton != null) {
							modeButton.setVisibility(View.VISIBLE);
							modeButton.setEnabled(false);
						}
				}
			});

			if (!finishAfterSave && !fromImageCapture) {
				if (fadeOutAnimator != null && fadeInAnimator != null) {
					fadeOutSet.play(fadeOutAnimator).with(fadeInAnimator);
					fadeOutSet.start();
				}
			} else if (fadeOutAnimator != null) {
				fadeOutSet.play(fadeOutAnimator);
				fadeOutSet.start();
			}
		}
	}

	/**
	 * Post-processes a captured BitmapSet (crop for full-frame ratio), saves it and shows its
	 * thumbnail; failures reset capture state.
	 */
	private Observer<BitmapSet> createResultObserver() {
		return new Observer<BitmapSet>() {

			@Override
			public void onSubscribe(Disposable d) {
				DebugLog.debug("dana onSubscribe : " + d.isDisposed() + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
			}

			@Override
			public void onNext(BitmapSet bitmapSet) {
				DebugLog.debug("dana onNext : " + (bitmapSet != null) + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
				// A null set is treated as a failure so the capture flags still get reset.
				if (bitmapSet == null) {
					onError(new Exception("No Data"));
					return;
				}
				if (picRatio == PicRatio.PIC_FULL) {
					// Example: screen height 1920 plus status bar 80 over preview height 1600
					// gives 1.25; a 3000 px high bitmap becomes 2400.
					float mResizeRatio = (float) (DisplayConstants.screenSize.y + CameraConfig.statusBarHeight) / previewHeight;

					if (bitmapSet.processed != null && !bitmapSet.processed.isRecycled()) {
						int newHeight = (int) (bitmapSet.processed.getHeight() / mResizeRatio);
						// NORMAL quality divides the width by the ratio, other qualities multiply
						// it: 2000 px becomes 1600 or 2500 at 1.25.
						int newWidth = (int) ((CameraConfig.quality == CameraConfig.Quality.NORMAL) ? bitmapSet.processed.getWidth() / mResizeRatio : bitmapSet.processed.getWidth() * mResizeRatio);

						Bitmap finalBitmap = cropCenter(bitmapSet.processed, newWidth, newHeight);
						// The source is recycled only after the cropped copy exists, and the field
						// then points to the copy.
						bitmapSet.processed.recycle();
						bitmapSet.processed = finalBitmap;
					}

					// Null or already recycled bitmaps skip cropping and go to saving as they are.
					if (bitmapSet.original != null && !bitmapSet.original.isRecycled()) {
						int newHeight = (int) (bitmapSet.original.getHeight() / mResizeRatio);
						int newWidth = (int) ((CameraConfig.quality == CameraConfig.Quality.NORMAL) ? bitmapSet.original.getWidth() / mResizeRatio : bitmapSet.original.getWidth() * mResizeRatio);

						Bitmap finalBitmap = cropCenter(bitmapSet.original, newWidth, newHeight);
						bitmapSet.original.recycle();
						bitmapSet.original = finalBitmap;
					}
				}

				saveBitmaps(bitmapSet.original, bitmapSet.processed, bitmapSet.thumbnail, bitmapSet.enabled);
				showCapturedThumbnail(bitmapSet.processed);
				// Called directly because this observer finishes its own work after one item.
				onComplete();
			}

			@Override
			public void onError(Throwable e) {
				DebugLog.debug("dana onError : " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
				if (e != null) {
					DebugLog.debug("dana onError detail : " + e.getMessage());
				}
				applyDefaultZoom();
				// Clearing both flags lets the next capture start after a failure.
				isCapturing = false;
				isProcessing = false;
				MemoryUtils.release();
				showToastMessage(getString(R.string.not_saved_error), errorToastDuration, false);
			}

			@Override
			public void onComplete() {
				DebugLog.debug("dana onComplete " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
				// Only quick capture in portrait clears the processing flag here; otherwise it
				// stays set.
				if (AppFlags.quickCapture && CameraConfig.isPortrait) {
					isProcessing = false;
				}
			}
		};
	}

	/**
	 * Mutable holder so onNext can swap in the cropped bitmaps; enabled defaults to true and is
	 * passed on to saveBitmaps.
	 */
	private class BitmapSet {

		public BitmapSet(Bitmap original, Bitmap processed, Bitmap thumbnail) {
			this.original = original;
			this.processed = processed;
			this.thumbnail = thumbnail;
		}

		public Bitmap original;
		public Bitmap processed;
		public Bitmap thumbnail;
		public boolean enabled = true;
	}

}
