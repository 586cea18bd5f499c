/*
 * Runs the remote settings job (task 5), the daily seismic level job (task 13) and the server ping
 * job (task 14) against a local HTTP server, then checks the static fields these jobs fill on
 * MyApplication. The settings file is one '#'-separated line, and the test compares positions 0,
 * 3, 6, 7, 11, 12 and 15 of it with fields. The test clears refreshEnabled first, so a true value
 * afterward shows that the ping reached the server. Task 13 then runs a second time, and that run
 * must send no new request for the seismic level.
 */
package com.garmetec.garmetec.HTTP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmetec.garmetec.AppHost;
import com.garmetec.garmetec.MyApplication;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: remote settings (task 5), the daily seismic level (task 13) and the server ping (task 14). */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsWorkTest {

    /**
     * Starts the server once for the whole class; between tests tearDown only forgets the
     * WorkManager.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void settingsSeismicLevelAndPing() throws Exception {
        AppHost.appStarted();
        // Cleared before the jobs run, so the assertion below can only see a value set during this
        // test.
        MyApplication.refreshEnabled = false;
        MyApplication.scheduleTask(5);
        MyApplication.scheduleTask(13);
        MyApplication.scheduleTask(14);
        // Waits up to 30 seconds for each job under its tag ("t5" belongs to task 5, and so on);
        // the tag doubles as the failure message.
        for (String tag : new String[]{"t5", "t13", "t14"}) assertEquals(tag, "SUCCEEDED", AppHost.workDone(tag, Duration.ofSeconds(30)).name());
        // settings.dat: 1#0#0#stand-in#0#0#600#Data served by the local stand-in server.#0#0#0#4000#4.5#6.5#6.0#7.0#0
        assertEquals(1, MyApplication.extSetting0);
        assertEquals("stand-in", MyApplication.extSetting3);
        // Position 6 of the settings line is 600, and the field keeps it in milliseconds: 600 ×
        // 1000 = 600000.
        assertEquals(600000L, MyApplication.extSetting6Millis);
        assertEquals("Data served by the local stand-in server.", MyApplication.extNotice);
        assertEquals(4000, MyApplication.extSetting11);
        assertEquals(4.5f, MyApplication.extThreshold12, 0);
        assertEquals(7.0f, MyApplication.extThreshold15, 0);
        assertTrue("level of the day's quakes: " + MyApplication.seismicLevel, MyApplication.seismicLevel > 5 && MyApplication.seismicLevel < 9);
        assertTrue("server reachable", MyApplication.refreshEnabled);

        // the seismic level is loaded at most every 15 minutes
        long asked = AppHost.server.requests().stream().filter(r -> r.contains("getDailySeismiLevel")).count();
        // Runs task 13 again right after the first run; the count of getDailySeismiLevel requests
        // taken above must stay the same.
        MyApplication.scheduleTask(13);
        assertEquals("SUCCEEDED", AppHost.workDone("t13", Duration.ofSeconds(30)).name());
        assertEquals(asked, AppHost.server.requests().stream().filter(r -> r.contains("getDailySeismiLevel")).count());
    }
}
