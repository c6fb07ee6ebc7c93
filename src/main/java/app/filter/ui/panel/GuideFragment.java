/*
 * Shows a coaching overlay: an animated hand, an arrow image and a line of text with a highlighted
 * span, all chosen by the current GuideStep. onCreateView binds the views, calls applyStep to set
 * up text, images, layout rules and hand animators for the step, and then fades the root view in.
 * The two listener fields chain the animators into a loop in which translateAnimator hands off to
 * returnAnimator or showAnimatorSet, and the paused flag set in onPause breaks that chain.
 * advanceStep fades the overlay out and then either finishes, telling the Listener and removing
 * the fragment, or moves from the switch-filter step to the show-filter step and queues a fresh
 * fade-in through the handler.
 */
package app.filter.ui.panel;

import app.display.DisplayHelper;
import app.filter.ui.BottomMenuStyle;
import app.filter.ui.FontLoader;
import app.ui.fragment.DisplayConstants;
import app.ui.base.util.DebugLog.Logger;
import app.ui.base.util.MemoryUtils;
import app.ui.base.util.MessageHandler;
import app.ui.base.util.ViewUtils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.cysavan.android.gpulumera.base.BaseTypefaceOwner;
import com.elvaren.android.pictail.sub1.R;

public class GuideFragment extends BaseTypefaceOwner {

    /**
     * Gives the dp and dimension-to-pixel conversions and the typeface. applyStep dereferences it
     * without a null check, so it is fetched again there when onCreateView ran without a context.
     */
    private BottomMenuStyle scaler;

    private RelativeLayout layoutContainer;
    private ImageView handImage;
    private ImageView arrowImage;
    private TextView guideText;

    /**
     * The first leg of the hand loop for the current step. applyStep rebuilds it, and onResume
     * restarts it from the beginning.
     */
    private ObjectAnimator translateAnimator;
    /**
     * The second leg, built only by the switch-filter and back-to-preview steps. The translate
     * listener starts it, and its own end restarts translateAnimator.
     */
    private ObjectAnimator returnAnimator;
    /**
     * A move plus a fade, built by the show-filter and change-camera steps. Its 500 ms duration
     * applies to both children together.
     */
    private AnimatorSet showAnimatorSet;
    /**
     * A frame animation, taken from the image drawable only in the album step. onPause stops it
     * and onResume starts it.
     */
    private AnimationDrawable handAnimation;

    private boolean animating;

    /**
     * Set in onPause before any cancel, so the end and cancel callbacks that cancel() fires return
     * early instead of restarting the loop. The 300 ms delayed restarts check it again when they
     * run.
     */
    private boolean paused;

    /**
     * Starts as NONE, and with NONE applyStep goes straight to advanceStep, which fades out and
     * finishes. Callers therefore have to call setStep before the view is created.
     */
    private GuideStep step = GuideStep.NONE;

    private View rootView;
    /**
     * Passed to the listener both when the guide moves on to the show-filter step and when finish
     * runs.
     */
    private boolean resultOk = false;

    /**
     * Only stores the value. It takes effect at the next applyStep, normally the one in
     * onCreateView.
     */
    public void setStep(GuideStep step) {
        this.step = step;
    }

    /**
     * True while a fade-out runs. While it is set, advanceStep skips the animation and finishes or
     * moves on at once, so two fades never overlap.
     */
    private boolean fadingOut = false;

    private boolean animationFinished;

    private Resources resources;
    private boolean useAltColor;

