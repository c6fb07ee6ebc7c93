/*
 * Holds at most one sheet view as a bottom-aligned child at the peek height. The sheet slides by
 * translationY from its full height to 0 when shown, and back again when dismissed.
 * showWithSheetView and dismissSheet share sheetView, the one-time listener and the dismissing
 * flag. The dismissal's end callback clears them, then tells the one-time listener and every
 * registered listener. With content interception on, touches above the sheet's drawn top are taken
 * from the children, and a release there dismisses the sheet.
 */
package com.elvaren.base.ui.bottomsheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a screen's content and shows one sheet view over its bottom: the sheet slides up to the
 * peek height and slides down again when dismissed.
 */
public class BottomSheetLayout extends FrameLayout {

    private static final long SLIDE_DURATION = 250L;

    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();
    private OnSheetDismissedListener sheetDismissedListener;
    private View sheetView;
    private float peekSheetTranslation;
    private boolean interceptContentTouch = false;
    private boolean dismissing = false;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param intercept true: while a sheet shows, a touch on the content dismisses the sheet and
     *                  does not reach the content
     */
    public void setInterceptContentTouch(boolean intercept) {
        interceptContentTouch = intercept;
    }

    /**
     * The height the sheet shows at, in pixels.
     */
    public void setPeekSheetTranslation(float translation) {
        peekSheetTranslation = translation;
        if (sheetView != null) {
            sheetView.getLayoutParams().height = (int) translation;
            sheetView.requestLayout();
        }
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    public View getSheetView() {
        return sheetView;
    }

    /**
     * Shows sheet in place of any sheet showing. onDismissed, when not null, is told once, when
     * this sheet goes.
     */
    public void showWithSheetView(View sheet, OnSheetDismissedListener onDismissed) {
        OnSheetDismissedListener replaced = null;
        if (sheetView != null) {
            replaced = sheetDismissedListener;
            // Clearing the listener before cancel stops a dismissal in progress from running its
            // end callback. That callback would otherwise clear the new sheet and tell its
            // listener it was gone.
            sheetView.animate().setListener(null).cancel();
            removeView(sheetView);
        }
        sheetView = sheet;
        sheetDismissedListener = onDismissed;
        dismissing = false;
        // Height and start offset are the same value, so the sheet starts fully below the bottom
        // edge; with a peek of 400 it starts at translationY 400 and slides to 0 in 250 ms.
        final int height = (int) peekSheetTranslation;
        addView(sheet, new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
        sheet.setTranslationY(height);
        sheet.animate().translationY(0f).setDuration(SLIDE_DURATION).setListener(null).start();
        // Only the replaced sheet's listener is told, and only after the new sheet is in place;
        // the registered listeners hear only of dismissals.
        if (replaced != null) {
            replaced.onDismissed(this);
        }
    }

    public void dismissSheet() {
        // A second call while the slide-down runs is ignored, so listeners are told once per
        // sheet.
        if (sheetView == null || dismissing) {
            return;
        }
        dismissing = true;
        final View sheet = sheetView;
        sheet.animate().translationY(sheet.getLayoutParams().height).setDuration(SLIDE_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        sheet.animate().setListener(null);
                        removeView(sheet);
                        sheetView = null;
                        dismissing = false;
                        OnSheetDismissedListener once = sheetDismissedListener;
                        sheetDismissedListener = null;
                        if (once != null) {
                            once.onDismissed(BottomSheetLayout.this);
                        }
                        // Iterates over a copy, so a listener can register another without
                        // breaking the loop.
                        for (OnSheetDismissedListener listener : new ArrayList<>(dismissedListeners)) {
                            listener.onDismissed(BottomSheetLayout.this);
                        }
                    }
                }).start();
    }

    private boolean isOnContent(MotionEvent event) {
        // The drawn top is the layout top plus the translation. With a 1000-pixel layout, a
        // 400-pixel sheet and a translation of 100 mid-slide, touches above y 700 count as
        // content.
        return sheetView != null && interceptContentTouch
                && event.getY() < sheetView.getTop() + sheetView.getTranslationY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true keeps the gesture from the children, so onTouchEvent sees it instead.
        return isOnContent(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isOnContent(event)) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                dismissSheet();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
