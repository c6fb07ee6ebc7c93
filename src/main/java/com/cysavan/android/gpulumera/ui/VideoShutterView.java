/*
 * Draws a video shutter button as five stacked drawables (a bar, a hole, a dot, a pause icon and a
 * resume icon) centred in the view, and animates between four modes by changing their alpha and
 * bounds. Callers drive it through setMode() or animateToMode(), which picks an AnimatorSet from
 * the current mode and the target mode. Each animation frame writes an alpha or the scaled size
 * fields and calls invalidate(), and onDraw() reads those fields to centre each drawable. The
 * animating flag is set by a set's start listener and cleared on end or cancel, and while it is
 * set animateToMode() and touch-downs return early. Touches are filtered by an optional TouchGate
 * and a 300 ms debounce, and an accepted tap is reported through callOnClick() on ACTION_UP.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import app.ui.base.util.DebugLog;
import com.elvaren.android.pictail.sub1.R;

/**
 * onDraw() calls super.onDraw() first, so any image set on this ImageView is painted beneath the
 * shutter drawables.
 */
public class VideoShutterView extends AppCompatImageView {

    /**
     * Visual states, as the transitions in animateToMode() leave them. NORMAL ends with the bar
     * and hole shrunk to 0.8 and faded out, and the view INVISIBLE. SHOW has the bar, hole and dot
     * fully shown. PAUSE shows the pause icon with the dot hidden. RESUME shows the resume icon in
     * place of the pause icon.
     */
    public enum Mode {
        NORMAL,
        PAUSE,
        RESUME,
        SHOW
    }

    /**
     * Overwritten at the end of animateToMode() right after the animation is started, not when it
     * finishes, so getMode() already reports the target during a transition.
     */
    private Mode mode = Mode.NORMAL;

    public Mode getMode() {
        return mode;
    }

    /**
     * Set while an AnimatorSet runs, unless disableAnimation was passed. While it is true,
     * animateToMode() returns without doing anything and touch-downs are refused.
     */
    private boolean animating;

    private Drawable lineDrawable; // 바 그리기용
    private int lineWidth, lineHeight;
    /**
     * Current bounds size of the bar: intrinsic size times the animated scale (200 × 0.8 = 160,
     * for example), written by the animation listeners and read by onDraw() to centre the bar. It
     * starts equal to the intrinsic size.
     */
    private int scaledLineWidth, scaledLineHeight;

    private Drawable holeDrawable;
    private int holeWidth, holeHeight;
    /**
     * Same role as the bar's scaled size. The PAUSE and RESUME transitions also rewrite it on
     * every frame from a 1.0-to-1.0 animator, so there it stays at the intrinsic size.
     */
    private int scaledHoleWidth, scaledHoleHeight;

    private Drawable dotDrawable; // 점 그리기용도
    private int dotWidth, dotHeight;
    /**
     * Dot animations change only alpha, so this stays at the intrinsic size set in the
     * constructor.
     */
    private int scaledDotWidth, scaledDotHeight;

    /**
     * Drawn with intrinsic bounds, so only their alpha decides whether they show; the constructor
     * starts both at 0.
     */
    private Drawable pauseDrawable;
    private Drawable resumeDrawable;

    private Drawable altHoleDrawable;
    private int altHoleWidth, altHoleHeight;

    private Drawable bigHoleDrawable;

    /**
     * Time in milliseconds of the last accepted touch-down. A value of 0 means none has been
     * accepted yet, which onTouchEvent() treats as a first touch that skips the debounce.
     */
    private long lastTouchTime = 0;

    /**
     * Asked on every ACTION_DOWN. Returning false refuses the whole gesture, so no click is fired
     * for it.
     */
    public interface TouchGate {
        boolean isTouchAllowed();
    }

    /**
     * When null, touches are limited only by the animating flag and the debounce.
     */
    private TouchGate listener;

