/*
 * Process-wide helper that converts dp values, dimension resources and pixels into pixels scaled
 * to the screen width, and also measures the screen. The singleton is built on the application
 * context. Its constructor measures the screen once, and through applyScreenSize and
 * calculateScale this fixes scaleRatio against a guide ratio and records the navigation bar
 * height. The conversion methods multiply by scaleRatio, and the text helpers resize text only
 * when that ratio exceeds 1. Static setters edit a view's layout width and height.
 */
package app.display;

import app.ui.base.util.DebugLog.Logger;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.DimenRes;

import java.lang.reflect.Method;

public class DisplayHelper {
    /**
     * Created lazily under lock in getInstance and kept for the life of the process.
     */
    protected static DisplayHelper instance;
    protected static final Object lock = new Object();

    /**
     * Real height minus usable height, written by measureScreenSize when the real height is
     * larger; otherwise it stays 0 or keeps its previous value.
     */
    protected int navBarHeight;
    protected final Context context;
    protected boolean scaleAdjusted;

    protected boolean debugLog = false;
    protected boolean fontScaled = false;
    protected Point cachedSize;
    /**
     * Holds 0 before calculateScale runs. Afterwards it is 1 when the screen matches the guide
     * ratio, and otherwise the guide ratio divided by the measured one.
     */
    private float scaleRatio = 0;

    /**
     * Order matters: measuring the screen sets scaleRatio, and only then can fontScaled be
     * decided. fontScaled stays fixed for the singleton's life.
     */
    protected DisplayHelper(Context context) {
        this.context = context;
        getRealScreenSize();
        if (getScaleRatio() > 1) {
            fontScaled = true;
        }
    }

