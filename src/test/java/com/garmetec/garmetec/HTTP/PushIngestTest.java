package com.garmetec.garmetec.HTTP;

import static com.garmetec.garmetec.AppHost.count;
import static com.garmetec.garmetec.AppHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.garmetec.garmetec.AppHost;
import com.garmetec.garmetec.FIREBASE.MyFirebaseMessagingService;
import com.garmetec.garmetec.MyApplication;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J14: the quakes a push carries are stored by EqIngestWorker, which the push handler enqueues. */
@RunWith(RobolectricTestRunner.class)
public class PushIngestTest {

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void quakePushStoredWithoutOpeningTheApp() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // a new quake, a second source's reading of it, and one older than the time span shown (a day)
        String data = "25000001$0$" + now + "$0$" + (now - 120) + "$52$Mw$100$1$USGS$38.3$142.4$Off the east coast of Honshu#$w$JP$3$0$1$0$0\n"
                + "25000002$0$" + now + "$25000001$" + (now - 110) + "$51$mb$120$2$EMSC\n"
                + "25000003$0$" + now + "$0$" + (now - 3 * 86400) + "$48$Mw$100$1$USGS$36.1$140.2$Ibaraki#$$JP$3$0$1$0$0";
        AppHost.appStarted(); // the start's database check, then one that failed: the push's worker checks it again
        MyApplication.putIntPref("dbStateCode", -1);
        app.data.DbManager.initialize(); // a volcano 1.4 km off the first quake
        app.data.DbManager.getInstance().getDatabase().execSQL("INSERT INTO volcanoes (uid, name, lat, lon) VALUES (7001, 'Near', 38.31, 142.41)");
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", "eq").putExtra("transport", "fcm").putExtra("quakeData", data);
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        assertTrue("quake and its reading stored", runUntil(() -> count("earthquakes", "uid IN (25000001, 25000002)") == 2, Duration.ofSeconds(30)));
        assertEquals(1, count("earthquakes", "uid=25000002 AND parentid=25000001"));
        assertEquals("nearest volcano kept", 1, count("earthquakes", "uid=25000001 AND volcano=7001 AND volcanodist BETWEEN 1 AND 2"));
        assertEquals("too old for the list", 0, count("earthquakes", "uid=25000003"));
        assertTrue("database found healthy again", MyApplication.isDbHealthy());
    }
}
