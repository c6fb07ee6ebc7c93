/*
 * Shows a modal dialog whose panel slides up once the window gains focus and slides down before
 * the dialog is really dismissed. onCreate resolves a layout (subclass override first, then the
 * dialog type), inflates it, hides the root and the panel, and then runs onLayoutInflated,
 * bindViews and setupContent in that order. bindViews fills the title, message and two buttons and
 * routes plain and ripple clicks to onButtonClicked, which passes them to the DialogButtonListener
 * only while no animation runs. The isAnimating and isDismissing flags are shared by the show and
 * dismiss animations to block clicks and repeated dismissals.
 */
package com.elvaren.base.ui;

import com.elvaren.android.pictail.sub1.R;

import app.display.DisplayHelper;
import app.ui.base.util.FontManager;
import app.ui.base.util.DebugLog.Logger;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.LayoutRes;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Registers itself as the click and ripple listener of both buttons, so the button views need no
 * listeners of their own.
 */
public class CustomDialog extends Dialog implements View.OnClickListener, RippleClickListener {

    /**
     * USER_INPUT uses the built-in title, message and two-button layout with its own fonts and
     * margins; CUSTOM needs a layout from setLayoutResource or getLayoutResource and hands the
     * root view to onCustomContentBound.
     */
    public static enum DialogType {USER_INPUT, CUSTOM}

    protected DialogType type = DialogType.USER_INPUT;

    /**
     * rootLayout is the view with id ly_dialog_root and dialogLayout is the panel ly_dialog that
     * slides; either stays null if the layout lacks that id, and dismiss then closes at once
     * without animating.
     */
    protected ViewGroup rootLayout = null;
    protected ViewGroup dialogLayout = null;

    /**
     * Button labels; when null, bindViews uses the dialog_button_posi and dialog_button_nega
     * strings instead.
     */
    protected String positiveText = null;
    protected String negativeText = null;

    protected View positiveButton;
    protected View negativeButton;

    protected ImageView cautionIcon;

    protected TextView titleView;
    protected TextView messageView;

    protected DisplayHelper screenHelper;

    protected DialogButtonListener buttonListener;

    /**
     * isDismissing is set when the slide-down starts and cleared when it ends, so a second
     * dismiss() in between returns early. isAnimating is set by both animations but cleared only
     * at the end of the slide-up.
     */
    protected boolean isDismissing = false;
    protected boolean isAnimating = false;

    private int slideUpAnim = R.anim.content_noti_dialog_slide_up;
    private int slideDownAnim = R.anim.slide_down;

    // 안에 들어갈 내용 입력 ( 다이얼로그 형태에 따라 유동적으로 변경 )
    private int layoutRes = -1;

    /**
     * bindViews prefers the plain strings over the Spanned versions; a message with neither form
     * hides the message view.
     */
    protected String title;
    protected String message;
    protected Spanned titleSpanned;
    protected Spanned messageSpanned;

    /**
     * Only the animated dismiss path calls this; with no panel, dismiss closes the dialog without
     * calling it.
     */
    protected DismissCallback dismissCallback;

    /**
     * onDismissStarted runs when the slide-down begins, onDismissed after the window has been
     * dismissed.
     */
    public interface DismissCallback {
        void onDismissed();
        void onDismissStarted();
    }

    /**
     * Both methods receive the dialog, and a click does not close it, so the listener must call
     * dismiss() itself if it wants that.
     */
    public interface DialogButtonListener {
        void onNegativeClick(CustomDialog dialog);

        void onPositiveClick(CustomDialog dialog);
    }

    /**
     * display title and message contents with user input
     */
    public CustomDialog(Context context) {
        super(context, R.style.CustomAlertDialog);
    }

    public CustomDialog(Context context, String title, DialogButtonListener buttonListener) {
        super(context, R.style.CustomAlertDialog);
        this.title = title;
        this.buttonListener = buttonListener;
    }

