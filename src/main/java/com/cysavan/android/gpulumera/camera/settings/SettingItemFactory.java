/*
 * Wraps one SettingItem as a list row and picks its layout, view holder and binding from the
 * item's type. Types 1 and 2 are toggle rows with a check box or a switch, type 3 is a row with an
 * optional withdraw button, and type 4 is an image banner. Any other type falls back to the toggle
 * layout with neither control shown. The adapter builds a holder through getLayoutRes and
 * createViewHolder, then calls bindViewHolder, which copies the item into the holder; each
 * holder's click listener later acts on that copy. bindViewHolder also stores the row's context in
 * a field that the banner branch reads.
 */
package com.cysavan.android.gpulumera.camera.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cysavan.android.gpulumera.ui.SwitchButton;
import com.elvaren.android.filter.ui.RoundCornerImageView;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.adapter.ItemAdapter;
import com.elvaren.base.ui.adapter.items.MediaItem;
import com.elvaren.base.ui.adapter.items.SectionableItem;
import com.elvaren.base.ui.adapter.items.ViewHolderItem;
import com.elvaren.base.ui.adapter.viewholders.ItemViewHolder;
import com.cysavan.android.gpulumera.camera.settings.SettingFragment.SettingItem;
import app.filter.ui.AppState;
import app.filter.ui.BottomMenuStyle;
import app.filter.ui.FontLoader;
import app.consent.EeaConsentManager;
import app.ui.base.util.DebugLog;
import app.display.DisplayHelper;

import java.util.List;

/**
 * A SettingItem factory class. It means one setting item.
 */

public class SettingItemFactory extends MediaItem<ItemViewHolder> implements SectionableItem<ItemViewHolder, ViewHolderItem>  {

    /**
     * Section header registered through setHeader and returned by getHeader; this class only
     * stores it.
     */
    private ViewHolderItem delegate;
    /**
     * Set on each bindViewHolder whose holder has a content view. The banner branch reads it for
     * resources and Glide, so it reflects the row bound most recently.
     */
    private Context context;

    /**
     * The setting this row shows. It may be null, in which case getLayoutRes and createViewHolder
     * fall back to the toggle layout and holder.
     */
    private SettingItem item;

    public SettingItemFactory(SettingItem item) {
        this.item = item;
    }

    /**
     * layout for the type of this item
     *
     * @return layout resource id
     */
    @Override
    public int getLayoutRes() {
        // Starts at the toggle layout so that a null item or a type outside 1 to 4 keeps it. For
        // example, type 3 ends as the button layout and type 7 as the toggle layout.
        int layoutId = R.layout.line_setting_item;
        if (item != null) {
            switch (item.getType()) {
                case 1:
                case 2:
                    layoutId = R.layout.line_setting_item;
                    break;
                case 3:
                    layoutId = R.layout.line_setting_item_button;
                    break;
                case 4:
                    layoutId = R.layout.line_setting_banner;
                    break;
            }
        }
        return layoutId;
    }

    /**
     * compare which item is same
     *
     * @param o Object
     * @return result as boolean
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SettingItemFactory))
            return false;

        SettingItemFactory e = (SettingItemFactory) o;

        // Rows are equal only when they wrap the very same SettingItem instance; two items with
        // identical content but separate objects are not equal.
        return e.item == item;
    }

    /**
     * Setting delegate
     *
     * @return delegate
     */
    @Override
    public ViewHolderItem getHeader() {
        // Returns whatever setHeader stored, or null before setHeader is called.
        return delegate;
    }

    public SettingItem getSettingItem() {
        return item;
    }

