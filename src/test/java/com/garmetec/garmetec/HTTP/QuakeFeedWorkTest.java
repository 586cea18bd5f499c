/*
 * Serves a hand-written quakes.dat and runs the quake feed tasks one after another against it.
 * Each step checks the request URL, the earthquakes table, the codes and messages sent to a
 * registered callback, and the alert notifications. q builds one feed line with a fixed magnitude
 * type, depth, source and place. feed rewrites the file with a #noshift header first. The steps
 * share the file and the table, so their order matters: the first load fills the table, tasks 6
 * and 17 change it, task 16 adds an old large quake, and task 9 is only checked as queued.
 */
package com.garmetec.garmetec.HTTP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import app.net.NotificationRegistry;
import com.garmetec.garmetec.AppHost;
import com.garmetec.garmetec.MyApplication;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3: the quake feed tasks (0, 6, 17) through ReportSync's address into table earthquakes, with alerts and progress codes. */
@RunWith(RobolectricTestRunner.class)
public class QuakeFeedWorkTest {
    static Path dir;

    // uid$deleted$mod$parent$time$mag*10$magType$depth*10$srcId$src[$lat$lon$loc$w$cc$continent$state$status$type$reports]
    static String q(int uid, int deleted, long mod, long time, int mag) {
        // Latitude comes from the uid's last two digits divided by ten: 30000102 gives 40.2 and
        // 30000111 gives 41.1. mag is in tenths, so 35 means 3.5.
        return uid + "$" + deleted + "$" + mod + "$0$" + time + "$" + mag + "$ML$100$16$INGV$" + (40 + uid % 100 / 10.0) + "$14.5$Test place#$$IT$1$0$0$0$0";
    }

    static void feed(String... lines) throws Exception {
        List<String> l = new ArrayList<>(List.of(lines));
        // The #noshift line goes ahead of the quake lines in every file written.
        l.add(0, "#noshift");
        Files.write(dir.resolve("quakes.dat"), l);
    }

