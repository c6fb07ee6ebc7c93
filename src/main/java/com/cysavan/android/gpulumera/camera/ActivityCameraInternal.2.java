package com.cysavan.android.gpulumera.camera;

import app.config.SaveImageManager;
import app.filter.ui.AppState;
import app.ui.fragment.DisplayConstants;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cysavan.android.gpulumera.ui.RotateTextView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.android.engine.view.CameraPreview;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.ScaleRelativeLayout;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ActivityCameraInternal extends CameraActivityBase implements SaveImageManager.SaveCallback, CameraPreview.CapturedImageListener {

    private ScaleRelativeLayout zoomLayout;
    protected ScaleRelativeLayout topPanel;
    private RelativeLayout topBar;
    private RelativeLayout controlPanel;
    private TextView flashLabelView;
    protected ScaleRelativeLayout bottomBar2;
    private ImageView overlayImage2;
    protected ScaleRotateImageView beautyButton;
    private ScaleRotateImageView pictailButton;
    protected ScaleRotateImageView modeButton;
    protected VideoShutterView videoShutterView;
    protected RotateTextView countdownText;

    /**
     * Animators for the countdown text are created lazily in playModeTextAnimation and kept for
     * reuse.
     */
    private AnimatorSet textAnimatorSet;
    private AnimatorSet repeatAnimatorSet;
    private ObjectAnimator scaleXOutAnimator;
    private ObjectAnimator scaleYOutAnimator;
    private ObjectAnimator alphaInAnimator;
    private ObjectAnimator alphaOutAnimator;
    private ObjectAnimator focusAnim;
    private ObjectAnimator pulseAnim;

    /**
     * Fades the top controls to 0 and the bottom bar to 0.4 over 250 ms, and pauses the shutter
     * view.
     */
    private void hideAllControls() {
        // Set or animate the panels to their position
        ValueAnimator controlPanelAlphaAnim = ValueAnimator.ofFloat(1.0f, 0.0f);
        controlPanelAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                // Each view's alpha is only ever lowered here, so a view that is already dimmer
                // than the animated value is left as it is and never brightens during the fade.
                if (topPanel != null && alpha < topPanel.getAlpha()) {
                    topPanel.setAlpha(alpha);
                }
                if (switchCamButton != null && alpha < switchCamButton.getAlpha()) {
                    switchCamButton.setAlpha(alpha);
                }
                if (cameraButton != null && alpha < cameraButton.getAlpha()) {
                    cameraButton.setAlpha(alpha);
                }
                if (ratioButton != null && alpha < ratioButton.getAlpha()) {
                    ratioButton.setAlpha(alpha);
                }
                if (topBar != null && alpha < topBar.getAlpha()) {
                    topBar.setAlpha(alpha);
                }
            }
        });
        // The bottom bar only dims to 0.4, so it stays partly visible while the other panels fade
        // out completely.
        ValueAnimator bottomBarAlphaAnim = ValueAnimator.ofFloat(1.0f, 0.4f);
        bottomBarAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                if (bottomBar2 != null && alpha < bottomBar2.getAlpha()) {
                    bottomBar2.setAlpha(alpha);
                }
            }
        });
        AnimatorSet hideSet2 = new AnimatorSet();
        hideSet2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // topPanel becomes GONE only once the fade has finished. showControls never makes
                // it visible again, because it restores only topBar and bottomBar2.
                if (topPanel != null) {
                    topPanel.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // Controls are disabled as soon as the fade starts, so taps are ignored for the
                // whole 250 ms rather than only at its end.
                super.onAnimationStart(animation);
                if (topPanel != null) {
                    topPanel.setEnabled(false);
                }
                if (switchCamButton != null) {
                    switchCamButton.setEnabled(false);
                }
                if (cameraButton != null) {
                    cameraButton.setEnabled(false);
                }
                if (ratioButton != null) {
                    ratioButton.setEnabled(false);
                }
                if (topBar != null) {
                    topBar.setEnabled(false);
                }
                if (bottomBar2 != null) {
                    bottomBar2.setEnabled(false);
                }
                if (beautyButton != null) {
                    beautyButton.setEnabled(false);
                }
                if (pictailButton != null) {
                    pictailButton.setEnabled(false);
                }
            }
        });
        hideSet2.setDuration(250);
        if (controlPanelAlphaAnim != null && bottomBarAlphaAnim != null) {
            hideSet2.playTogether(controlPanelAlphaAnim, bottomBarAlphaAnim);
            hideSet2.start();
        } else {
            if (topPanel != null) {
                topPanel.setEnabled(false);
                topPanel.setAlpha(0.0f);
            }
            if (switchCamButton != null) {
                switchCamButton.setEnabled(false);
                switchCamButton.setAlpha(0.0f);
            }
            if (cameraButton != null) {
                cameraButton.setEnabled(false);
                cameraButton.setAlpha(0.0f);
            }
            if (ratioButton != null) {
                ratioButton.setEnabled(false);
                ratioButton.setAlpha(0.0f);
            }
            if (topBar != null) {
                topBar.setEnabled(false);
                topBar.setAlpha(0.0f);
            }
            if (beautyButton != null) {
                beautyButton.setEnabled(false);
            }
            if (pictailButton != null) {
                pictailButton.setEnabled(false);
            }
            if (bottomBar2 != null) {
                bottomBar2.setEnabled(false);
                bottomBar2.setAlpha(0.4f);
            }
        }
        if (videoShutterView != null) {
            videoShutterView.animateToMode(VideoShutterView.Mode.PAUSE, true);
        }
        // The panel crossfade runs only while the preview is paused.
        if (isPreviewPaused) {
            crossfadePanels(false, true);
        }
    }

    /**
     * This works like hideAllControls but leaves cameraButton and ratioButton untouched, in both
     * alpha and enabled state.
     */
    private void hidePreviewControls() {
        ValueAnimator controlPanelAlphaAnim = ValueAnimator.ofFloat(1.0f, 0.0f);
        controlPanelAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                if (topPanel != null && alpha < topPanel.getAlpha()) {
                    topPanel.setAlpha(alpha);
                }
                if (switchCamButton != null && alpha < switchCamButton.getAlpha()) {
                    switchCamButton.setAlpha(alpha);
                }
                if (topBar != null && alpha < topBar.getAlpha()) {
                    topBar.setAlpha(alpha);
                }
            }
        });
        ValueAnimator bottomBarAlphaAnim = ValueAnimator.ofFloat(1.0f, 0.4f);
        bottomBarAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                if (bottomBar2 != null && alpha < bottomBar2.getAlpha()) {
                    bottomBar2.setAlpha(alpha);
                }
            }
        });
        AnimatorSet hideSet2 = new AnimatorSet();
        hideSet2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (topPanel != null) {
                    topPanel.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (topPanel != null) {
                    topPanel.setEnabled(false);
                }
                if (switchCamButton != null) {
                    switchCamButton.setEnabled(false);
                }
                if (topBar != null) {
                    topBar.setEnabled(false);
                }
                if (beautyButton != null) {
                    beautyButton.setEnabled(false);
                }
                if (pictailButton != null) {
                    pictailButton.setEnabled(false);
                }
                if (bottomBar2 != null) {
                    bottomBar2.setEnabled(false);
                }
            }
        });
        hideSet2.setDuration(250);
        if (controlPanelAlphaAnim != null && bottomBarAlphaAnim != null) {
            hideSet2.playTogether(controlPanelAlphaAnim, bottomBarAlphaAnim);
            hideSet2.start();
        } else {
            if (topPanel != null) {
                topPanel.setEnabled(false);
                topPanel.setAlpha(0.0f);
            }
            if (switchCamButton != null) {
                switchCamButton.setEnabled(false);
                switchCamButton.setAlpha(0.0f);
            }
            if (topBar != null) {
                topBar.setEnabled(false);
                topBar.setAlpha(0.0f);
            }
            if (beautyButton != null) {
                beautyButton.setEnabled(false);
            }
            if (pictailButton != null) {
                pictailButton.setEnabled(false);
            }
            if (bottomBar2 != null) {
                bottomBar2.setEnabled(false);
                bottomBar2.setAlpha(0.4f);
            }
        }
        if (videoShutterView != null) {
            videoShutterView.animateToMode(VideoShutterView.Mode.PAUSE, true);
        }
        if (isPreviewPaused) {
            crossfadePanels(false, true);
        }
    }

    /**
     * Fades topBar to 1 and bottomBar2 from 0.4 to 1 over 250 ms. switchCamButton, cameraButton,
     * ratioButton and topPanel are not restored here.
     */
    private void showControls() {
        ValueAnimator controlPanelAlphaAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
        controlPanelAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                // Mirror of the hide listeners: alpha is only raised, so a view that is already
                // brighter keeps its value.
                if (topBar != null && alpha > topBar.getAlpha()) {
                    topBar.setAlpha(alpha);
                }
            }
        });

        ValueAnimator bottomBarAlphaAnim = ValueAnimator.ofFloat(0.4f, 1.0f);
        bottomBarAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                if (bottomBar2 != null && alpha > bottomBar2.getAlpha()) {
                    bottomBar2.setAlpha(alpha);
                }
            }
        });
        AnimatorSet showSet2 = new AnimatorSet();
        showSet2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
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

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The series layout is hidden as soon as the fade-in starts.
                if (findViewById(R.id.ly_series) != null) {
                    findViewById(R.id.ly_series).setVisibility(View.GONE);
                }
            }
        });
        showSet2.setDuration(250);
        if (controlPanelAlphaAnim != null && bottomBarAlphaAnim != null) {
            showSet2.playTogether(controlPanelAlphaAnim, bottomBarAlphaAnim);
            showSet2.start();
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
        // Returns the shutter view to RESUME, matching the PAUSE set by the hide methods.
        if (videoShutterView != null) {
            videoShutterView.animateToMode(VideoShutterView.Mode.RESUME, true);
        }
    }

    /**
     * Scales the bottom layout down to 0.8x, fades the overlay out and slides the layouts,
     * keeping the controls disabled while the animation runs.
     */
    private void slideInControls() {

        ValueAnimator scaleAnim = ValueAnimator.ofFloat(1.0f, 0.8f);
        scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float scaleFactor = (float) valueAnimator.getAnimatedValue();
                setLayoutScale(scaleFactor, true);
            }
        });

        ValueAnimator overlayAlphaAnim = ValueAnimator.ofFloat(1.0f, 0.0f);
        overlayAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                applyOverlayAlpha(alpha, true);
            }
        });
        ValueAnimator flashTextAnim = null;
        if (flashLabelView != null) {
            // Translation runs up to the label's current height, which is 0 if the label has not
            // been laid out yet.
            flashTextAnim = ValueAnimator.ofFloat(0.0f, (float) flashLabelView.getHeight());
            flashTextAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float editTextHeight = (float) valueAnimator.getAnimatedValue();
                    setLayoutsTranslationY(editTextHeight, true);
                }
            });
        }

        ValueAnimator bottomBarSlide = null;
        if (controlPanel != null && modeButton != null) {
            int cameraPreviewH = DisplayConstants.heightPx;
            int slideDistance;
            int offsetY;
            if (AppState.needsResize) {
                // Worked example: heightPx 1920, controlPanel 400, modeButton 120 gives
                // topPartHeight (1920 - 400 - 120) / 2 = 700. At dpToPx(2) = 6, offsetY = 694, or
                // 694 + 72 / 2 = 730 with needsResize and a 72 px status bar. Integer division
                // drops odd pixels.
                int topPartHeight = (cameraPreviewH - controlPanel.getHeight() - modeButton.getHeight()) / 2;
                offsetY = topPartHeight - cameraSettings.dpToPx(2) + AppState.statusBarHeight / 2;

            } else {
                int topPartHeight = (cameraPreviewH - controlPanel.getHeight() - modeButton.getHeight()) / 2;
                offsetY = topPartHeight - cameraSettings.dpToPx(2);
            }
            int center = cameraPreviewH / 2;
            // The bottom layout travels from 0 to the distance between offsetY and the screen
            // centre, e.g. 960 - 694 = 266 px, or 960 - 730 = 230 px with needsResize.
            slideDistance = center - offsetY;

            bottomBarSlide = ValueAnimator.ofFloat(0.0f, (float) slideDistance);
            bottomBarSlide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float f = (float) valueAnimator.getAnimatedValue();
                    setBottomLayoutTranslationY(f, true);
                }
            });
        }

        if (scaleAnim != null && overlayAlphaAnim != null && bottomBarSlide != null) {
            AnimatorSet affects = new AnimatorSet();
            affects.setDuration(250);
            affects.addListener(new AnimatorListenerAdapter() {
                // Cancel re-enables the same three views as end, so an interrupted slide does not
                // leave zoomLayout, topPanel or bottomBar2 unresponsive.
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    if (zoomLayout != null) {
                        zoomLayout.setEnabled(true);
                    }
                    if (topPanel != null) {
                        topPanel.setEnabled(true);
                    }
                    if (bottomBar2 != null) {
                        bottomBar2.setEnabled(true);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (zoomLayout != null) {
                        zoomLayout.setEnabled(true);
                    }
                    if (topPanel != null) {
                        topPanel.setEnabled(true);
                    }
                    if (bottomBar2 != null) {
                        bottomBar2.setEnabled(true);
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (zoomLayout != null) {
                        zoomLayout.setEnabled(false);
                    }
                    if (topPanel != null) {
                        topPanel.setEnabled(false);
                    }
                    if (bottomBar2 != null) {
                        bottomBar2.setEnabled(false);
                    }
                    // controlPanel, pictailButton, beautyButton and modeButton are disabled here,
                    // but neither end nor cancel re-enables them, so they stay disabled after the
                    // slide.
                    if (controlPanel != null) {
                        controlPanel.setEnabled(false);
                    }
                    if (pictailButton != null) {
                        pictailButton.setEnabled(false);
                    }
                    if (beautyButton != null) {
                        beautyButton.setEnabled(false);
                    }
                    if (modeButton != null) {
                        modeButton.setEnabled(false);
                    }
                }
            });
            affects.playTogether(bottomBarSlide, scaleAnim, overlayAlphaAnim, flashTextAnim);
            affects.start();
        } else {
            if (pictailButton != null) {
                pictailButton.setEnabled(false);
            }
            if (beautyButton != null) {
                beautyButton.setEnabled(false);
            }
            if (modeButton != null) {
                modeButton.setEnabled(false);
            }
            setLayoutScale(0.8f, true);
            applyOverlayAlpha(0.0f, true);
            if (flashLabelView != null) {
                setLayoutsTranslationY(flashLabelView.getHeight(), true);
            }
            int cameraPreviewH = DisplayConstants.heightPx;
            int slideDistance;
            int offsetY;

            if (AppState.needsResize) {
                int topPartHeight = (cameraPreviewH - controlPanel.getHeight() - modeButton.getHeight()) / 2;
                offsetY = topPartHeight - cameraSettings.dpToPx(2) + AppState.statusBarHeight / 2;

            } else {
                int topPartHeight = (cameraPreviewH - controlPanel.getHeight() - modeButton.getHeight()) / 2;
                offsetY = topPartHeight - cameraSettings.dpToPx(2);
            }

            int center = cameraPreviewH / 2;
            slideDistance = center - offsetY;
            setBottomLayoutTranslationY(slideDistance, true);
        }
    }

    /**
     * Pops the text in; while message 112 is pending, fades and scales it out afterwards
     */
    private void playModeTextAnimation() {
        // A new set is made on each call, but the animators inside it are the shared fields.
        textAnimatorSet = new AnimatorSet();
        // These animators are built once, against the countdownText held at the first call, and
        // every later call reuses them.
        if (alphaInAnimator == null) {
            alphaInAnimator = ObjectAnimator.ofFloat(countdownText, "alpha", 0, 1);
        }
        if (alphaOutAnimator == null) {
            alphaOutAnimator = ObjectAnimator.ofFloat(countdownText, "alpha", 1, 0);
        }
        if (focusAnim == null) {
            focusAnim = ObjectAnimator.ofFloat(countdownText, "scaleX", .8f, 1.1f, 1.0f);
        }
        if (pulseAnim == null) {
            pulseAnim = ObjectAnimator.ofFloat(countdownText, "scaleY", .8f, 1.1f, 1.0f);
        }
        if (scaleXOutAnimator == null) {
            // The scale-out starts at 1.0, where focusAnim and pulseAnim finish, so the text does
            // not jump between the two sets.
            scaleXOutAnimator = ObjectAnimator.ofFloat(countdownText, "scaleX", 1.0f, 1.1f);
        }
        if (scaleYOutAnimator == null) {
            scaleYOutAnimator = ObjectAnimator.ofFloat(countdownText, "scaleY", 1.0f, 1.1f);
        }
        textAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The fade-out runs only if message 112 is still queued when the pop-in ends. It
                // starts 300 ms later and lasts 350 ms, so the text is gone 650 ms after the
                // pop-in.
                if (handler.hasMessages(112)) {
                    // Fade and scale the text out
                    repeatAnimatorSet = new AnimatorSet();
                    repeatAnimatorSet.setDuration(350).playTogether(alphaOutAnimator, scaleXOutAnimator, scaleYOutAnimator);
                    repeatAnimatorSet.setStartDelay(300);
                    repeatAnimatorSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // The pop-in takes 350 ms: alpha 0 to 1 while both scales overshoot 0.8 to 1.1 and settle
        // at 1.0.
        textAnimatorSet.setDuration(350).playTogether(alphaInAnimator, focusAnim, pulseAnim);
        textAnimatorSet.start();
    }

}
