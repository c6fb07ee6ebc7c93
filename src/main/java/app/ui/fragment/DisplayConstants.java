/*
 * Shared static screen values; only overlayColor is fixed, and the rest are mutable and start at
 * Java defaults.
 */
package app.ui.fragment;

import android.graphics.Color;
import android.graphics.Point;

public class DisplayConstants {
    public static int heightPx;
    public static int density;
    public static String label;
    public static Point screenSize;
    public static int widthPx;
    public static final int overlayColor = Color.parseColor("#9055c0bb");
}
