/*
 * Waits for the main screen to load quakes and at least three felt reports for quake 24100042,
 * then posts that quake's notification and starts the activity in the notification's content
 * intent, as a tap would. It checks the headline and report count in the view's text, the map
 * markers, the intents that the three buttons start, and that the map still delivers itself after
 * a stop and restart. Server start and WorkManager cleanup go through AppHost, as in the other
 * screen tests.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import app.activity.Notifications;
import app.data.Quake;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J20: the single quake view, opened from a quake notification's intent. */
@RunWith(RobolectricTestRunner.class)
public class SingleQuakeViewTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void notificationOpensTheQuakeWithItsReports() throws Exception {
        AppHost.mainScreenWithQuakes();
        // The wait's result is not asserted; it only holds the test until three reports are
        // stored, so the marker check below can expect the quake plus reports.
        AppHost.runUntil(() -> AppHost.count("quake_reports", "quakeid=24100042") >= 3, Duration.ofSeconds(20));
        Quake q = Quake.getByUid(24100042);
        Notifications.showNotification("M6.8", q.loc, 0, q.uid, (long) q.time, 68, false, false, null, null, null, q);
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is taken; its PendingIntent's saved intent is exactly what
        // a user's tap would send, so starting it reproduces that path.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        ActivityController<? extends Activity> c = AppHost.start(tap);
        Activity single = c.get();
        View root = single.getWindow().getDecorView();
        assertTrue(AppHost.texts(root), AppHost.texts(root).contains("Strong earthquake Mag. 6.8"));
        assertTrue(AppHost.texts(root), AppHost.texts(root).contains("40 felt reports"));

        // on its map: the quake and its felt reports
        MapView mv = AppHost.find(root, MapView.class, m -> true);
        // A one-element array lets the callback lambda store the map, since captured locals must
        // be effectively final.
        GoogleMap[] box = {null};
        mv.getMapAsync(m -> box[0] = m);
        // getMapAsync may answer later, so the check polls until the map has arrived and carries
        // at least three markers.
        assertTrue("quake and report markers", AppHost.runUntil(() -> box[0] != null && box[0].standInMarkers().size() >= 3, Duration.ofSeconds(20)));
        assertTrue(box[0].standInMarkers().stream().anyMatch(m -> String.valueOf(m.getTitle()).startsWith("M6.8")));

        // felt-report, source and share buttons
        single.findViewById(R.id.buttonDyfi2).performClick();
        // getNextStartedActivity removes the intent it returns, so each button's check reads the
        // intent that button has just started.
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(ActivityShakingReport.class.getName(), next.getComponent().getClassName());
        assertEquals(24100042, next.getIntExtra("quakeId", 0));
        single.findViewById(R.id.buttonList).performClick();
        next = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertTrue(next.getDataString(), next.getDataString().contains("24100042"));
        single.findViewById(R.id.buttonShare).performClick();
        assertTrue(shadowOf(AppHost.app()).getNextStartedActivity().toUri(0).contains("Miyagi"));

        // after a trip to another app the map still answers
        c.pause().stop().restart().start().resume();
        // A fresh holder, so the check cannot pass on the map delivered before the pause, stop and
        // restart.
        GoogleMap[] again = {null};
        mv.getMapAsync(m -> again[0] = m);
        assertTrue("map after return", AppHost.runUntil(() -> again[0] != null, Duration.ofSeconds(5)));
    }
}
