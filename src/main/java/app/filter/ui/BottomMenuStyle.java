/*
 * Shares one DisplayHelper-derived singleton that turns screen size and dimension resources into
 * bottom-menu pixel sizes, stored in DisplayConstants and AppState, and that styles message text
 * views. computeLayoutSizes works once: after DisplayConstants.heightPx becomes positive, every
 * later call returns at once. Within a call, density, heightPx and widthPx are each written only
 * while they are still 0. styleText applies FontLoader.bodyTypeface, so FontLoader.loadFonts must
 * have run first for the loaded face to be used.
 */
package app.filter.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.elvaren.android.pictail.sub1.R;

import app.display.DisplayHelper;
import app.ui.fragment.DisplayConstants;
import app.ui.base.util.DebugLog;

public class BottomMenuStyle  extends DisplayHelper {
    protected BottomMenuStyle(Context context) {
        super(context);
        super.dimenToPx(R.dimen.bottom_menu_default_font_size);
    }

    public static BottomMenuStyle getInstance(Context context) {
        synchronized (lock) {
            // Replaces the shared inherited instance when it is null or some other DisplayHelper
            // type. It builds from the application context so no Activity is held.
            if (!(instance instanceof BottomMenuStyle)) {
                instance = new BottomMenuStyle(context.getApplicationContext());
            }
            return (BottomMenuStyle)instance;
        }
    }

    public void computeLayoutSizes(int defaultMenuHeight, int padding, int defaultMenuImageId, int splitterWidth) {
        if (DisplayConstants.heightPx > 0) {
            return;
        }

        if (DisplayConstants.screenSize == null) {
            DisplayConstants.screenSize = getRealScreenSize();
        }

        AppState.statusBarHeight = (Build.VERSION.SDK_INT >= 19) ? instance.getNavBarHeight() : 0;
        // Height over width. For example, 1080x2280 gives 2.11 and sets needsResize, while
        // 1536x2048 gives 1.33 and sets useBottomInset.
        float screenRatio = cachedSize.y / (float)cachedSize.x;
        AppState.needsResize = false;

        if (screenRatio >= 19f / 10f) {
            AppState.needsResize = true;
            DebugLog.print("morgan is need resize bottomTop height");
        } else if (screenRatio <= 14f / 10f) {
            AppState.useBottomInset = true;
        }

        // 1.33333333333333 is the height of a 4:3 frame at full screen width
        int screenMaxBounds = (int) (cachedSize.x * (19f / 10f)) - (int)((double) cachedSize.x * 1.33333333333333);

        if (DisplayConstants.density == 0) {
            // defaultMenuHeight is a dimension resource id, read here in pixels.
            float defaultLinePx = dimenToPx(defaultMenuHeight);

            if (AppState.needsResize) {
                float realHeightRatio = (float)((double) cachedSize.x * 1.33333333333333);
                float gapSize = cachedSize.y - realHeightRatio;
                float gapRatio = gapSize / realHeightRatio;
                // Scales the line height by how much taller the screen is than a 4:3 frame. For
                // 1080x2280 the gap is 840 and the ratio 0.583, so a 150 px line becomes
                // (int)237.5 = 237.
                int densityApplied = (int)((1 + gapRatio) * defaultLinePx);

                // The fallback keeps density from dropping below the rounded default when the int
                // cast truncates.
                if (densityApplied >= defaultLinePx) {
                    DisplayConstants.density = densityApplied;
                } else {
                    DisplayConstants.density = Math.round(defaultLinePx);
                }

                DebugLog.print("morgan : " + realHeightRatio + " / " + gapSize + " / " + gapRatio);
            } else {
                DisplayConstants.density = Math.round(defaultLinePx);
            }
        }

        if (DisplayConstants.heightPx == 0) {
            double useableRatio = 1.33333333333333;
            double screenHeightRatio = cachedSize.x * useableRatio;

            Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), defaultMenuImageId, null);
            int defaultMenuCols = Math.round(dimenToPx(padding) * 2f + drawable.getIntrinsicHeight());
            int defaultMenuHeightLimit = cachedSize.y - (int)screenHeightRatio;
            final int defaultMenuLayoutHeight = defaultMenuCols;
            final int androidNavigationHeight = defaultMenuHeightLimit;
            // With useBottomInset the bar is its content height (two paddings plus the icon's
            // intrinsic height) plus density. Otherwise it is the space under a 4:3 frame capped
            // by screenMaxBounds; for example, 1080x2280 gives min(2280 - 1439, 613) = 613.
            final int realHeight = (AppState.useBottomInset) ?  defaultMenuLayoutHeight + DisplayConstants.density : (Math.min(androidNavigationHeight, screenMaxBounds));

            DisplayConstants.heightPx = realHeight;
        }

        if (DisplayConstants.widthPx == 0) {
            DisplayConstants.widthPx = Math.round(dimenToPx(splitterWidth));
        }
    }

    public void styleText(TextView messageView) {
        if (messageView == null) {
            return;
        }

        int horizontalPadding = (int)super.dimenToPx(R.dimen.toast_padding);
        int verticalPadding = (int)super.dimenToPx(R.dimen.di_30);
        messageView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        final Typeface fontTypeface = FontLoader.bodyTypeface;
        messageView.setTypeface(fontTypeface);

        // Unit 0 is TypedValue.COMPLEX_UNIT_PX. The size is overridden only when the inherited
        // fontScaled flag is set.
        if (super.fontScaled) {
            messageView.setTextSize(0, super.dimenToPx(R.dimen.toast_text_size));
        }

        float lineSpacingMultiplier = 1;

        // Keeps the view's current multiplier where getLineSpacingMultiplier exists (API 16 and
        // up), otherwise uses 1. Only the extra spacing is replaced.
        if (Build.VERSION.SDK_INT >= 16) {
            lineSpacingMultiplier = messageView.getLineSpacingMultiplier();
        }

        messageView.setLineSpacing(super.dimenToPx(R.dimen.toast_line_spacing_extra), lineSpacingMultiplier);
    }
}