    protected final Display getDisplay() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    /**
     * Only the first caller's context is used, and only its application context, so an activity
     * passed here is not held by the static instance.
     */
    public static DisplayHelper getInstance(Context context) {
        synchronized (DisplayHelper.lock) {
            if (instance == null) {
                instance = new DisplayHelper(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Rounds twice, first the unscaled pixel value and then the scaled one. Example: 10dp at
     * density 2.75 is 27.5, rounded to 28; at scaleRatio 1.2 that gives 33.6, returned as 34,
     * where dpToPxRounded would give 33.
     */
    public int dpToPx(int dp) {
        float px = Math.round(dpToPixels((float) dp));
        if (scaleRatio != 1) {
            if (debugLog) {
                Logger.debug("DisplayHelper convertJPDPtoPX(int fromDp) : " + Math.round((scaleRatio * px)) + " = " + px + " * " + scaleRatio + " from " + dp + "dp");
            }
            return Math.round(px * scaleRatio);
        }
        return Math.round(px);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Point getRealScreenSize() {
        // Measured once, without the navigation bar. Later calls return the same Point, so a
        // caller that changes it changes the cache.
        if (cachedSize == null) {
            cachedSize = getScreenSize();
        }
        return cachedSize;
    }

    public int getNavBarHeight() {
        return navBarHeight;
    }

    public float getScaleRatio() {
        return scaleRatio;
    }

    public boolean isScaleAdjusted() {
        return scaleAdjusted;
    }

    /**
     * With the pixel unit, applyDimension returns the value unchanged, so the result equals the
     * argument.
     */
    public float pxToDevicePx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Scales without rounding: 100px at ratio 1.2 returns 120.0.
     */
    public float scalePx(float pixel) {
        if (scaleRatio != 1) {
            if (debugLog) {
                Logger.debug("DisplayHelper convertJPPXtoPX(float fromPixel) : " + (pixel * scaleRatio) + " = " + pixel + " * " + scaleRatio + " from " + pixel + "px");
            }
            return pixel * scaleRatio;
        }
        return pixel;
    }

    public Point getScreenSize() {
        return measureScreenSize(false);
    }

    /**
     * The usable height comes from display metrics. The real size comes from getRealSize on API
     * 17+, from the raw-size methods by reflection on API 14 to 16, or from plain width and height
     * below that. Example: a real height of 1920 and a usable height of 1794 give navBarHeight
     * 126, and size.y becomes 1794 unless includeNavBarHeight is true.
     */
    public Point measureScreenSize(boolean includeNavBarHeight) {
        int heightPixel = 0;
        Point size = new Point();
        Display display = getDisplay();
        int sdkVer = Build.VERSION.SDK_INT;
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            heightPixel = metrics.heightPixels;
        } catch (Exception ignored) {}
        if (sdkVer >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // jbmr1+

            display.getRealSize(size);
        } else if (sdkVer >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // ics - jbmr1

            int realWidth;
            int realHeight;

            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                realWidth = (Integer) mGetRawW.invoke(display);
                realHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                realWidth = display.getWidth();
                realHeight = display.getHeight();
                Logger.debug("Couldn't use reflection to get the real display metrics.");
            }

            size.set(realWidth, realHeight);
        } else {
            // below ics

            //noinspection deprecation
            size.set(display.getWidth(), display.getHeight());
        }

        int height = size.y;
        if (height > heightPixel) {
            navBarHeight = height - heightPixel;
            if (!includeNavBarHeight) {
                size.y = heightPixel;
            }
        }
        // Every call recomputes scaleRatio from the width just measured, so measuring again
        // replaces the ratio.
        applyScreenSize(size);
        return size;
    }

    /**
     * Rounds only once, after scaling, unlike dpToPx.
     */
    public int dpToPxRounded(float dp) {
        float px = dpToPixels(dp);
        if (scaleRatio != 1) {
            if (debugLog) {
                Logger.debug("DisplayHelper convertJPDPtoPX(float fromDp) : " + Math.round((scaleRatio * px)) + " = " + px + " * " + scaleRatio + " : " + dp + "dp");
            }
            return Math.round(scaleRatio * px);
        }
        return Math.round(px);
    }

    public float dimenToPx(int dimenId) {
        // The pixel offset is truncated to an int before scaling, and the scaled value is rounded,
        // so the float result is always a whole number.
        float px = context.getResources().getDimensionPixelOffset(dimenId);
        if (scaleRatio != 1) {
            if (debugLog) {
                Logger.debug("DisplayHelper convertJPDPtoPXFromDimenId(int dimenId) :  " + Math.round((scaleRatio * px)) + " = " + px + " * " + scaleRatio + " from dimenId : " + dimenId);
            }
            px = Math.round(scaleRatio * px);
        }
        return px;
    }

    protected void applyScreenSize(Point screenSize) {
        calculateScale(screenSize.x);
    }

    /**
     * The view must already have layout params; null views are skipped.
     */
    public static void setViewWidth(int width, View view) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    public static void setViewsWidth(int width, View... views) {
        for (View view : views) {
            setViewWidth(width, view);
        }
    }

    public static void setViewHeight(int height, View view) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    public static void setViewSize(int width, int height, View view) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /**
     * Divides 50dp in pixels by the width and compares the result with the guide ratio. Example at
     * density 3: a width of 1080 gives 150/1080, about 0.13889, which is within tolerance, so the
     * ratio is 1. A width of 1440 gives 0.10417, so the ratio is 0.13889/0.10417, about 1.333, and
     * every scaled size grows by a third.
     */
    public void calculateScale(int screenWidthPixel) {
        // ratio of 50dp to a 360dp-wide guide screen
        float guideRatio = 0.13888888f;
        float guideSizePixel = dpToPixels(50);
        scaleRatio = guideSizePixel / screenWidthPixel;
        if (Math.abs(scaleRatio - guideRatio) > 0.000001f) {
            scaleAdjusted = true;
            scaleRatio = (guideRatio / scaleRatio);
        } else {
            scaleAdjusted = false;
            scaleRatio = 1f;
        }
        Logger.debug("DisplayHelper calJPGuideSize" + guideSizePixel + " / " + screenWidthPixel + " targetRatio : " + scaleRatio + " diff ratio :  + " + Math.abs(scaleRatio - guideRatio));
    }

    /**
     * Resizes only when fontScaled; otherwise the view keeps its current text size.
     */
    public void setTextSizeFromDimen(TextView view, @DimenRes int dimenId) {
        if (view != null && fontScaled) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenToPx(dimenId));
        }
    }

    /**
     * The typeface is always set. The text size from the dimension is applied only when
     * fontScaled, and it is computed once for all views. Null entries are skipped.
     */
    public void applyTypeface(Typeface font, @DimenRes int dimenId, TextView... views) {
        if (!fontScaled) {
            for (TextView view : views) {
                if (view != null) {
                    view.setTypeface(font);
                }
            }
        } else {
            float textSize = dimenToPx(dimenId);
            for (TextView view : views) {
                if (view != null) {
                    view.setTypeface(font);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        }
    }

    /**
     * Same as applyTypeface, but passes the style along with the typeface.
     */
    public void applyTypefaceWithStyle(Typeface font, int style, @DimenRes int dimenId, TextView... views) {
        if (!fontScaled) {
            for (TextView view : views) {
                if (view != null) {
                    view.setTypeface(font, style);
                }
            }
        } else {
            float textSize = dimenToPx(dimenId);
            for (TextView view : views) {
                if (view != null) {
                    view.setTypeface(font, style);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        }
    }

    /**
     * Plain density conversion with no scaleRatio; the first step of the scaled dp helpers.
     */
    public float dpToPixels(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
