package app.ui.base.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's default typeface (the book face that FontLoader also uses for body text), loaded once
 * from assets. A missing or unreadable asset falls back to Typeface.DEFAULT. The getters load it
 * on first use, so dialogs shown before FontLoader.loadFonts get it too.
 */
public class FontManager {

	private static final String DEFAULT_FONT = "fonts/campton_book.otf";

	public static Typeface defaultTypeface;
	public static Typeface defaultFont;

	protected static synchronized void initFonts(Context context) {
		if (defaultTypeface == null) {
			try {
				defaultTypeface = Typeface.createFromAsset(context.getAssets(), DEFAULT_FONT);
			} catch (RuntimeException e) {
				defaultTypeface = Typeface.DEFAULT;
			}
			defaultFont = defaultTypeface;
		}
	}

	public static Typeface getTypeface(Context context) {
		initFonts(context);
		return defaultTypeface;
	}

	public static Typeface getInstance(Context context) {
		return getTypeface(context);
	}

	public static Typeface load(Context context) {
		return getTypeface(context);
	}

	public static Typeface getDefaultTypeface(Context context) {
		return getTypeface(context);
	}
}
