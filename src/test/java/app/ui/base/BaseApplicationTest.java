/*
 * Tracks the application's lifecycle state as plain activities start and stop. The state starts as
 * null and becomes RETURNED_TO_FOREGROUND on the first start. A second start before the first
 * stops gives FOREGROUND, which holds until the last started activity stops, when it turns to
 * BACKGROUND.
 */
package app.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void reportsForegroundAndBackgroundAsActivitiesStartAndStop() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        assertTrue(app instanceof com.cysavan.android.gpulumera.base.BaseApplication);
        // No activity has started yet, so no state has been recorded.
        assertNull(app.getLifecycleState());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        assertEquals(BaseApplication.LifecycleState.RETURNED_TO_FOREGROUND, app.getLifecycleState());

        // switching screens starts the next one before the first stops
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        assertEquals(BaseApplication.LifecycleState.FOREGROUND, app.getLifecycleState());
        // One activity is still started, so the app stays in FOREGROUND.
        first.stop();
        assertEquals(BaseApplication.LifecycleState.FOREGROUND, app.getLifecycleState());

        second.stop();
        assertEquals(BaseApplication.LifecycleState.BACKGROUND, app.getLifecycleState());
    }
}