    /**
     * The two- and three-argument constructors only store values; nothing is bound until onCreate
     * runs on show().
     */
    public CustomDialog(Context context, String title, String message, DialogButtonListener buttonListener) {
        super(context, R.style.CustomAlertDialog);
        this.title = title;
        this.message = message;
        this.buttonListener = buttonListener;
    }

    /**
     * A subclass override other than -1 wins. Otherwise CUSTOM uses the resource from
     * setLayoutResource and USER_INPUT uses custom_dialog_user_input. For CUSTOM with no resource
     * this returns -1, and onCreate catches and logs whatever setContentView then throws.
     */
    @LayoutRes private int resolveLayout() {
        @LayoutRes int layoutRes = getLayoutResource();
        if(getLayoutResource() != -1) {
            return layoutRes;
        }
        switch(type) {
            case CUSTOM:
                if(this.layoutRes == -1) {
                    Logger.log("MK", "Need Layout resource");
                    // A dismiss now would come before show() and do nothing, so it waits until the
                    // dialog is on screen.
                    getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    });
                } else {
                        layoutRes = this.layoutRes;
                }
                break;
            default:
                layoutRes = R.layout.custom_dialog_user_input;
                break;
        }
        return layoutRes;
    }

    // subclasses override this; -1 leaves the layout to the dialog type
    @LayoutRes protected int getLayoutResource() {
        return -1;
    }

    /**
     * Builder-style setters return this for chaining; onCreate reads type and the layout resource,
     * so set them before show().
     */
    public CustomDialog setType(DialogType type) {
        this.type = type;
        return this;
    }

    /**
     * Used only when the type is CUSTOM and getLayoutResource returns -1; onCreate later replaces
     * this field with the resolved layout id.
     */
    public CustomDialog setLayoutResource(@LayoutRes int layout) {
        layoutRes = layout;
        return this;
    }

    public CustomDialog setTitle(String title) {
        return this;
    }

    /**
     * onButtonClicked reads the field on every click, so the listener can be replaced while the
     * dialog is showing.
     */
    public void setButtonListener(DialogButtonListener listener) {
        buttonListener = listener;
    }

    // 레이아웃 설정 후, 뷰 바인딩 전에 불려짐
    protected void onLayoutInflated() {}

    // 다이얼로그 타입이 Custom일 때 들어올 Root ViewGroup 제공
    protected void onCustomContentBound(View root) {}

    /**
     * Sets the dummy_softkey spacer to the navigation bar height. Inside a ConstraintLayout root
     * only a positive height is applied; any other root, or no root at all, also gets 0. For
     * example, a bar height of 0 leaves the spacer at its layout height in a ConstraintLayout but
     * collapses it elsewhere.
     */
    protected void bindViews() {
        if(getContext() != null) {
            if(rootLayout != null) {
                int navBarHeight = DisplayHelper.getInstance(getContext()).getNavBarHeight();
                if(rootLayout instanceof ConstraintLayout) {
                    if(navBarHeight > 0) {
                        DisplayHelper.setViewHeight(navBarHeight, findViewById(R.id.dummy_softkey));
                    }
                } else {
                    DisplayHelper.setViewHeight(navBarHeight, findViewById(R.id.dummy_softkey));
                }
            } else {
                DisplayHelper.setViewHeight(DisplayHelper.getInstance(getContext()).getNavBarHeight(), findViewById(R.id.dummy_softkey));
            }

        }

        // Unlike the message, a title with neither string form keeps whatever text the layout
        // gives it.
        titleView = (TextView)findViewById(R.id.tv_title);
        if(titleView != null) {
            if(title != null) {
                titleView.setText(title);
            } else if(titleSpanned != null) {
                titleView.setText(titleSpanned);
            }
        }
        messageView = (TextView) findViewById(R.id.tv_msg);
        if(messageView != null) {
            if(message != null) {
                messageView.setText(message);
            } else if (messageSpanned != null) {
                messageView.setText(messageSpanned);
            } else {
                messageView.setVisibility(View.GONE);
            }
        }
        cautionIcon = (ImageView)findViewById(R.id.iv_caution);
        // Any view with this id gets the click listener; only a TextView also gets a label, either
        // positiveText or the default string.
        positiveButton = findViewById(R.id.btn_posi);
        if(positiveButton != null) {
            if(positiveButton instanceof TextView) {
                if(positiveText != null) {
                    ((TextView)positiveButton).setText(positiveText);
                } else {
                    ((TextView)positiveButton).setText(getContext().getString(R.string.dialog_button_posi));
                }
                positiveButton.setOnClickListener(this);
            } else {
                positiveButton.setOnClickListener(this);
            }
        }
        // Follows the same rules as the positive button, using negativeText and the default
        // negative string.
        negativeButton = findViewById(R.id.btn_nega);
        if(negativeButton != null) {
            if(negativeButton instanceof TextView) {
                if(negativeText != null) {
                    ((TextView)negativeButton).setText(negativeText);
                } else {
                    ((TextView)negativeButton).setText(getContext().getString(R.string.dialog_button_nega));
                }
                negativeButton.setOnClickListener(this);
            } else {
                negativeButton.setOnClickListener(this);
            }
        }
    }

    /**
     * Runs after bindViews, so applyUserInputLayout and onCustomContentBound can use the bound
     * views.
     */
    protected void setupContent() {
        switch(type) {
            case CUSTOM:
                onCustomContentBound(rootLayout);
                break;
            case USER_INPUT:
                applyUserInputLayout();
                break;
            default:
                break;
        }
    }

    /**
     * With a panel, closing is deferred: the slide-down plays, and its end hides the panel and
     * root, dismisses the window and then calls the callback. The early-return guard depends on
     * isDismissing, which is set only once the animation starts.
     */
    @Override
    public void dismiss() {
        if(isDismissing) {
            //already dismissing
            return;
        }
        if(dialogLayout != null) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), slideDownAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if(dialogLayout != null) {
                        dialogLayout.setVisibility(View.INVISIBLE);
                    }
                    // Cleared before the window closes, so a later show and dismiss can animate
                    // again.
                    isDismissing = false;
                    if(rootLayout != null) {
                        rootLayout.setVisibility(View.INVISIBLE);
                    }
                    // A plain dismiss() would reach this override and start another slide-down;
                    // the qualified call goes straight to Dialog's dismissal.
                    CustomDialog.super.dismiss();
                    if(dismissCallback != null) {
                        dismissCallback.onDismissed();
                    }
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    isDismissing = true;
                    isAnimating = true;
                    if(dismissCallback != null) {
                        dismissCallback.onDismissStarted();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            dialogLayout.startAnimation(anim);
        } else {
            // Without the panel there is nothing to slide down.
            super.dismiss();
        }
    }

    /**
     * Matches by identity against the bound button views, so other views, a null view or a missing
     * listener do nothing, and clicks during an animation are dropped.
     */
    private void onButtonClicked(View view) {
        if(view != null && buttonListener != null && !isAnimating) {
            if(view == positiveButton) {
                buttonListener.onPositiveClick(this);
            } else if(view == negativeButton) {
                buttonListener.onNegativeClick(this);
            }
        }
    }

    /**
     * Converts through screenHelper and truncates to int; screenHelper is set only in onCreate, so
     * call this only after that.
     */
    protected int getDimensionPixel(@DimenRes int id) {
        return (int) screenHelper.dimenToPx(id);
    }

    @Override
    public void onClick(View v) {
        onButtonClicked(v);
    }

    @Override
    public void onClickRipple(View view) {
        onButtonClicked(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Stores the resolved id back into layoutRes so the catch block can log which layout
            // failed.
            layoutRes = resolveLayout();
            setContentView(layoutRes);

            screenHelper = DisplayHelper.getInstance(getContext());

            // The root and panel start INVISIBLE so nothing shows before onWindowFocusChanged
            // plays the slide-up.
            rootLayout = (ViewGroup) findViewById(R.id.ly_dialog_root);
            if(rootLayout != null) {
                rootLayout.setVisibility(View.INVISIBLE);
            }
            dialogLayout = (ViewGroup) findViewById(R.id.ly_dialog);
            if(dialogLayout != null) {
                dialogLayout.setVisibility(View.INVISIBLE);
            }

            onLayoutInflated();
            bindViews();
            setupContent();
        } catch(Exception e) {
            Logger.log("Sam", "Exception layout : " + layoutRes + " cause by " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Runs every time the window regains focus, not only on first show, so the slide-up replays
     * each time.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus) {
            if(rootLayout != null) {
                rootLayout.setVisibility(View.VISIBLE);
            }
            if(dialogLayout != null) {
                Animation anim = AnimationUtils.loadAnimation(getContext(), slideUpAnim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The panel becomes visible only when the animation starts, so its first
                        // visible frame is the animation's start position.
                        if(dialogLayout != null) {
                            dialogLayout.setVisibility(View.VISIBLE);
                        }
                        isAnimating = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                dialogLayout.startAnimation(anim);
            }
        }
    }

    /**
     * Applies fonts and size dimensions to the title, message and any TextView buttons. When
     * screenHelper reports an adjusted scale, it also replaces margins on the panel, the content
     * wrapper, the caution icon and the title from dimension resources. Only the title is
     * null-checked there; the panel, wrapper and icon are expected to exist.
     */
    private void applyUserInputLayout() {
        screenHelper.applyTypeface(FontManager.getInstance(getContext()), R.dimen.custom_dialog_user_input_title_text_size, new TextView[]{titleView});
        screenHelper.applyTypeface(FontManager.getInstance(getContext()), R.dimen.custom_dialog_user_input_message_text_size, new TextView[]{messageView});
        if(negativeButton != null && negativeButton instanceof TextView) {
            screenHelper.applyTypeface(FontManager.getInstance(getContext()), R.dimen.custom_dialog_user_input_btn_text_size, new TextView[]{(TextView)negativeButton});
        }
        if(positiveButton != null && positiveButton instanceof TextView) {
            screenHelper.applyTypeface(FontManager.getInstance(getContext()), R.dimen.custom_dialog_user_input_btn_text_size, new TextView[]{(TextView)positiveButton});
        }
        if(screenHelper.isScaleAdjusted()) {
            // resize margin
            ViewGroup.MarginLayoutParams param;
            param = (ViewGroup.MarginLayoutParams) dialogLayout.getLayoutParams();
            param.bottomMargin = getDimensionPixel(R.dimen.custom_dialog_user_input_margin_bottom);
            // The chained assignment gives the left and right margins the same value.
            param.leftMargin = param.rightMargin = getDimensionPixel(R.dimen.custom_dialog_user_input_margin_lr);
            dialogLayout.setLayoutParams(param);
            LinearLayout dialogContent = (LinearLayout) dialogLayout.findViewById(R.id.ly_dialog_content_wrapper);
            param = (ViewGroup.MarginLayoutParams) dialogContent.getLayoutParams();
            param.topMargin = getDimensionPixel(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
            param.leftMargin = param.rightMargin = getDimensionPixel(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
            dialogContent.setLayoutParams(param);
            param = (ViewGroup.MarginLayoutParams) cautionIcon.getLayoutParams();
            param.bottomMargin = getDimensionPixel(R.dimen.custom_dialog_user_input_icon_margin_bottom);
            cautionIcon.setLayoutParams(param);
            if(titleView != null) {
                param = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                param.bottomMargin = getDimensionPixel(R.dimen.custom_dialog_user_input_title_margin_bottom);
                titleView.setLayoutParams(param);
            }
        }
    }
}
