/*
 * Writes a three-quake quakes.dat into a temporary server directory, loads it with task 0, then
 * runs the three housekeeping tasks in order and checks what each one removed. quakes rewrites the
 * file between steps, so task 4 sees the server's new state. The cleanup and the cache trim then
 * act on the rows and cache files that are left.
 */
package com.garmetec.garmetec.HTTP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garmetec.garmetec.AppHost;
import com.garmetec.garmetec.MyApplication;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: the deleted-data check (task 4), the database cleanup (task 11) and the cache trim (task 12). */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingWorkTest {
    /**
     * The server directory is created once per class in server() and is rewritten by quakes().
     */
    static Path dir;

    /**
     * Each line's second field is the deleted flag, and only 32000003's flag is set from the
     * argument. Times are in epoch seconds: the first quake is a minute old, and the second and
     * third are placed 600 and 900 seconds earlier.
     */
    static void quakes(int deletedFlagOf32000003) throws Exception {
        long t = System.currentTimeMillis() / 1000 - 60;
        Files.write(dir.resolve("quakes.dat"), List.of("#noshift",
                "32000001$0$" + t + "$0$" + t + "$50$Mw$100$1$USGS$38.3$142.4$Miyagi#$w$JP$2$0$0$0$0",
                "32000002$0$" + t + "$0$" + (t - 600) + "$25$ML$100$16$INGV$42.0$13.3$Abruzzo#$$IT$1$0$0$0$0",
                "32000003$" + deletedFlagOf32000003 + "$" + t + "$0$" + (t - 900) + "$40$ML$100$16$INGV$38.0$15.5$Sicily#$$IT$1$0$0$0$0"));
    }

    @BeforeClass
    public static void server() throws Exception {
        dir = Files.createTempDirectory("t2house");
        quakes(0);
        AppHost.startServer(dir);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void deletedDataCleanupAndCacheTrim() throws Exception {
        // Task 0 stores all three quakes, so each later task has rows to act on.
        AppHost.appStarted();
        MyApplication.scheduleTask(0);
        AppHost.workDone("t0", Duration.ofSeconds(30));
        assertEquals(3, AppHost.count("earthquakes", null));

        quakes(1); // the server has withdrawn 32000003
        MyApplication.scheduleTask(4);
        assertEquals("SUCCEEDED", AppHost.workDone("t4", Duration.ofSeconds(30)).name());
        assertEquals(0, AppHost.count("earthquakes", "uid=32000003"));

        // below the floor of the lowest alert magnitude (local alerts, 3.0) and not felt: dropped
        MyApplication.scheduleTask(11);
        assertEquals("SUCCEEDED", AppHost.workDone("t11", Duration.ofSeconds(30)).name());
        assertEquals(0, AppHost.count("earthquakes", "uid=32000002"));
        assertEquals(1, AppHost.count("earthquakes", "uid=32000001"));

        // the cache holds more than its limit: files older than 3 days go, newer ones stay
        File old = new File(AppHost.app().getCacheDir(), "old.d"), fresh = new File(AppHost.app().getCacheDir(), "fresh.d");
        // setLength makes the old file 9,000,000 bytes without writing them, enough to put the
        // cache over its limit.
        try (RandomAccessFile f = new RandomAccessFile(old, "rw")) {
            f.setLength(9_000_000);
        }
        Files.writeString(fresh.toPath(), "recent");
        // setLastModified returns false when it fails; its date is set four days back, one day
        // past the 3-day cutoff.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 4 * 86400000L));
        MyApplication.scheduleTask(12);
        assertEquals("SUCCEEDED", AppHost.workDone("t12", Duration.ofSeconds(30)).name());
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
