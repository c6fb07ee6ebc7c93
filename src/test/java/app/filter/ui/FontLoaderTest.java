/*
 * Loads the bundled fonts into FontLoader's static typefaces and checks that each differs from
 * Typeface.DEFAULT. It also checks that FontManager returns the same object as
 * FontLoader.defaultFont.
 */
package app.filter.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.base.util.FontManager;

@RunWith(RobolectricTestRunner.class)
public class FontLoaderTest {

    @Test
    public void loadsTheBundledFonts() {
        Context context = RuntimeEnvironment.getApplication();
        // The typeface fields are static, so they are set by this call and stay set for later
        // tests in the JVM.
        FontLoader.loadFonts(context);

        assertNotNull(FontLoader.lightTypeface);
        assertNotSame(Typeface.DEFAULT, FontLoader.lightTypeface);
        assertNotSame(Typeface.DEFAULT, FontLoader.bodyTypeface);
        assertNotSame(Typeface.DEFAULT, FontLoader.defaultFont);
        // dialogs shown before or after loadFonts get the same default face
        assertSame(FontLoader.defaultFont, FontManager.getTypeface(context));
    }
}