    /**
     * Message 11 is the same value as MSG_SHOW_FILTER_HINT. Removing any queued copies first means
     * several sends produce one fade-in.
     */
    private MessageHandler handler = new MessageHandler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 11) {
                handler.removeMessages(11);
                fadeIn();
            }
        }
    };

    private static final int MSG_SHOW_FILTER_HINT = 11;

    /**
     * Tells the listener with the current resultOk, but leaves the fragment in place. It then
     * switches to the show-filter step and rebuilds the layout. The fade-out that led here left
     * rootView at alpha 0, so the delayed message runs fadeIn 100 ms later to bring it back.
     */
    private void showFilterHint() {

        if (listener != null) {
            listener.onFinished(resultOk);
        }

        step = GuideStep.CAMERA_SHOW_FILTER;
        applyStep();
        // A fade-in still pending at onStop is dropped there.
        if (handler != null)
            handler.sendEmptyMessageDelayed(MSG_SHOW_FILTER_HINT, 100);
    }

    /**
     * Works only with an activity and all four views present, and otherwise finishes the guide. It
     * changes the existing LayoutParams objects in place, so rules added for an earlier step stay
     * unless a later call overwrites or clears them.
     */
    private void applyStep() {
        if (getActivity() == null) {
            finish();
            return;
        }
        if (scaler == null && getContext() != null) {
            scaler = BottomMenuStyle.getInstance(getContext());
        }

        if (handImage == null || arrowImage == null || guideText == null || layoutContainer == null || step == null) {
            finish();
            return;
        }

        RelativeLayout.LayoutParams lpLayout = (RelativeLayout.LayoutParams) layoutContainer.getLayoutParams();
        RelativeLayout.LayoutParams lpHand = (RelativeLayout.LayoutParams) handImage.getLayoutParams();
        RelativeLayout.LayoutParams lpArrow = (RelativeLayout.LayoutParams) arrowImage.getLayoutParams();

        // Sets the base timing for the sweep steps. With 1000, each sweep lasts 1000 * 6 / 5 =
        // 1200 ms.
        int totalDuration = 1000;
        String color = useAltColor ? "#f7a8a8" : "#77cdc9";

        switch (step) {
            case CAMERA_SWITCH_FILTER:
            case EDIT_BACK_TO_PREVIEW: {
                if (step == GuideStep.EDIT_BACK_TO_PREVIEW) {
                    guideText.setText(Html.fromHtml(formatGuideText(R.string.guide_edit_back_to_preview, color)));
                } else {
                    guideText.setText(Html.fromHtml(formatGuideText(R.string.guide_camera_switch_filter, color)));
                }
                arrowImage.setImageResource(R.drawable.guide_arrow1);
                handImage.setImageResource(R.drawable.guide_hand);

                lpArrow.width = scaler.dpToPx(130);
                lpArrow.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lpHand.addRule(RelativeLayout.BELOW, R.id.iv_guide_arrow);
                lpHand.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lpHand.setMargins(0, scaler.dpToPx(5), 0, 0);
                handImage.setLayoutParams(lpHand);
                arrowImage.setLayoutParams(lpArrow);

                // Example: if both dimens come to 40 px, the hand sweeps on X from -40 to 40 and
                // then back from 40 to -40, each leg decelerating. Neither animator is started
                // here; onResume starts translateAnimator after onCreateView.
                int startHand = (int) scaler.dimenToPx(R.dimen.guide_camera_switch_filter_start);
                int endHand = (int) -scaler.dimenToPx(R.dimen.guide_camera_switch_filter_end);

                translateAnimator = ObjectAnimator.ofFloat(handImage, View.TRANSLATION_X, endHand, startHand);
                translateAnimator.setDuration(totalDuration * 6 / 5);
                translateAnimator.setInterpolator(new DecelerateInterpolator());
                translateAnimator.addListener(translateListener);

                returnAnimator = ObjectAnimator.ofFloat(handImage, View.TRANSLATION_X, startHand, endHand);
                returnAnimator.setDuration(totalDuration * 6 / 5);
                returnAnimator.setInterpolator(new DecelerateInterpolator());
                returnAnimator.addListener(groupListener);
                break;
            }
            // step is already CAMERA_SHOW_FILTER at this point, so cancelling the previous step's
            // running animators reaches the cancel handlers with that step. Those handlers strip
            // the listeners, which keeps the old sweep from restarting on top of the new loop.
            case CAMERA_SHOW_FILTER: {
                if (translateAnimator != null) {
                    translateAnimator.cancel();
                }
                if (returnAnimator != null) {
                    returnAnimator.cancel();
                }

                // Centres the hand horizontally inside the container and pins it to the top.
                // Example: a width of 600 with a 100-wide hand gives x = 250. The width is 0 if
                // the container has not been laid out yet.
                int width = layoutContainer.getWidth();

                handImage.setX((width - handImage.getWidth()) / 2);
                handImage.setY(0);

                guideText.setText(Html.fromHtml(formatGuideText(R.string.guide_camera_show_filter, color)));
                arrowImage.setImageResource(R.drawable.guide_arrow2);
                handImage.setImageResource(R.drawable.guide_hand);

                lpLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

                lpArrow.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                lpArrow.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lpArrow.addRule(RelativeLayout.CENTER_VERTICAL);
                lpHand.setMargins(scaler.dpToPxRounded(18.75f), 0, 0, 0);
                lpHand.addRule(RelativeLayout.RIGHT_OF, R.id.iv_guide_arrow);

                layoutContainer.setLayoutParams(lpLayout);
                handImage.setLayoutParams(lpHand);
                arrowImage.setLayoutParams(lpArrow);
                handImage.setAlpha(1.0f);

                // Both values are negated, so the hand first rises from 0 to -start. The set then
                // carries it from -start to -end while alpha drops from 1 to 0, and groupListener
                // restores alpha to 1 before the loop repeats.
                int startHand = (int) -scaler.dimenToPx(R.dimen.guide_camera_show_filter_start);
                int endHand = (int) -scaler.dimenToPx(R.dimen.guide_camera_show_filter_end);

                translateAnimator = ObjectAnimator.ofFloat(handImage, View.TRANSLATION_Y, 0, startHand);
                translateAnimator.setDuration(1000);
                translateAnimator.addListener(translateListener);

                ObjectAnimator handMoveAnimator = ObjectAnimator.ofFloat(handImage, View.TRANSLATION_Y, startHand, endHand);
                ObjectAnimator handFadeAnimator = ObjectAnimator.ofFloat(handImage, View.ALPHA, 1.f, 0.f);
                showAnimatorSet = new AnimatorSet();
                showAnimatorSet.setDuration(500);
                showAnimatorSet.playTogether(handMoveAnimator, handFadeAnimator);
                showAnimatorSet.addListener(groupListener);

                // Started here because this step is reached after onResume has already run, when
                // the fragment is live, so no later resume would start it.
                translateAnimator.start();
                break;
            }
            // Uses the same layout as the show-filter step, but with positive offsets, so the hand
            // moves down from 0 to end. translateListener's default branch replays
            // translateAnimator after a 300 ms gap, which means only onResume with animating set
            // starts showAnimatorSet for this step.
            case CAMERA_CHANGE_CAMERA: {
                int width = layoutContainer.getWidth();

                handImage.setX((width - handImage.getWidth()) / 2);
                handImage.setY(0);

                guideText.setText(Html.fromHtml(formatGuideText(R.string.guide_camera_change_camera, color)));

                arrowImage.setImageResource(R.drawable.guide_arrow3);
                handImage.setImageResource(R.drawable.guide_hand);

                lpLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

                lpArrow.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                lpArrow.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lpArrow.addRule(RelativeLayout.CENTER_VERTICAL);
                lpHand.setMargins(scaler.dpToPxRounded(18.75f), 0, 0, 0);
                lpHand.addRule(RelativeLayout.RIGHT_OF, R.id.iv_guide_arrow);

                layoutContainer.setLayoutParams(lpLayout);
                handImage.setLayoutParams(lpHand);
                arrowImage.setLayoutParams(lpArrow);
                handImage.setAlpha(1.0f);

                int startHand = (int) scaler.dimenToPx(R.dimen.guide_camera_switch_camera_start);
                int endHand = (int) scaler.dimenToPx(R.dimen.guide_camera_switch_camera_end);

                translateAnimator = ObjectAnimator.ofFloat(handImage, View.TRANSLATION_Y, 0, endHand);
                translateAnimator.setDuration(1000);
                translateAnimator.addListener(translateListener);

                ObjectAnimator handMoveAnimator = ObjectAnimator.ofFloat(handImage, View.TRANSLATION_Y, startHand, endHand);
                ObjectAnimator handFadeAnimator = ObjectAnimator.ofFloat(handImage, View.ALPHA, 1.f, 0.f);
                showAnimatorSet = new AnimatorSet();
                showAnimatorSet.setDuration(500);
                showAnimatorSet.playTogether(handMoveAnimator, handFadeAnimator);
                showAnimatorSet.addListener(groupListener);

                translateAnimator.start();
                break;
            }
            // Builds no animators. The hand image becomes a frame animation, and the cast needs
            // that drawable to be an AnimationDrawable. Passing 0 clears the CENTER_IN_PARENT rule
            // that another step may have left.
            case ALBUM_CHOOSE_DIRECTORY:
                guideText.setText(Html.fromHtml(formatGuideText(R.string.guide_album_switch_directory, color)));

                lpLayout.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                lpLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);

                // Example: a header height of 92 px gives a top margin of (int)(92 / 2.3) = 40 px.
                lpHand.topMargin = (int) (scaler.dimenToPx(R.dimen.album_grid_header_height) / 2.3D);

                arrowImage.setVisibility(View.GONE);
                handImage.setImageResource(R.drawable.guide_album_choose_directory);
                lpHand.width = (int) scaler.dimenToPx(R.dimen.guide_album_choose_directory_width);
                lpHand.height = (int) scaler.dimenToPx(R.dimen.guide_album_choose_directory_height);
                layoutContainer.setLayoutParams(lpLayout);
                handImage.setLayoutParams(lpHand);

                handAnimation = (AnimationDrawable) handImage.getDrawable();
                break;
            // With no step to show, the guide fades out and finishes.
            case NONE:
                advanceStep();
                break;
        }

        // Every step except the album step sizes the guide area to the screen height minus
        // DisplayConstants.heightPx. Example: 1920 - 300 gives 1620 px.
        if (step != GuideStep.ALBUM_CHOOSE_DIRECTORY) {
            DisplayHelper.setViewHeight(DisplayConstants.screenSize.y - DisplayConstants.heightPx, rootView.findViewById(R.id.ly_guide_area));
        }
    }

    /**
     * The result reports the path taken; the fade itself finishes later. It returns false only
     * from the switch-filter step, where the guide continues with the show-filter hint. Every
     * other step, null included, returns true and ends the guide.
     */
    public boolean advanceStep() {
        if (step != null && step == GuideStep.CAMERA_SWITCH_FILTER) {
            fadeOutThenAdvance(false);
            return false;
        } else {
            fadeOutThenAdvance(true);
            return true;
        }
    }

    public GuideStep getStep() {
        return step;
    }

    /**
     * Resets alpha to 0 and animates it to 1 over 700 ms. Setting a new listener replaces the
     * fade-out listener the view animator may still hold, so the end of this fade-in cannot call
     * finish or showFilterHint again.
     */
    public void fadeIn() {

        if (rootView != null) {
            rootView.setAlpha(0.f);
            rootView.animate()
                    .alpha(1)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            animationFinished = true;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    })
                    .setDuration(700)
                    .start();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.trace("");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.trace("");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager adds it to the container.
        rootView = inflater.inflate(R.layout.layout_guide, container, false);
        if (rootView == null) return null;

        if (getContext() != null) {
            scaler = BottomMenuStyle.getInstance(getContext());
            resources = getContext().getApplicationContext().getResources();
        }

        layoutContainer = rootView.findViewById(R.id.layout_guide);
        handImage = rootView.findViewById(R.id.iv_guide);
        arrowImage = rootView.findViewById(R.id.iv_guide_arrow);
        guideText = rootView.findViewById(R.id.tv_guide);

        // set font
        if (scaler != null) {
            scaler.applyTypeface(
                    FontLoader.bodyTypeface,
                    R.dimen.guide_hint_font_size,
                    guideText
            );
        }

        // The views must be bound before applyStep, which finishes the guide if any of them is
        // null. fadeIn follows, so the prepared layout appears from alpha 0.
        applyStep();

        fadeIn();

        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.trace("");
        super.onDestroy();
    }

    /**
     * Drops the animator and listener references before the view tree is handed to
     * ViewUtils.recycle and the base class tears the view down.
     */
    @Override
    public void onDestroyView() {
        Logger.trace("");
        translateAnimator = null;
        returnAnimator = null;
        showAnimatorSet = null;
        translateListener = null;
        groupListener = null;
        ViewUtils.recycle(rootView);
        handAnimation = null;
        MemoryUtils.release();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.trace("");
    }

    /**
     * paused is set before the cancels because cancel() also delivers onAnimationEnd, which would
     * otherwise restart the next leg at once.
     */
    @Override
    public void onPause() {
        Logger.trace("");
        paused = true;
        if (handAnimation != null) {
            handAnimation.stop();
        }
        if (translateAnimator != null) {
            translateAnimator.cancel();
        }
        if (returnAnimator != null) {
            returnAnimator.cancel();
        }
        if (showAnimatorSet != null) {
            showAnimatorSet.cancel();
        }
        super.onPause();
    }

    /**
     * Clears paused before restarting, so the end callbacks go back to chaining the legs.
     * translateAnimator restarts from its first value, not from where it was cancelled.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.trace("");
        paused = false;
        if (handAnimation != null) {
            handAnimation.start();
        }
        if (translateAnimator != null) {
            translateAnimator.start();
        }
        if (showAnimatorSet != null && animating) {
            showAnimatorSet.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.trace("");
    }

    /**
     * Drops a fade-in that showFilterHint queued but that has not run yet.
     */
    @Override
    public void onStop() {
        if (handler != null) {
            handler.removeMessages(MSG_SHOW_FILTER_HINT);
        }
        Logger.trace("");
        super.onStop();
    }

    /**
     * Runs when the first leg ends and starts the leg that belongs to the current step.
     */
    private Animator.AnimatorListener translateListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {

            if (paused) return;
            switch (step) {
                case CAMERA_SWITCH_FILTER:
                case EDIT_BACK_TO_PREVIEW:
                    if (returnAnimator != null) {
                        returnAnimator.start();
                    }
                    break;
                case CAMERA_SHOW_FILTER:
                    if (showAnimatorSet != null) {
                        showAnimatorSet.start();
                    }
                    break;
                default:
                    // The Handler is created on the thread delivering the callback, the one the
                    // animator was started on, and the same ended animator replays after 300 ms
                    // unless a pause came in between.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!paused) animator.start();
                        }
                    }, 300);
                    break;
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // Runs only in the show-filter step, not on pause. Removing all listeners takes the cancelled
            // animator out of the chain. For a set, each child is reversed with zero duration set
            // on the set.
            if (step == GuideStep.CAMERA_SHOW_FILTER && !paused) {
                animator.removeAllListeners();
                animator.setDuration(0);
                if (animator instanceof AnimatorSet) {
                    for (Animator a : ((AnimatorSet) animator).getChildAnimations()) {
                        if (a != null && a instanceof ObjectAnimator) {
                            ((ObjectAnimator) a).reverse();
                        }
                    }
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Runs when the second leg ends and restarts the first leg, which closes the loop.
     */
    private Animator.AnimatorListener groupListener = new Animator.AnimatorListener() {
        public void onAnimationStart(Animator animator) { }

        public void onAnimationEnd(Animator animation) {
            if (paused) return;
            switch (step) {
                case CAMERA_SWITCH_FILTER:
                case EDIT_BACK_TO_PREVIEW:
                    if (translateAnimator != null) {
                        translateAnimator.start();
                    }
                    break;
                case CAMERA_SHOW_FILTER:
                    // The set left the hand at alpha 0, so alpha must go back to 1 before the hand
                    // rises again.
                    if (handImage != null) {
                        handImage.setAlpha(1.0f);
                    }
                    if (translateAnimator != null) {
                        translateAnimator.start();
                    }
                    break;
                default:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!paused) animation.start();
                        }
                    }, 300);
                    break;
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // Mirrors translateListener's cancel handler but casts without checking. When a
            // cancelled returnAnimator is a plain ObjectAnimator, the cast throws after its
            // listeners are already removed, and the exception is only printed.
            if (step == GuideStep.CAMERA_SHOW_FILTER && !paused) {
                animator.removeAllListeners();
                animator.setDuration(0);
                try {
                    for (Animator a : ((AnimatorSet) animator).getChildAnimations()) {
                        ((ObjectAnimator) a).reverse();
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Fades the root view to 0 over 350 ms and then either finishes (advance true) or moves on to
     * the show-filter hint. fadingOut is set when the fade starts and cleared when it ends.
     */
    private void fadeOutThenAdvance(final boolean advance) {
        if (rootView != null && !fadingOut) {
            rootView.animate()
                    .alpha(0)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            fadingOut = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            fadingOut = false;
                            if (advance) {
                                finish();
                            } else {
                                showFilterHint();
                            }
                            animationFinished = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .setDuration(350)
                    .start();
        } else {
            // Reached with no root view or with a fade already running. The action happens at
            // once, so a second call is never lost.
            if (advance) {
                finish();
            } else {
                showFilterHint();
            }
        }
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Called once when the guide moves from the switch-filter step to the show-filter step, and
     * again from finish. Both calls pass the current resultOk.
     */
    public interface Listener {
        void onFinished(boolean resultOk);
    }

    public void setResultOk(boolean resultOk) {
        this.resultOk = resultOk;
    }

    /**
     * Example: with color "#77cdc9", a resource "Swipe -=left==" becomes "Swipe <font
     * color='#77cdc9'>left</font>", which Html.fromHtml then renders. It returns "" when no
     * resources can be found or reading them throws.
     */
    private String formatGuideText(@StringRes int resId, String color) {
        try {
            if (resources == null && getContext() != null) {
                resources = getContext().getResources();
            }
            if (resources != null) {
                // "-=" and "==" in the string resource mark the highlighted span
                return resources
                        .getString(resId)
                        .replace("-=", "<font color='" + color + "'>")
                        .replace("==", "</font>");
            }
        } catch (Exception e) {
            Logger.error("HJ", "Exception : "+ e.toString());
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The listener is told before the fragment removes itself.
     */
    public void finish() {
        if (listener != null) {
            listener.onFinished(resultOk);
        }
        removeFragment();
    }

    /**
     * The order of the constants matters only as a label; the flow between steps is decided in
     * applyStep and advanceStep. value sits on the enum constants, which are single shared
     * instances, so setValue on one constant is seen by every holder of that step.
     */
    public enum GuideStep {

        CAMERA_SWITCH_FILTER,
        CAMERA_SHOW_FILTER,
        EDIT_BACK_TO_PREVIEW,
        ALBUM_CHOOSE_DIRECTORY,
        CAMERA_CHANGE_CAMERA,
        NONE;

        public static int STATE_FIRST = 0;
        public static int STATE_SECOND = 1;

        private int value;

        public void setValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
