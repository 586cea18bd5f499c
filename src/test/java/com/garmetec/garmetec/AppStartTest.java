/*
 * Runs the app's start as a user does. The launcher intent is followed to the welcome screen,
 * which is left and resumed across its wait. The test then answers its dialog, follows on to
 * MainActivity, and waits for quakes stored in the database and rows in the first list. It prints
 * the title, the tabs and up to five rows, then saves a 480x800 screenshot. The final assertion
 * comes after the output, so the printout and the picture exist even when no rows appear.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the launcher intent to SplashActivity, on a first run through WelcomeActivity into
 * MainActivity, with data from the stand-in server; prints what the main screen shows and saves
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @BeforeClass
    public static void server() throws Exception {
        // AppHost starts the server only when none runs yet, so later test classes in the same JVM
        // share it.
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void launcherToMainScreenWithQuakesFromTheServer() throws Exception {
        ActivityController<?> c = AppHost.follow(AppHost.launch(), WelcomeActivity.class, Duration.ofSeconds(20));
        // uptimeMillis follows Robolectric's looper clock, which idleFor advances, so the waits
        // below measure looper time. Each runUntil round idles 100 ms and sleeps 50 ms of real
        // time. A 20000 ms wait therefore takes about 200 rounds, roughly 30 real seconds, within
        // the 60-second cap.
        long welcome = android.os.SystemClock.uptimeMillis();
        // the user leaves the welcome screen during its wait and comes back after it ended
        c.pause();
        AppHost.runUntil(() -> android.os.SystemClock.uptimeMillis() - welcome > 20000, Duration.ofSeconds(60));
        // While the screen is paused, its wait ends without opening the dialog.
        assertTrue(AppHost.openDialog() == null);
        c.resume();
        // Once the screen is resumed, the dialog appears.
        assertTrue(AppHost.runUntil(() -> AppHost.openDialog() != null, Duration.ofSeconds(60)));
        // At least 7500 ms of looper time must lie between reaching the welcome screen and its
        // dialog.
        assertTrue("the first run's longer wait", android.os.SystemClock.uptimeMillis() - welcome >= 7500);
        // follow answers the open dialog, with the negative button where it is visible and
        // otherwise the positive one, and then follows the activities started after it.
        c = AppHost.follow(c, MainActivity.class, Duration.ofSeconds(60));
        assertTrue("main screen reached, not " + c.get(), c.get() instanceof MainActivity);
        MainActivity main = (MainActivity) c.get();
        assertTrue("quakes stored", AppHost.runUntil(() -> AppHost.count("earthquakes", "deleted=0") > 0, Duration.ofSeconds(30)));
        // The list counts only once it has child rows. If none appear within 20 seconds, list is
        // null, and the final assertion fails after the printout.
        ListView list = AppHost.runUntil(() -> firstList(main.getWindow().getDecorView()) != null
                && firstList(main.getWindow().getDecorView()).getChildCount() > 0, Duration.ofSeconds(20))
                ? firstList(main.getWindow().getDecorView()) : null;

        StringBuilder out = new StringBuilder("\n=== Main screen ===\n");
        ActionBar bar = main.getActionBar();
        if (bar != null) {
            out.append("Title: ").append(bar.getTitle()).append('\n').append("Tabs:");
            for (int i = 0; i < bar.getTabCount(); i++) out.append(" [").append(bar.getTabAt(i).getText()).append(']');
            out.append('\n');
        }
        out.append("Quakes stored: ").append(AppHost.count("earthquakes", "deleted=0")).append('\n');
        if (list != null) {
            // At most five rows are printed, each as its visible texts joined by " | ".
            for (int i = 0; i < Math.min(5, list.getChildCount()); i++) {
                out.append("  ").append(AppHost.texts(list.getChildAt(i)).trim()).append('\n');
            }
        }
        System.out.println(out);
        // GraphicsMode NATIVE on the class makes draw render real pixels, so the PNG shows the
        // screen.
        AppHost.shot(main.getWindow().getDecorView(), "target/start-screen.png");
        assertTrue("quake list shows rows", list != null && list.getChildCount() > 0);
    }

    private static ListView firstList(View root) {
        return AppHost.find(root, ListView.class, l -> true);
    }
}
