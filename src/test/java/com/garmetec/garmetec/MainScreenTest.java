/*
 * Starts the app past the first run into MainActivity and checks its tab bar, its date range menu
 * and its wide layout. The start() helper sets the first-run flag, follows the launch to
 * MainActivity and waits for AppInitializer. The first test opens on the stored start tab 3
 * (volcanoes), switches to tab 2 and checks that stopping the activity stores 2. It then checks
 * that the date range dialog's positive button turns compactMode on and its neutral button turns
 * it off. The second test runs on a 1280 dp wide screen. It expects the map in the detail pane, a
 * tap on the split bar to hide the left pane, and back to show that pane again without finishing
 * the activity.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import app.activity.AppInitializer;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** J2: the main screen's tabs and start tab, the date range menu, and the wide split layout with back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    /**
     * Returns the controller of the followed MainActivity, waiting up to 20 s each for the
     * activity and for AppInitializer.
     */
    private static ActivityController<?> start() throws Exception {
        MyApplication.putBooleanPref("first_run_done", true);
        ActivityController<?> c = AppHost.follow(AppHost.launch(), MainActivity.class, Duration.ofSeconds(20));
        AppHost.runUntil(AppInitializer::isInitialized, Duration.ofSeconds(20));
        return c;
    }

    @Test
    public void tabsStartTabAndDateRange() throws Exception {
        // Stored before start, so the activity opens on tab index 3.
        MyApplication.putIntPref("startTabIndex", 3);
        ActivityController<?> c = start();
        MainActivity main = (MainActivity) c.get();
        ActionBar bar = main.getActionBar();
        assertEquals(4, bar.getTabCount());
        assertTrue(bar.getTabAt(3).getText().toString().startsWith(main.getString(R.string.tabVolcanoes)));
        assertEquals(3, bar.getSelectedNavigationIndex());
        // The tagged fragment can appear after start returns, so the test waits up to 5 s for it
        // before checking isVisible.
        AppHost.runUntil(() -> main.getFragmentManager().findFragmentByTag("volcanoes") != null, Duration.ofSeconds(5));
        assertTrue(main.getFragmentManager().findFragmentByTag("volcanoes").isVisible());
        bar.selectTab(bar.getTabAt(2));
        AppHost.runUntil(() -> main.getFragmentManager().findFragmentByTag("news") != null, Duration.ofSeconds(5));
        assertTrue(main.getFragmentManager().findFragmentByTag("news").isVisible());
        c.pause().stop(); // the tab shown last is the next start tab
        assertEquals(2, MyApplication.getIntPref("startTabIndex"));
        // Restarts the same instance, so the menu calls below act on a resumed activity.
        c.start().resume();

        // menu date range: Set shows the archive (compact mode), Clear goes back to the live feed
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_update_time_range));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's button before compactMode is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.compactMode);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_update_time_range));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.compactMode);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xhdpi")
    public void wideLayoutSplitCollapsesAndBackExpandsIt() throws Exception {
        // The wide layout preference combines with the test's 1280×800 dp qualifiers.
        MyApplication.putBooleanPref("useWideLayout", true);
        MainActivity main = (MainActivity) start().get();
        assertTrue(main.wideLayout);
        // Waits until the map fragment exists and its view sits inside detailPane.
        assertTrue("map in the detail pane", AppHost.runUntil(() -> main.getFragmentManager().findFragmentByTag("map") != null
                && main.findViewById(R.id.detailPane).findViewById(main.getFragmentManager().findFragmentByTag("map").getId()) != null, Duration.ofSeconds(10)));
        View handle = main.findViewById(R.id.splitBarContent);
        // Both events share the down time t; the up comes 50 ms later at the same point (10, 10),
        // with no movement in between.
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0)); // a tap collapses the list
        assertEquals(View.GONE, main.findViewById(R.id.leftPane).getVisibility());
        main.onBackPressed(); // back first brings the list back
        assertEquals(View.VISIBLE, main.findViewById(R.id.leftPane).getVisibility());
        // Back was taken by the collapsed pane, so the activity must not be finishing.
        assertFalse(main.isFinishing());
    }
}
