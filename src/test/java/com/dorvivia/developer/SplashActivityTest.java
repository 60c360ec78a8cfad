/*
 * Checks SplashActivity's timed hand-over to MainActivity under Robolectric. Back is ignored while
 * the splash shows, MainActivity starts and the splash finishes after about three seconds, and
 * recreating the splash must not start MainActivity twice.
 */
package com.dorvivia.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void handsOverToMainAfterThreeSecondsAndIgnoresBack() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Sleeps 3.5 seconds of real time, half a second past the expected delay, without idling
        // the main looper.
        Thread.sleep(3500);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void recreatedSplashOpensMainOnce() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // recreate replaces the first splash with a new instance after both have gone through
        // setup.
        controller.recreate();
        Thread.sleep(3500);
        assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // After the one MainActivity start, nothing else is queued, so the first splash and the
        // recreated one together start it only once.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
