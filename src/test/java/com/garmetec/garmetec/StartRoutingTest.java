package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.data.DbManager;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J1, a later start: the process starts on the state a first run left; the launcher goes straight to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void laterStartForwardsExtrasToMainActivity() throws Exception {
        // what an earlier run left: the first run done, a healthy voldis.db, the news tab last open
        MyApplication.putBooleanPref("first_run_done", true);
        MyApplication.putIntPref("startTabIndex", 2);
        DbManager.initialize();
        DbManager.getInstance().refreshDbState(false);
        AppHost.app().onCreate(); // the process starts: task 14 pings the server
        assertTrue("server pinged", AppHost.runUntil(() -> AppHost.server.requests().stream().anyMatch(r -> r.contains("ping")), Duration.ofSeconds(20)));

        // a widget's list tap and a volcano link together: list tab first, then the map with the volcano
        Intent extras = new Intent().putExtra("open_tab", "eq_list").putExtra("showVolcano", true).putExtra("volcanoId", 1001);
        ActivityController<?> splash = AppHost.launch(extras);
        Intent next = shadowOf(AppHost.app()).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1001, next.getIntExtra("volcanoId", 0));
        assertTrue(splash.get().isFinishing());

        MainActivity main = (MainActivity) AppHost.follow(splash, MainActivity.class, Duration.ofSeconds(20)).get();
        assertTrue("map tab shown", AppHost.runUntil(() -> main.getActionBar().getSelectedNavigationIndex() == 1, Duration.ofSeconds(10)));
        assertEquals(1001, main.pendingVolcanoId);
        main.onBackPressed(); // back returns to the list tab open_tab chose, not the news tab of the last run
        assertEquals(0, main.getActionBar().getSelectedNavigationIndex());

        // a quake notification's extras: the map tab with the quake's card on it
        assertTrue(AppHost.runUntil(() -> AppHost.count("earthquakes", "uid=24100042") == 1, Duration.ofSeconds(30)));
        MainActivity eq = (MainActivity) AppHost.follow(AppHost.launch(new Intent().putExtra("eqNote", true).putExtra("uid", 24100042)), MainActivity.class, Duration.ofSeconds(20)).get();
        assertTrue("map tab shown", AppHost.runUntil(() -> eq.getActionBar().getSelectedNavigationIndex() == 1, Duration.ofSeconds(10)));
        assertTrue("card shown", AppHost.runUntil(() -> AppHost.texts(eq.findViewById(R.id.singleQuake)).contains("Off the coast of Miyagi"), Duration.ofSeconds(5)));
    }
}