    @BeforeClass
    public static void server() throws Exception {
        dir = Files.createTempDirectory("t2feed");
        AppHost.startServer(dir);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void feedAddsUpdatesAndDeletesQuakesAndAlerts() throws Exception {
        // One minute ago, in epoch seconds.
        long t = System.currentTimeMillis() / 1000 - 60;
        List<String> v1 = new ArrayList<>(List.of(
                "30000100$0$" + t + "$0$" + t + "$52$Mw$100$1$USGS$38.3$142.4$Off the coast of Miyagi#$w$JP$2$0$0$0$3",
                "30000101$0$" + t + "$30000100$" + (t + 2) + "$51$mb$100$17$KOERI",
                q(30000102, 0, t - 1000, t - 1000, 35), q(30000103, 0, t - 2000, t - 2000, 30), q(30000104, 0, t - 3000, t - 3000, 30),
                q(30000110, 0, t - 100, t - 100, 15), q(30000111, 0, t - 90000, t - 90000, 40),
                q(30000120, 0, t - 2592000, t - 2592000, 61)));
        // Adds five more M2.5 roots, 30000105 to 30000109, from 5000 to 9000 seconds old.
        for (int i = 5; i < 10; i++) v1.add(q(30000100 + i, 0, t - 1000 * i, t - 1000 * i, 25));
        feed(v1.toArray(new String[0]));
        List<Integer> codes = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        // Records every progress code in order, plus any "mes" text that comes with it.
        NotificationRegistry.ResultCallback screen = (code, data) -> {
            codes.add(code);
            if (data != null && data.getString("mes") != null) messages.add(data.getString("mes"));
        };
        NotificationRegistry.getInstance().setActivity(screen);
        // the user opted in to alerts at the welcome screen a day ago
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MyApplication.putBooleanPref("showNotifications", true);
        MyApplication.putLongPref("installTime", System.currentTimeMillis() - 86400000L);
        AppHost.appStarted();

        MyApplication.scheduleTask(0);
        assertEquals("SUCCEEDED", AppHost.workDone("t0", Duration.ofSeconds(30)).name());
        String url = last("/getQuakes.php");
        assertTrue(url, url.contains("?minMag=2&maxAge=86400 200"));
        // The ten rows are the M5.2 root, its child reading, 30000102 to 30000104 and the five
        // from the loop. 30000110 is M1.5, under minMag 2; 30000111 is 90,000 s old, past the
        // 86,400 s day; and 30000120 is 30 days old.
        assertEquals("roots of M2+ in the last day and a child", 10, AppHost.count("earthquakes", "deleted=0"));
        assertEquals(0, AppHost.count("earthquakes", "uid IN (30000110,30000111)"));
        // Code 0 must be present, and its last 7 must come after its first 0.
        assertTrue(codes.toString(), codes.indexOf(0) >= 0 && codes.lastIndexOf(7) > codes.indexOf(0));
        assertTrue(messages.toString(), messages.get(messages.size() - 1).contains("10"));
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertTrue("alert for the new M5.2", shown.stream().anyMatch(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains("5.2")));

        // the server's next state: 30000102 revised, 30000103 deleted, 30000104 gone, 30000112 new
        v1.set(2, q(30000102, 0, t, t - 1000, 39));
        // Indexes 2, 3 and 4 held 30000102, 30000103 and 30000104. Overwriting index 4 with
        // 30000112 leaves 30000104 out of the file. The revised and deleted rows get mod time t,
        // later than before.
        v1.set(3, q(30000103, 1, t, t - 2000, 30));
        v1.set(4, q(30000112, 0, t, t - 500, 33));
        feed(v1.toArray(new String[0]));
        // This is read before task 6 runs, and it decides which URL the check below expects.
        boolean full = MyApplication.getBoolPrefWithDefault("feedFullRefresh", true);
        MyApplication.scheduleTask(6);
        assertEquals("SUCCEEDED", AppHost.workDone("t6", Duration.ofSeconds(30)).name());
        // The assertion expects the request to carry &range=900 exactly when full is false.
        assertEquals("changes only, unless a full window is due", !full, last("/getQuakes.php").contains("&range=900 "));
        assertEquals(1, AppHost.count("earthquakes", "uid=30000102 AND mag=3.9"));
        assertEquals(0, AppHost.count("earthquakes", "uid=30000103"));
        assertEquals(1, AppHost.count("earthquakes", "uid=30000112"));
        assertEquals("Added 1 new quakes and updated 1 quakes.", messages.get(messages.size() - 1));

        // a full window (task 17, the widget's) drops what the server no longer has
        AppHost.runUntil(() -> false, Duration.ofSeconds(5));
        MyApplication.scheduleTask(17);
        assertEquals("SUCCEEDED", AppHost.workDone("t17", Duration.ofSeconds(30)).name());
        assertTrue(last("/getQuakes.php").endsWith("maxAge=86400 200"));
        assertEquals(0, AppHost.count("earthquakes", "uid=30000104"));
        // Nine rows: the earlier ten minus 30000103 and 30000104, plus 30000112.
        assertEquals(9, AppHost.count("earthquakes", "deleted=0"));

        // the last year's large quakes (task 16)
        MyApplication.scheduleTask(16);
        assertEquals("SUCCEEDED", AppHost.workDone("t16", Duration.ofSeconds(30)).name());
        // 31622400 seconds is 366 days of 86,400 seconds.
        assertTrue(last("/getQuakes.php").contains("?minMag=6&maxAge=31622400 200"));
        // 30000120 (M6.1, 30 days old) was outside the first load's day, and it passes minMag 6
        // here.
        assertEquals(1, AppHost.count("earthquakes", "uid=30000120"));

        // the periodic update (task 9, set in the quake filter) waits 5 minutes for its first run
        MyApplication.scheduleTask(9);
        // Only the state of the first work tagged "upd" is checked; its first run has not happened
        // yet.
        assertEquals("ENQUEUED", androidx.work.WorkManager.getInstance(AppHost.app()).getWorkInfosByTag("upd").get().get(0).getState().name());
    }

    /**
     * Returns the last logged request containing path, or "" if none does. The " 200" matched
     * above follows the path in each log entry.
     */
    static String last(String path) {
        String r = "";
        for (String s : AppHost.server.requests()) if (s.contains(path)) r = s;
        return r;
    }
}
