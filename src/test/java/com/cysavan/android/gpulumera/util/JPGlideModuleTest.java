/*
 * Checks that Glide, built for the first time in a fresh application, puts its disk cache in a
 * "glide_cache" folder under the app's cache directory.
 */
package com.cysavan.android.gpulumera.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bumptech.glide.Glide;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JPGlideModuleTest {

    @After
    public void tearDown() {
        // Glide.tearDown drops the Glide singleton, so each test builds Glide afresh.
        Glide.tearDown();
    }

    @Test
    public void glideStartsWithTheModulesDiskCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File cacheDir = new File(context.getCacheDir(), "glide_cache");
        assertFalse(cacheDir.exists());

        // Glide builds through the generated module; its disk cache opens on first use
        Glide glide = Glide.get(context);
        // clearDiskCache must not run on the main thread, so it runs on a worker that is joined
        // before the check; touching the cache is what makes the directory appear.
        Thread clear = new Thread(glide::clearDiskCache);
        clear.start();
        clear.join();
        assertTrue(cacheDir.isDirectory());
    }
}