    /**
     * Loads each drawable from resources and gives it bounds at its intrinsic size, anchored at
     * 0,0; onDraw() later translates the canvas so that this box sits centred. Pause and resume
     * start at alpha 0, so they stay invisible until a transition fades them in.
     */
    public VideoShutterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lineDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_line);
        lineWidth = lineDrawable.getIntrinsicWidth();
        lineHeight = lineDrawable.getIntrinsicHeight();
        scaledLineWidth = lineWidth;
        scaledLineHeight = lineHeight;
        lineDrawable.setBounds(0, 0, scaledLineWidth, scaledLineHeight);

        Math.max(scaledLineHeight, scaledLineWidth);

        holeDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_hole);
        holeWidth = holeDrawable.getIntrinsicWidth();
        holeHeight = holeDrawable.getIntrinsicHeight();
        scaledHoleWidth = holeWidth;
        scaledHoleHeight = holeHeight;
        holeDrawable.setBounds(0, 0, scaledHoleWidth, scaledHoleHeight);

        dotDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_dot);
        dotWidth = dotDrawable.getIntrinsicWidth();
        dotHeight = dotDrawable.getIntrinsicHeight();
        scaledDotWidth = dotWidth;
        scaledDotHeight = dotHeight;
        dotDrawable.setBounds(0, 0, scaledDotWidth, scaledDotHeight);

        altHoleDrawable = context.getResources().getDrawable(R.drawable.btn_video_shutter_hole);
        altHoleWidth = altHoleDrawable.getIntrinsicWidth();
        altHoleHeight = altHoleDrawable.getIntrinsicHeight();
        altHoleDrawable.setBounds(0, 0, altHoleWidth, altHoleHeight);

        bigHoleDrawable = context.getResources().getDrawable(R.drawable.btn_video_shutter_hole_big);
        bigHoleDrawable.getIntrinsicWidth();
        bigHoleDrawable.getIntrinsicHeight();

        pauseDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_pause);
        pauseDrawable.setBounds(0, 0, pauseDrawable.getIntrinsicWidth(), pauseDrawable.getIntrinsicHeight());
        pauseDrawable.setAlpha(0);

        resumeDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_resume);
        resumeDrawable.setBounds(0, 0, resumeDrawable.getIntrinsicWidth(), resumeDrawable.getIntrinsicHeight());
        resumeDrawable.setAlpha(0);
    }

    /**
     * Paints all five drawables on every call, in the order bar, hole, dot, pause, resume, so
     * later ones sit on top. Which ones show depends only on their current alpha. The canvas is
     * scaled about the padded centre so that the bar fits inside the padding.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Before layout gives the view a width there is no centre to draw around.
        if (getWidth() == 0)
            return;

        int pl = getPaddingLeft();
        int pt = getPaddingTop();
        int pr = getPaddingRight();
        int pb = getPaddingBottom();
        int paddedW = getWidth() - pl - pr;
        int paddedH = getHeight() - pt - pb;

        float scale;
        // The fit scale uses the bar's intrinsic size. A 200 × 200 bar in a 150 × 180 padded area
        // gives sx = 0.75 and sy = 0.9, so scale = 0.75. A bar that already fits is drawn at 1.0
        // and is never enlarged.
        if (lineWidth > paddedW || lineHeight > paddedH) {
            float sx = ((float) paddedW) / lineWidth;
            float sy = ((float) paddedH) / lineHeight;
            scale = Math.min(sx, sy);
        } else {
            scale = 1.0f;
        }

        // The division is integer division, done before the float conversion: a padded width of
        // 151 gives 75, so the centre can sit half a pixel left of the exact middle.
        float cx = pl + paddedW / 2;
        float cy = pt + paddedH / 2;

        // Scaling about (cx, cy) keeps that point fixed, so the translations below still land each
        // drawable on the middle.
        canvas.scale(scale, scale, cx, cy);
        if (lineDrawable != null) {
            // Each drawable gets its own save/restore pair, so its translation does not carry into
            // the next one.
            canvas.save();
            canvas.translate(cx, cy);
            // Bounds start at 0,0, so moving back by half the current scaled size centres the bar.
            // As the bar animates from 0.8 to 1.0 it therefore grows around the middle rather than
            // from the top-left.
            canvas.translate(-scaledLineWidth / 2, -scaledLineHeight / 2);
            lineDrawable.draw(canvas);
            canvas.restore();
        }

        if (holeDrawable != null) {
            canvas.save();
            canvas.translate(cx, cy);
            canvas.translate(-scaledHoleWidth / 2, -scaledHoleHeight / 2);
            holeDrawable.draw(canvas);
            canvas.restore();
        }

        if (dotDrawable != null) {
            canvas.save();
            canvas.translate(cx, cy);
            canvas.translate(-scaledDotWidth / 2, -scaledDotHeight / 2);
            dotDrawable.draw(canvas);
            canvas.restore();
        }

        if (pauseDrawable != null) {
            canvas.save();
            canvas.translate(cx, cy);
            // Pause and resume keep their intrinsic bounds, so their size is read straight from
            // the drawable rather than from a scaled field.
            int w = pauseDrawable.getIntrinsicWidth();
            int h = pauseDrawable.getIntrinsicHeight();
            canvas.translate(-w / 2, -h / 2);
            pauseDrawable.draw(canvas);
            canvas.restore();
        }

        if (resumeDrawable != null) {
            canvas.save();
            canvas.translate(cx, cy);
            int w = resumeDrawable.getIntrinsicWidth();
            int h = resumeDrawable.getIntrinsicHeight();
            canvas.translate(-w / 2, -h / 2);
            resumeDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pivot is reset to the centre on every touch, so any view-level scale or rotation
        // applied to this view turns about its middle.
        setPivotX(getWidth() / 2);
        setPivotY(getHeight() / 2);
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A refused down is not taken, so the rest of its gesture (and the click on UP)
                // never reaches this view.
                if (listener != null && !listener.isTouchAllowed())
                    return false;
                if (animating) return false;
                boolean firstTouch = false;
                // For the first touch the interval below comes out near 0, and firstTouch lets it
                // through anyway.
                if (lastTouchTime == 0) {
                    lastTouchTime = System.currentTimeMillis();
                    firstTouch = true;
                }
                // Debounce example: with a down accepted at 1000 ms, a down at 1200 gives 200 and
                // is refused without moving lastTouchTime. A down at 1350 then gives 350, is
                // accepted, and restarts the window from 1350.
                long interval = System.currentTimeMillis() - lastTouchTime;
                if (!firstTouch && interval < 300) {
                    DebugLog.Logger.info("button touchdown ignore ");
                    return false;
                } else {
                    DebugLog.Logger.info("button touchdown " + interval);
                    lastTouchTime = System.currentTimeMillis();
                }
                DebugLog.Logger.debug("drawablek down");
                break;
            case MotionEvent.ACTION_UP:
                // The click goes out on UP, so it fires only for gestures whose DOWN passed the
                // gate, the animating check and the debounce.
                callOnClick();
                DebugLog.Logger.debug("drawablek up");
                break;
        }

        // Returning true for an accepted DOWN keeps this view receiving the rest of the gesture, so
        // UP arrives.
        return true;
    }

    /**
     * Always passes false for disableAnimation, so the animating flag is set during the run and
     * further mode changes and touch-downs are refused until it ends.
     */
    public void setMode(Mode showPause) {
        animateToMode(showPause, false);
    }

    /**
     * Stores the gate consulted on ACTION_DOWN; passing null removes it.
     */
    public void setOnVideoShutterListener(TouchGate listener) {
        this.listener = listener;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Chooses one of eight transitions from the current mode and targetMode, builds an AnimatorSet
     * for it, starts it, and then records targetMode. disableAnimation does not skip the
     * animation; it only keeps the animating flag false, so another call can start a second
     * transition over this one while it runs. Pairs with no branch, such as NORMAL to PAUSE or a
     * mode to itself, start nothing but still overwrite mode at the end.
     */
    public void animateToMode(Mode targetMode, boolean disableAnimation) {
        DebugLog.Logger.debug("drawablek semod " + mode + " " + targetMode);
        // A call made while a guarded transition runs is dropped with mode unchanged, so that
        // target is lost rather than queued.
        if (this.animating) return;

        // Captured as a local so the start listener sees the mode being left, even though the
        // field is overwritten at the end of this method.
        Mode previous = mode;

        // The 1.0-to-1.0 animator only holds the hole at its intrinsic size for 300 ms. The
        // visible change is made at start, where the pause icon is cut to alpha 0 and the dot
        // jumps to full alpha.
        if (mode == Mode.PAUSE && targetMode == Mode.SHOW) {
            ValueAnimator va = ValueAnimator.ofFloat(1.0f, 1.0f);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator t) {
                    if (holeDrawable != null) {
                        float scale = (float) (t.getAnimatedValue());

                        scaledHoleWidth = (int) ((float) (holeWidth) * scale);
                        scaledHoleHeight = (int) ((float) (holeHeight) * scale);
                        holeDrawable.setBounds
                                (0, 0, scaledHoleWidth, scaledHoleHeight);

                        VideoShutterView.this.invalidate();
                    }
                }
            });

            AnimatorSet as = new AnimatorSet();
            // AnimatorSet.setDuration applies to each child animator, not to the set as a whole.
            as.setDuration(300);
            as.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    VideoShutterView.this.animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    VideoShutterView.this.animating = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // With disableAnimation set the flag stays false, so neither the guard in
                    // animateToMode() nor the refusal in onTouchEvent() applies during this run.
                    if (!disableAnimation)
                        VideoShutterView.this.animating = true;
                    if (pauseDrawable != null && previous == Mode.PAUSE) {
                        pauseDrawable.setAlpha(0);
                    }
                    if (dotDrawable != null) {
                        dotDrawable.setAlpha(255);
                    }
                }
            });
            as.play(va);
            as.start();

        } else if (mode == Mode.SHOW && targetMode == Mode.PAUSE) {
            // Pause alpha is zeroed before the set starts, so the fade-in begins from nothing.
            // vaPause then raises it to 255 over 300 ms, vaSize keeps the hole at its intrinsic
            // size, and the start listener hides the dot.
            if (pauseDrawable != null) {
                pauseDrawable.setAlpha(0);
            }

            ValueAnimator vaPause = ValueAnimator.ofFloat(0.0f, 1.0f);
            vaPause.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator t) {
                    float alpha = (float) (t.getAnimatedValue());
                    if (pauseDrawable != null) {
                        // An animated value of 0.5 gives alpha 127.
                        pauseDrawable.setAlpha((int) (255 * alpha));
                    }
                    invalidate();
                }
            });

            // Start and end are both 1.0, so each frame sets the hole bounds back to its intrinsic
            // size.
            ValueAnimator vaSize = ValueAnimator.ofFloat(1.0f, 1.0f);
            vaSize.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator t) {
                    if (holeDrawable != null) {
                        float scale = (float) (t.getAnimatedValue());

                        scaledHoleWidth = (int) ((float) (holeWidth) * scale);
                        scaledHoleHeight = (int) ((float) (holeHeight) * scale);
                        holeDrawable.setBounds
                                (0, 0, scaledHoleWidth, scaledHoleHeight);

                        VideoShutterView.this.invalidate();
                    }
                }
            });

            AnimatorSet as = new AnimatorSet();
            as.setDuration(300);
            as.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    VideoShutterView.this.animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    VideoShutterView.this.animating = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (!disableAnimation)
                        VideoShutterView.this.animating = true;
                    if (dotDrawable != null) {
                        dotDrawable.setAlpha(0);
                    }
                }
            });
            // with() makes vaPause and vaSize run together, 300 ms each.
            as.play(vaPause).with(vaSize);
            as.start();


        } else if (mode == Mode.PAUSE && targetMode == Mode.RESUME) {
            // Cross-fade: at animated value 0.4 the pause icon gets alpha 255 − 102 = 153 and the
            // resume icon gets 102, so the two add up to about 255 throughout.
            ValueAnimator vaPause = ValueAnimator.ofFloat(0.0f, 1.0f);
            vaPause.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator t) {
                    float alpha = (float) (t.getAnimatedValue());
                    if (pauseDrawable != null) {
                        pauseDrawable.setAlpha((int) (255 - 255 * alpha));
                    }
                    if (resumeDrawable != null) {
                        resumeDrawable.setAlpha((int) (255 * alpha));
                    }
                    invalidate();
                }
            });

            ValueAnimator vaSize = ValueAnimator.ofFloat(1.0f, 1.0f);
            vaSize.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator t) {
                    if (holeDrawable != null) {
                        float scale = (float) (t.getAnimatedValue());

                        scaledHoleWidth = (int) ((float) (holeWidth) * scale);
                        scaledHoleHeight = (int) ((float) (holeHeight) * scale);
                        holeDrawable.setBounds
                                (0, 0, scaledHoleWidth, scaledHoleHeight);

                        VideoShutterView.this.invalidate();
                    }
                }
            });

            AnimatorSet as = new AnimatorSet();
            // Unlike the branches into SHOW or PAUSE, this start listener changes no alpha
            // directly; the first frame sets both icons.
            as.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (!disableAnimation)
                        VideoShutterView.this.animating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    VideoShutterView.this.animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    VideoShutterView.this.animating = false;
                }
            });
            as.setDuration(300);
            as.play(vaPause).with(vaSize);
            as.start();

        } else if (mode == Mode.RESUME && targetMode == Mode.PAUSE) {
            if (pauseDrawable != null) {
                pauseDrawable.setAlpha(0);
            }

            // This mirrors the PAUSE-to-RESUME cross-fade: resume falls from 255 to 0 while pause
            // rises from 0 to 255 over 300 ms.
            ValueAnimator vaPause = ValueAnimator.ofFloat(0.0f, 1.0f);
            vaPause.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator t) {
                    float alpha = (float) (t.getAnimatedValue());
                    if (resumeDrawable != null) {
                        resumeDrawable.setAlpha((int) (255 - 255 * alpha));
                    }
                    if (pauseDrawable != null) {
                        pauseDrawable.setAlpha((int) (255 * alpha));
                    }
                    invalidate();
                }
            });

            ValueAnimator vaSize = ValueAnimator.ofFloat(1.0f, 1.0f);
            vaSize.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator t) {
                    if (holeDrawable != null) {
                        float scale = (float) (t.getAnimatedValue());

                        scaledHoleWidth = (int) ((float) (holeWidth) * scale);
                        scaledHoleHeight = (int) ((float) (holeHeight) * scale);
                        holeDrawable.setBounds
                                (0, 0, scaledHoleWidth, scaledHoleHeight);

                        VideoShutterView.this.invalidate();
                    }
                }
            });

            AnimatorSet as = new AnimatorSet();
            as.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (!disableAnimation)
                        VideoShutterView.this.animating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    VideoShutterView.this.animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    VideoShutterView.this.animating = false;
                }
            });
            as.setDuration(300);
            as.play(vaPause).with(vaSize);
            as.start();

        } else if (mode == Mode.RESUME && targetMode == Mode.SHOW) {
            // The dot starts from alpha 0 and fades in as the resume icon fades out. The hole is
            // not resized here, and the pause icon is left at whatever alpha it has.
            if (dotDrawable != null) {
                dotDrawable.setAlpha(0);
            }

            ValueAnimator vaPause = ValueAnimator.ofFloat(0.0f, 1.0f);
            vaPause.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator t) {
                    float alpha = (float) (t.getAnimatedValue());
                    if (resumeDrawable != null) {
                        resumeDrawable.setAlpha((int) (255 - 255 * alpha));
                    }
                    if (dotDrawable != null) {
                        dotDrawable.setAlpha((int) (255 * alpha));
                    }
                    invalidate();
                }
            });

            AnimatorSet as = new AnimatorSet();
            as.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (!disableAnimation)
                        VideoShutterView.this.animating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    VideoShutterView.this.animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    VideoShutterView.this.animating = false;
                }
            });
            as.setDuration(300);
            as.play(vaPause);
            as.start();

        } else if (mode == Mode.NORMAL && targetMode == Mode.SHOW) {

            // Bar and hole grow from 0.8 to 1.0 of their intrinsic size while fading in, and then
            // the dot fades from 0 to 255. Each phase takes 250 ms, so the whole reveal lasts
            // about 500 ms.
            ValueAnimator vaLine = ValueAnimator.ofFloat(0.8f, 1.0f);
            vaLine.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator t) {
                    if (lineDrawable != null) {
                        float scale = (float) (t.getAnimatedValue());

                        scaledLineWidth = (int) ((float) (lineWidth) * scale);
                        scaledLineHeight = (int) ((float) (lineHeight) * scale);
                        lineDrawable.setBounds
                                (0, 0, scaledLineWidth, scaledLineHeight);

                        // Maps scale 0.8 to 1.0 onto alpha 0 to 255: 0.8 gives 0, 0.9 gives 127,
                        // and 1.0 gives about 255 because 0.2 × 1275 = 255. The clamp caps float
                        // rounding that would land above 255.
                        int alpha = (int) ((((float) (t.getAnimatedValue())) - 0.8f) * 1275);
                        if (alpha > 255) alpha = 255;
                        lineDrawable.setAlpha(alpha);
                    }
                    VideoShutterView.this.invalidate();
                }
            });

            ValueAnimator vaHole = ValueAnimator.ofFloat(0.8f, 1.0f);
            vaHole.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator t) {
                    if (holeDrawable != null) {
                        float scale = (float) (t.getAnimatedValue());

                        scaledHoleWidth = (int) ((float) (holeWidth) * scale);
                        scaledHoleHeight = (int) ((float) (holeHeight) * scale);
                        holeDrawable.setBounds
                                (0, 0, scaledHoleWidth, scaledHoleHeight);

                        int alpha = (int) ((((float) (t.getAnimatedValue())) - 0.8f) * 1275);
                        if (alpha > 255) alpha = 255;
                        holeDrawable.setAlpha(alpha);

                        VideoShutterView.this.invalidate();
                    }
                }
            });

            ValueAnimator vaDot = ValueAnimator.ofFloat(0.0f, 1.0f);
            vaDot.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator t) {
                    if (dotDrawable != null) {
                        float scale = (float) (t.getAnimatedValue());
                        int alpha = (int) (255 * scale);
                        dotDrawable.setAlpha(alpha);
                        VideoShutterView.this.invalidate();
                    }
                }
            });

            AnimatorSet as = new AnimatorSet();
            as.setDuration(250);
            as.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    VideoShutterView.this.animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    VideoShutterView.this.animating = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (!disableAnimation)
                        VideoShutterView.this.animating = true;

                    // The view is made visible before any frame draws, because the transitions
                    // into NORMAL leave it INVISIBLE.
                    if (getVisibility() != VISIBLE)
                        setVisibility(VISIBLE);

                    // Keeps the dot hidden during the first phase, since vaDot starts only after
                    // the bar and hole finish.
                    if (dotDrawable != null) {
                        dotDrawable.setAlpha(0);
                    }
                }
            });
            // before(vaDot) runs the dot fade after the bar and hole pair, and that pair runs
            // together.
            as.play(vaLine).with(vaHole).before(vaDot);
            as.start();

        } else if (mode == Mode.SHOW && targetMode == Mode.NORMAL) {

            // This reverses the reveal. The dot fades out first because of after(vaDot), then the
            // bar and hole shrink to 0.8 while fading to alpha 0, and the view is hidden at the
            // end.
            ValueAnimator vaLine = ValueAnimator.ofFloat(1.0f, 0.8f);
            vaLine.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator t) {
                    if (lineDrawable != null) {
                        float scale = (float) (t.getAnimatedValue());

                        scaledLineWidth = (int) ((float) (lineWidth) * scale);
                        scaledLineHeight = (int) ((float) (lineHeight) * scale);
                        lineDrawable.setBounds
                                (0, 0, scaledLineWidth, scaledLineHeight);

                        int alpha = (int) ((((float) (t.getAnimatedValue())) - 0.8f) * 1275);
                        if (alpha > 255) alpha = 255;
                        lineDrawable.setAlpha(alpha);

                    }
                    VideoShutterView.this.invalidate();
                }
            });

            ValueAnimator vaHole = ValueAnimator.ofFloat(1.0f, 0.8f);
            vaHole.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator t) {
                    if (holeDrawable != null) {
                        float scale = (float) (t.getAnimatedValue());

                        scaledHoleWidth = (int) ((float) (holeWidth) * scale);
                        scaledHoleHeight = (int) ((float) (holeHeight) * scale);
                        holeDrawable.setBounds
                                (0, 0, scaledHoleWidth, scaledHoleHeight);

                        int alpha = (int) ((((float) (t.getAnimatedValue())) - 0.8f) * 1275);
                        if (alpha > 255) alpha = 255;
                        holeDrawable.setAlpha(alpha);

                        VideoShutterView.this.invalidate();
                    }
                }
            });

            ValueAnimator vaDot = ValueAnimator.ofFloat(1.0f, 0.0f);
            vaDot.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator t) {
                    if (dotDrawable != null) {
                        float scale = (float) (t.getAnimatedValue());
                        int alpha = (int) (255 * scale);
                        dotDrawable.setAlpha(alpha);
                        VideoShutterView.this.invalidate();
                    }
                }
            });

            AnimatorSet as = new AnimatorSet();
            as.setDuration(250);
            as.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // The view is hidden only on a normal end. A cancelled run leaves visibility
                    // as it was, while still clearing the flag.
                    if (getVisibility() == VISIBLE)
                        setVisibility(INVISIBLE);

                    VideoShutterView.this.animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    VideoShutterView.this.animating = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (!disableAnimation)
                        VideoShutterView.this.animating = true;
                    // The dot is forced to full alpha so its fade-out always starts from 255.
                    if (dotDrawable != null) {
                        dotDrawable.setAlpha(255);
                    }
                }
            });
            as.play(vaLine).with(vaHole).after(vaDot);
            as.start();

        } else if (mode == Mode.PAUSE && targetMode == Mode.NORMAL) {

            // Same shape as SHOW to NORMAL, but the pause icon fades out first instead of the dot.
            // The dot is not touched here, so it keeps the alpha the PAUSE state left, which is 0
            // when PAUSE was entered from SHOW.
            ValueAnimator vaLine = ValueAnimator.ofFloat(1.0f, 0.8f);
            vaLine.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator t) {
                    if (lineDrawable != null) {
                        float scale = (float) (t.getAnimatedValue());

                        scaledLineWidth = (int) ((float) (lineWidth) * scale);
                        scaledLineHeight = (int) ((float) (lineHeight) * scale);
                        lineDrawable.setBounds
                                (0, 0, scaledLineWidth, scaledLineHeight);

                        int alpha = (int) ((((float) (t.getAnimatedValue())) - 0.8f) * 1275);
                        if (alpha > 255) alpha = 255;
                        lineDrawable.setAlpha(alpha);
                    }
                    VideoShutterView.this.invalidate();
                }
            });

            ValueAnimator vaHole = ValueAnimator.ofFloat(1.0f, 0.8f);
            vaHole.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator t) {
                    if (holeDrawable != null) {
                        float scale = (float) (t.getAnimatedValue());

                        scaledHoleWidth = (int) ((float) (holeWidth) * scale);
                        scaledHoleHeight = (int) ((float) (holeHeight) * scale);
                        holeDrawable.setBounds
                                (0, 0, scaledHoleWidth, scaledHoleHeight);

                        int alpha = (int) ((((float) (t.getAnimatedValue())) - 0.8f) * 1275);
                        if (alpha > 255) alpha = 255;
                        holeDrawable.setAlpha(alpha);

                        VideoShutterView.this.invalidate();
                    }
                }
            });

            ValueAnimator vaPause = ValueAnimator.ofFloat(1.0f, 0.0f);
            vaPause.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator t) {
                    if (pauseDrawable != null) {
                        float scale = (float) (t.getAnimatedValue());
                        int alpha = (int) (255 * scale);
                        pauseDrawable.setAlpha(alpha);
                        VideoShutterView.this.invalidate();
                    }
                }
            });

            AnimatorSet as = new AnimatorSet();
            as.setDuration(250);
            as.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (getVisibility() == VISIBLE)
                        setVisibility(INVISIBLE);

                    VideoShutterView.this.animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    VideoShutterView.this.animating = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (!disableAnimation)
                        VideoShutterView.this.animating = true;
                    if (pauseDrawable != null) {
                        pauseDrawable.setAlpha(255);
                    }
                }
            });
            // after(vaPause) runs the icon fade first, so the bar and hole shrink only once the
            // pause icon is gone.
            as.play(vaLine).with(vaHole).after(vaPause);
            as.start();

        }

        // Set right after start(), so mode reflects the target while the animation is still
        // running; the start listener gets the old mode through previous.
        mode = targetMode;
    }

    public void setTouchAnimation(boolean enable) {

    }
}
