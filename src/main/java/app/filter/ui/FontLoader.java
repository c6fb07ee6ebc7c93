/*
 * Loads the light and body typefaces once into static fields, using a Korean body face when the
 * default locale's language is "ko". Each face is created only while its field is null, so later
 * calls keep the first result. A RuntimeException from createFromAsset falls back to
 * Typeface.DEFAULT.
 */
package app.filter.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Locale;

import app.ui.base.util.FontManager;

public class FontLoader extends FontManager {
    private static boolean isKorean = false;

    public static Typeface lightTypeface;
    public static Typeface bodyTypeface;

    public static void loadFonts(Context context) {
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ko")) {
            isKorean = true;
        }

        // Runs the inherited setup on every call, unlike the guarded loads below.
        initFonts(context);

        if (lightTypeface == null) {
            try {
                lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/campton_light.otf");
            } catch (RuntimeException e) {
                lightTypeface = Typeface.DEFAULT;
            }
        }

        if (bodyTypeface == null) {
            try {
                bodyTypeface = isKorean ? Typeface.createFromAsset(context.getAssets(), "fonts/NanumBarunGothic.otf") : Typeface.createFromAsset(context.getAssets(), "fonts/campton_book.otf");
            } catch (RuntimeException e) {
                bodyTypeface = Typeface.DEFAULT;
            }
        }
    }
}
