/*
 * Abstract full-screen consent panel built on PermissionFragment. onCreateView inflates the layout
 * and binds views and listeners. It then appends two fixed title and text pairs from string
 * resources to the content column and finally calls the subclass's setupViews. The fade-in starts
 * on the first global layout. The agree button forwards to a listener given through
 * setAgreeListener, the learn-more link opens the privacy policy URL with ACTION_VIEW, and
 * removeFragment fades the view out before removing the fragment.
 */
package app.consent;

import com.elvaren.android.pictail.sub1.R;

import app.display.DisplayHelper;
import app.ui.fragment.PermissionFragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class EuroConsentFragment extends PermissionFragment {

    protected View rootView;
    protected View mainBackground;
    protected ImageView cautionIcon;
    protected LinearLayout contentLayout;
    protected TextView titleView;
    protected TextView agreeButton;
    protected TextView learnMoreButton;
    protected DisplayHelper displayHelper;
    /**
     * Applied to the background view in bindViews; this class never changes it after
     * initialisation.
     */
    private int backgroundColor = Integer.MAX_VALUE;
    /**
     * A clickable background consumes taps, so views beneath the panel do not receive them.
     */
    private boolean clickable = true;
    private String privacyPolicyUrl = "https://policy.example/privacy-policy";

    private View.OnClickListener agreeListener;
    private View backgroundView;
    /**
     * Called once, from the first global layout; fades the root view from transparent to opaque
     * over 300 ms.
     */
    private void animateIn() {
        rootView.setAlpha(0);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(rootView, View.ALPHA, 0, 1);
        alpha.setDuration(300);
        alpha.start();
    }

    /**
     * An override must supply a layout holding every id that bindViews looks up, since bindViews
     * calls methods on each found view without null checks.
     */
    protected int getLayoutId() {
        return R.layout.euro_consent_fragment;
    }

    /**
     * Runs last in onCreateView, after bindViews and the four fixed texts, so every view field is
     * already set.
     */
    protected abstract void setupViews();

    /**
     * Also assigns displayHelper, which addTitleText and addHintText use for their margins, so
     * neither may run before this.
     */
    protected void bindViews() {
        backgroundView = rootView.findViewById(R.id.bg);
        backgroundView.setBackgroundColor(backgroundColor);
        backgroundView.setClickable(clickable);

        mainBackground = rootView.findViewById(R.id.view_main_background);
        cautionIcon = rootView.findViewById(R.id.iv_caution);
        contentLayout = rootView.findViewById(R.id.layout_content);
        titleView = rootView.findViewById(R.id.tv_title);
        agreeButton = rootView.findViewById(R.id.btn_agree);
        learnMoreButton = rootView.findViewById(R.id.tv_learn_more);
        displayHelper = DisplayHelper.getInstance(getActivity());

        titleView.setText(getTitle());
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until setAgreeListener supplies a listener, a tap on agree does nothing.
                if (agreeListener != null) {
                    agreeListener.onClick(view);
                }
            }
        });
        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A detached fragment has no activity to start the link from, so the tap is
                // ignored.
                if (getActivity() != null) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl)));
                }
            }
        });
    }

    protected abstract String getTitle();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        // Waiting for the first layout makes the fade start on a measured view; removing the
        // listener keeps it from restarting on later layouts.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older versions only have the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                animateIn();
            }
        });
        bindViews();
        // Appended in this order after any views the layout already holds in the content column:
        // the section 1 title and text, then section 2.
        addTitleText(getString(R.string.eu_1_title));
        addHintText(getString(R.string.eu_1_content));
        addTitleText(getString(R.string.eu_2_title));
        addHintText(getString(R.string.eu_2_content));
        setupViews();
        return rootView;
    }

    protected void addHintText(String text) {
        // The top margin is 6dp converted through displayHelper, so it grows with the screen's
        // scale ratio. The style is applied again as text appearance, by the API 23 method or the
        // older one taking a context. If the layout has no content column, the view is built but
        // never shown.
        TextView hint = new TextView(getActivity(), null, R.style.Alert_Hint);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = displayHelper.dpToPx(6);
        hint.setLayoutParams(params);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hint.setTextAppearance(R.style.Alert_Hint);
        } else {
            //noinspection deprecation
            hint.setTextAppearance(getActivity(), R.style.Alert_Hint);
        }
        hint.setText(text);
        if (contentLayout != null) {
            contentLayout.addView(hint);
        }
    }

    /**
     * Same steps as addHintText, using the title style.
     */
    protected void addTitleText(String text) {
        TextView title = new TextView(getActivity(), null, R.style.Alert_Title);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = displayHelper.dpToPx(6);
        title.setLayoutParams(params);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            title.setTextAppearance(R.style.Alert_Title);
        } else {
            //noinspection deprecation
            title.setTextAppearance(getActivity(), R.style.Alert_Title);
        }
        title.setText(text);
        if (contentLayout != null) {
            contentLayout.addView(title);
        }
    }

    @Override
    public void removeFragment() {
        // Removal waits for the fade-out to finish. commitAllowingStateLoss lets the removal go
        // through after state is saved, and the catch absorbs a null activity or a failed
        // transaction.
        animateOut(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                try {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(EuroConsentFragment.this).commitAllowingStateLoss();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * The click handler reads this field at tap time, so it may be set before or after the view is
     * created.
     */
    public void setAgreeListener(View.OnClickListener listener) {
        this.agreeListener = listener;
    }

    /**
     * Fades the root view out over 300 ms and passes the animation events to the given listener.
     */
    private void animateOut(AnimatorListenerAdapter animatorListenerAdapter) {
        rootView.setAlpha(0);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(rootView, View.ALPHA, 1, 0);
        alpha.setDuration(300);
        alpha.addListener(animatorListenerAdapter);
        alpha.start();
    }

}