    /**
     * create a ViewHolder
     *
     * @param adapter       adapter
     * @param layoutInflate inflater
     * @param viewGroup     viewGroup
     * @return the row's holder
     */
    @Override
    public ItemViewHolder createViewHolder(ItemAdapter adapter, LayoutInflater layoutInflate, ViewGroup viewGroup) {
        // The holder must match the layout from getLayoutRes(), so this uses the same type mapping. Unknown
        // types get a ToggleViewHolder on the toggle layout.
        if (item != null) {
            switch (item.getType()) {
                case 1:
                case 2:
                    return new ToggleViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(getLayoutRes(), viewGroup, false), adapter);
                case 3:
                    return new PrivacyViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(getLayoutRes(), viewGroup, false), adapter);
                case 4:
                    return new BannerViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(getLayoutRes(), viewGroup, false), adapter);
                default:
                    break;
            }
        }

        return new ToggleViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(getLayoutRes(), viewGroup, false), adapter);
    }

    /**
     * Bind this item to a ViewHolder
     *
     * @param adapter    adapter
     * @param viewHolder holder
     * @param position  position
     * @param lstObject list
     */
    @Override
    public void bindViewHolder(ItemAdapter adapter, ItemViewHolder viewHolder, int position, List lstObject) {

        if (viewHolder != null && viewHolder.getContentView() != null) {
            context = viewHolder.getContentView().getContext();
        }

        // The holder's class, chosen in createViewHolder from the type, selects the binding
        // branch. Each branch first stores the item in the holder, so that after recycling the
        // click listener acts on the row currently shown.
        if (viewHolder instanceof ToggleViewHolder) {
            ToggleViewHolder toggleViewHolder = (ToggleViewHolder) viewHolder;

            // set item
            toggleViewHolder.item = item;

            toggleViewHolder.titleView.setText(item.getTitle());

            // A null display value hides the hint with GONE so the title gets the space. A
            // recycled row that showed a hint hides it again here.
            if (item.getDisplayValue() != null) {
                toggleViewHolder.hintView.setText(item.getDisplayValue());
                toggleViewHolder.hintView.setVisibility(View.VISIBLE);
            } else {
                toggleViewHolder.hintView.setVisibility(View.GONE);
            }
            if (item.getIcon() != null) {
                toggleViewHolder.iconView.setImageDrawable(item.getIcon());
                toggleViewHolder.iconView.setVisibility(View.VISIBLE);
            } else {
                // Clears the old drawable as well as hiding the view, so a recycled view keeps no
                // icon from an earlier item.
                toggleViewHolder.iconView.setImageDrawable(null);
                toggleViewHolder.iconView.setVisibility(View.GONE);
            }

            // Disabled rows are dimmed to 20% opacity and the row layout is disabled, so taps on
            // it no longer reach clickListener. Both states are reset in the else branch because
            // views are reused.
            if (item.isDisabled()) {
                toggleViewHolder.buttonLayout.setAlpha(0.2f);
                toggleViewHolder.buttonLayout.setEnabled(false);
                toggleViewHolder.titleView.setEnabled(false);
            } else {
                toggleViewHolder.buttonLayout.setAlpha(1.0f);
                toggleViewHolder.buttonLayout.setEnabled(true);
                toggleViewHolder.titleView.setEnabled(true);
            }

            switch (item.getType()) {

                case 1: {
                    // Type 1 shows the check box with its setting drawable and mirrors isActive().
                    toggleViewHolder.checkBox.setButtonDrawable(R.drawable.draw_cb_setting);
                    toggleViewHolder.checkBox.setVisibility(View.VISIBLE);
                    toggleViewHolder.switchButton.setVisibility(View.GONE);

                    toggleViewHolder.checkBox.setChecked(item.isActive());
                    break;
                }
                case 2: {
                    toggleViewHolder.checkBox.setVisibility(View.GONE);
                    toggleViewHolder.switchButton.setVisibility(View.VISIBLE);
                    // The switch's checked state is the inverse of getBooleanValue(): a value of
                    // true shows the switch unchecked. clickListener keeps the same mapping when
                    // it writes the value back.
                    toggleViewHolder.switchButton.setCheckedNotAnimation(!item.getBooleanValue());

                    toggleViewHolder.switchButton.setDrawableResources(
                            R.drawable.setting_switch_frame,
                            R.drawable.setting_switch_state_normal,
                            R.drawable.setting_switch_state_mask,
                            R.drawable.setting_selector_switch_slider
                    );
                    break;
                }
                // A toggle holder whose type is neither 1 nor 2 shows no control, so the row only
                // dispatches its action on tap.
                default: {
                    toggleViewHolder.checkBox.setVisibility(View.GONE);
                    toggleViewHolder.switchButton.setVisibility(View.GONE);
                }
            }
        } else if (viewHolder instanceof PrivacyViewHolder) {

            // Type 3 rows bind title, hint, icon and disabled state the same way as toggle rows,
            // then decide whether to show the withdraw button.
            PrivacyViewHolder holder = (PrivacyViewHolder) viewHolder;

            holder.item = item;

            holder.titleView.setText(item.getTitle());

            if (item.getDisplayValue() != null) {
                holder.hintView.setText(item.getDisplayValue());
                holder.hintView.setVisibility(View.VISIBLE);
            } else {
                holder.hintView.setVisibility(View.GONE);
            }
            if (item.getIcon() != null) {
                holder.iconView.setImageDrawable(item.getIcon());
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setImageDrawable(null);
                holder.iconView.setVisibility(View.GONE);
            }

            if (item.isDisabled()) {
                holder.buttonLayout.setAlpha(0.2f);
                holder.buttonLayout.setEnabled(false);
                holder.titleView.setEnabled(false);
            } else {
                holder.buttonLayout.setAlpha(1.0f);
                holder.buttonLayout.setEnabled(true);
                holder.titleView.setEnabled(true);
            }

            EeaConsentManager eeaConsentManager = null;
            if (eeaConsentManager.isInEea() && item.getKey().equalsIgnoreCase("privacy")) {
                // The withdraw button is shown only for the item whose key is "privacy", compared
                // ignoring case, and only when the EEA check passes.
                holder.withdrawButton.setVisibility(View.VISIBLE);
                holder.withdrawButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap flips the shared AppState.isDirty flag, repaints this button
                        // from the flag, then asks the item to withdraw. A second tap flips the
                        // flag back.
                        AppState.isDirty = !AppState.isDirty;
                        holder.updateWithdrawButton();
                        item.withdrawPolicy();
                    }
                });

            } else {
                // The listener is cleared because a recycled holder may still carry the one set
                // for the privacy row.
                holder.withdrawButton.setVisibility(View.GONE);
                holder.withdrawButton.setOnClickListener(null);
            }
        } else if (viewHolder instanceof BannerViewHolder) {
            // The banner image is sized to the screen width minus the padding and margins on both
            // sides, and its height is scaled by the same ratio so the drawable keeps its aspect.
            BannerViewHolder holder = (BannerViewHolder) viewHolder;

            holder.item = item;

            holder.appNameView.setText(item.getTitle().toUpperCase());

            Resources resources = context.getResources();
            // Drawables are looked up by name from the item's key; for example, key "camera" gives
            // setting_banner_camera. A drawable with that name has to exist because its size is
            // read below.
            int resId = resources.getIdentifier("setting_banner_" + item.getKey(), "drawable", context.getPackageName());
            // Both dimensions are doubled because each applies on the left and on the right.
            float lpadding = resources.getDimension(R.dimen.main_page_navigation_padding_lr) * 2f;
            float hMargin = resources.getDimension(R.dimen.setting_header_margin) * 2f;

            DisplayHelper helper = BottomMenuStyle.getInstance(context);
            // For example, a 1080 px wide screen with 24 px padding and a 16 px margin gives 1080
            // - 48 - 32 = 1000 px.
            float viewWidth = helper.getRealScreenSize().x - lpadding - hMargin;

            Drawable drawable = ContextCompat.getDrawable(context, resId);
            // The view width divided by the drawable width. For
            // example, a 500 px drawable and a 1000 px view give a ratio of 2.
            float ratio = viewWidth / drawable.getIntrinsicWidth();

            float cornerWidth = context.getResources().getDimension(R.dimen.banner_round_corner);

            // Scales the height by the width ratio; with a ratio of 2, a 300 px tall drawable
            // gives 600 px. The cast truncates any fraction.
            int viewHeight = (int)(drawable.getIntrinsicHeight() * ratio);

            // Glide loads the resource resized to the computed box, and setViewHeight gives the
            // image view the same height, so the view's height matches the loaded image.
            Glide
                    .with(context)
                    .load(resId)
                    .apply(new RequestOptions().override((int)viewWidth, viewHeight))
                    .into(holder.bannerImage);
            DisplayHelper.setViewHeight(viewHeight, holder.bannerImage);

            // The app icon comes from the drawable named app_icon_ plus the key and is loaded at
            // 70% of its intrinsic size; for example, a 100 by 80 px icon loads as 70 by 56.
            int appIconId = resources.getIdentifier("app_icon_" + item.getKey(), "drawable", context.getPackageName());
            drawable = ContextCompat.getDrawable(context, appIconId);

            int width = (int)(drawable.getIntrinsicWidth() * 0.7f);
            int height = (int)(drawable.getIntrinsicHeight() * 0.7f);

            Glide
                    .with(context)
                    .load(appIconId)
                    .apply(new RequestOptions().override(width, height))
                    .into(holder.appIcon);

        }
    }

    /**
     * Register delegate.
     *
     * @param f delegate value
     */
    @Override
    public void setHeader(ViewHolderItem f) {
        // Only stores the header; nothing else in this class reads it apart from getHeader.
        delegate = f;
    }

    /**
     * Viewholer for listing setting item.
     */
    public class ToggleViewHolder extends ItemViewHolder {

        /**
         * Root row layout whose height is replaced when the style reports a scale adjustment.
         */
        RelativeLayout rootLayout;

        private RelativeLayout buttonLayout;
        private TextView titleView, hintView;
        private RelativeLayout functionalLayout;
        private ImageView iconView;
        private SwitchButton switchButton;
        private CheckBox checkBox;
        /**
         * Copied in bindViewHolder and null until the first bind, which is why clickListener
         * checks it before each use.
         */
        private SettingItem item = null;

        public ToggleViewHolder(View view, ItemAdapter _bVar) {
            super(view, _bVar);

            rootLayout = view.findViewById(R.id.ly_root);

            buttonLayout = view.findViewById(R.id.btn_item);
            titleView = view.findViewById(R.id.tv_setting_item_title);
            titleView.setTypeface(FontLoader.bodyTypeface);
            hintView = view.findViewById(R.id.tv_setting_item_hint);
            hintView.setTypeface(FontLoader.bodyTypeface);
            functionalLayout = view.findViewById(R.id.ly_btn_setting_functional);
            iconView = view.findViewById(R.id.iv_setting_hint);
            switchButton = view.findViewById(R.id.btn_setting_switch);
            // Both controls are disabled so they never toggle on their own; the row's
            // clickListener is the only place their checked state changes.
            switchButton.setEnabled(false);
            checkBox = view.findViewById(R.id.btn_setting_check);
            checkBox.setEnabled(false);

            // clickListener is a field initializer, and Java runs field initializers before the
            // constructor body, so it is already non-null here.
            buttonLayout.setOnClickListener(clickListener);

            final DisplayHelper bottomMenuStyle = BottomMenuStyle.getInstance(view.getContext());

            bottomMenuStyle.applyTypeface(
                    FontLoader.bodyTypeface,
                    R.dimen.main_page_setting_element_header_font_size,
                    new TextView[]{titleView}
            );

            bottomMenuStyle.applyTypeface(
                    FontLoader.bodyTypeface,
                    R.dimen.main_page_setting_element_hint_font_size,
                    new TextView[]{hintView}
            );

            // Only under a scale adjustment are the row height and the paddings replaced by fixed
            // dimension values; otherwise the layout's own values stay.
            if (bottomMenuStyle.isScaleAdjusted()) {

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootLayout.getLayoutParams();
                params.height = (int) bottomMenuStyle.dimenToPx(R.dimen.setting_item_height);
                rootLayout.setLayoutParams(params);

                // icon
                iconView.setPadding(
                        iconView.getPaddingLeft(),
                        (int) bottomMenuStyle.dimenToPx(R.dimen.main_page_setting_element_top_hint_image_padding_top),
                        iconView.getPaddingRight(),
                        iconView.getPaddingBottom()
                );

                // button layout
                buttonLayout.setPadding(
                        (int) bottomMenuStyle.dimenToPx(R.dimen.main_page_navigation_content_lpadding),
                        buttonLayout.getPaddingTop(),
                        buttonLayout.getPaddingRight(),
                        buttonLayout.getPaddingBottom()

                );

                // button
                functionalLayout.setPadding(
                        (int) bottomMenuStyle.dimenToPx(R.dimen.main_page_navigation_content_rpadding),
                        functionalLayout.getPaddingTop(),
                        (int) bottomMenuStyle.dimenToPx(R.dimen.main_page_setting_element_functional_btn_padding_right),
                        functionalLayout.getPaddingBottom()
                );

                // check box
                checkBox.setPadding(
                        checkBox.getPaddingLeft(),
                        checkBox.getPaddingTop(),
                        (int) bottomMenuStyle.dimenToPx(R.dimen.main_page_setting_element_padding_right),
                        checkBox.getPaddingBottom()
                );
            }
        }

        /**
         * initialize click listener
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                DebugLog.log("Robin onClick");
                if (item != null) {
                    // The action runs first on every tap, before any control changes, whatever the
                    // row type.
                    item.dispatchAction();
                }

                if (checkBox != null && checkBox.getVisibility() == View.VISIBLE) {
                    if (item != null) {
                        // onItemSelected receives the current checked state, and its return value
                        // becomes the shown state, so the item decides. For example, returning the
                        // same value leaves the box unchanged.
                        checkBox.setChecked(item.onItemSelected(checkBox.isChecked()));
                    }
                }

                if (switchButton != null && switchButton.getVisibility() == View.VISIBLE) {
                    // b is the state the switch would move to. Under the inverted mapping, !b
                    // equals the current checked state, which is the new boolean value. For
                    // example, a switch showing unchecked (value true) gives b true and writes
                    // false; on success the switch shows checked. If setBooleanValue returns
                    // false, the switch stays as it was.
                    boolean b = !switchButton.isChecked();
                    if (item != null) {
                        if (item.setBooleanValue(!b)) {
                            switchButton.setChecked(b);
                        }
                    } else {
                        // With no item, the switch simply flips.
                        switchButton.setChecked(b);
                    }
                }
            }
        };
    }

    /**
     * Viewholer for listing setting item.
     */
    public class PrivacyViewHolder extends ItemViewHolder {

        /**
         * Root layout whose height is replaced under a scale adjustment, as in ToggleViewHolder.
         */
        RelativeLayout rootLayout;

        private RelativeLayout buttonLayout;
        private TextView titleView, hintView;
        private ImageView iconView;
        private ScaleTextView withdrawButton;
        /**
         * Copied in bindViewHolder, so the row click and the withdraw handler act on the item
         * currently shown.
         */
        private SettingItem item = null;


        public PrivacyViewHolder(View view, ItemAdapter _bVar) {
            super(view, _bVar);

            rootLayout = view.findViewById(R.id.ly_root);

            buttonLayout = view.findViewById(R.id.btn_item);
            titleView = view.findViewById(R.id.tv_setting_item_title);
            hintView = view.findViewById(R.id.tv_setting_item_hint);
            iconView = view.findViewById(R.id.iv_setting_hint);
            withdrawButton = view.findViewById(R.id.btn_withdraw);

            withdrawButton.setTypeface(FontLoader.bodyTypeface);
            // The button's text and look come from the shared AppState.isDirty flag, read here at
            // construction and again after each withdraw tap.
            updateWithdrawButton();

            titleView.setTypeface(FontLoader.bodyTypeface);
            hintView.setTypeface(FontLoader.bodyTypeface);

            buttonLayout.setOnClickListener(clickListener);

            final DisplayHelper bottomMenuStyle = BottomMenuStyle.getInstance(view.getContext());

            bottomMenuStyle.applyTypeface(
                    FontLoader.bodyTypeface,
                    R.dimen.main_page_setting_element_header_font_size,
                    new TextView[]{titleView}
            );

            bottomMenuStyle.applyTypeface(
                    FontLoader.bodyTypeface,
                    R.dimen.main_page_setting_element_hint_font_size,
                    new TextView[]{hintView}
            );

            if (bottomMenuStyle.isScaleAdjusted()) {

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootLayout.getLayoutParams();
                params.height = (int) bottomMenuStyle.dimenToPx(R.dimen.setting_item_height);
                rootLayout.setLayoutParams(params);

                // icon
                iconView.setPadding(
                        iconView.getPaddingLeft(),
                        (int) bottomMenuStyle.dimenToPx(R.dimen.main_page_setting_element_top_hint_image_padding_top),
                        iconView.getPaddingRight(),
                        iconView.getPaddingBottom()
                );

                // button layout
                buttonLayout.setPadding(
                        (int) bottomMenuStyle.dimenToPx(R.dimen.main_page_navigation_content_lpadding),
                        buttonLayout.getPaddingTop(),
                        buttonLayout.getPaddingRight(),
                        buttonLayout.getPaddingBottom()

                );
            }
        }

        /**
         * While AppState.isDirty is set, the button shows the accept text at full opacity in one
         * fixed color. Otherwise it shows the withdraw text at 30% opacity in another fixed color.
         */
        private void updateWithdrawButton() {
            withdrawButton.setText(AppState.isDirty ? R.string.eugdpr_accept : R.string.eugdpr_withdraw);
            withdrawButton.setTextColor(AppState.isDirty ? 0xFFFFAEB4 : Color.parseColor("#757575"));
            withdrawButton.setAlpha(AppState.isDirty ? 1.0f : 0.3f);
        }

        /**
         * initialize click listener
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // A tap on the row only dispatches the item's action; the withdraw button has its
                // own listener set in bindViewHolder.
                if (item != null) {
                    item.dispatchAction();
                }
            }
        };
    }

    /**
     * Holds a banner row. The listener sits on the root view, so a tap anywhere on the banner
     * dispatches the item's action, and the two name labels share one font size and a letter
     * spacing of 0.2.
     */
    public class BannerViewHolder extends ItemViewHolder {

        private SettingItem item = null;
        private RoundCornerImageView bannerImage;
        private ImageView appIcon;
        private View view;

        private LetterSpacingTextView projectNameView, appNameView;

        public BannerViewHolder(View view, ItemAdapter _bVar) {
            super(view, _bVar);

            this.view = view;
            bannerImage = view.findViewById(R.id.img_banner);
            appIcon = view.findViewById(R.id.img_app_icon);
            projectNameView = view.findViewById(R.id.tv_project_name);
            appNameView = view.findViewById(R.id.tv_app_name);

            view.setOnClickListener(clickListener);

            final DisplayHelper bottomMenuStyle = BottomMenuStyle.getInstance(view.getContext());
            bottomMenuStyle.applyTypeface(FontLoader.bodyTypeface, R.dimen.banner_font_size, new TextView[]{projectNameView, appNameView});

            projectNameView.setCustomLetterSpacing(0.2f);
            appNameView.setCustomLetterSpacing(0.2f);

            bottomMenuStyle.isScaleAdjusted();
        }

        /**
         * initialize click listener
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // As with the other holders, no action runs until bindViewHolder has stored an
                // item.
                if (item != null) {
                    item.dispatchAction();
                }
            }
        };
    }

}
