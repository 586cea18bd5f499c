/*
 * Exercises push handling from end to end. The first start is walked through the welcome screen's
 * notification consent and the permission grant. The registration service the app started is then
 * run, and the stored topic set is checked. Data messages go into the messaging service through
 * push, and each posted notification is checked for its channel, its text and the activity it
 * opens. Later pushes check repeats, magnitude revisions, quiet hours, an older quake below M5, a
 * record the parser rejects and a quake near Etna. The notification count carries over from step
 * to step, so each expected number counts every push before it.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import com.garmetec.garmetec.FIREBASE.MyFirebaseMessagingService;
import com.garmetec.garmetec.FIREBASE.RegistrationIntentService;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J31: topic subscriptions, then quake, volcano news, tsunami and Pushy pushes turned into notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    /**
     * Fetched on each call; its shadow keeps every notification posted, and the checks read them
     * from there.
     */
    private static NotificationManager nm() {
        return (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** An FCM data message as delivered to the app's messaging service; the notifications posted afterwards. */
    private static List<Notification> push(int expected, String... keyValues) {
        // The intent carries the MESSAGING_EVENT action; the extras in keyValues are read in
        // pairs, key first and then value.
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int k = 0; k < keyValues.length; k += 2) i.putExtra(keyValues[k], keyValues[k + 1]);
        // messageCount is read before the call, so the wait ends only once this message has been
        // handled and the running total, not this push's own count, reaches expected.
        int before = MyFirebaseMessagingService.messageCount;
        // The service is built and started by hand with the intent, because Robolectric does not
        // run a service for a plain intent.
        Robolectric.buildService(MyFirebaseMessagingService.class, i).create().startCommand(0, 1);
        AppHost.runUntil(() -> MyFirebaseMessagingService.messageCount > before
                && shadowOf(nm()).getAllNotifications().size() >= expected, Duration.ofSeconds(3));
        // The extra 300 ms leaves time for a late or replacing post before the list is read; when
        // a push is meant to stay silent, the wait above simply times out after three seconds.
        AppHost.runUntil(() -> false, Duration.ofMillis(300));
        return shadowOf(nm()).getAllNotifications();
    }

    /**
     * Builds a "$"-separated record: uid first, the time twice, the magnitude times ten (62 gives
     * M6.2), the latitude, and a fixed longitude 142.4 that the Etna step swaps out with replace.
     */
    private static String quake(int uid, long time, int mag10, double lat) {
        return uid + "$0$" + time + "$0$" + time + "$" + mag10 + "$Mw$100$1$USGS$" + lat + "$142.4$Off the east coast of Honshu#$w$JP$3$0$1$0$0";
    }

    private static Intent opens(Notification n) {
        // The intent taken is the last one saved in the content PendingIntent, the one that opens
        // on top; with only one saved intent, that one is returned.
        Intent[] saved = shadowOf(n.contentIntent).getSavedIntents();
        return saved[saved.length - 1];
    }

    @Test
    public void pushesBecomeNotificationsThatOpenTheirScreens() throws Exception {
        // the user says OK to notifications on the first start, then "Allow" to the system's question
        MyApplication.putBooleanPref("quietMode", false);
        ActivityController<?> c = AppHost.follow(AppHost.launch(), WelcomeActivity.class, Duration.ofSeconds(20));
        assertTrue(AppHost.runUntil(() -> AppHost.openDialog() != null, Duration.ofSeconds(30)));
        AppHost.openDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.runUntil(() -> false, Duration.ofMillis(500));
        // The welcome screen must not finish before the permission answer arrives.
        assertFalse("Welcome waits for the answer", c.get().isFinishing());
        Intent ask = shadowOf(AppHost.app()).getNextStartedActivity();
        // The request comes as an activity intent, and its first permission name must be
        // POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        c.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        MainActivity main = (MainActivity) AppHost.follow(c, MainActivity.class, Duration.ofSeconds(20)).get();
        // Waits until the first load has stored news 5501, before the volcano news push with the
        // same uid below.
        AppHost.runUntil(() -> AppHost.count("news", "uid=5501") > 0, Duration.ofSeconds(30));

        // topic subscriptions: the registration service the app started
        Intent reg = shadowOf(AppHost.app()).getNextStartedService();
        // The service intent the app started is taken from the shadow and run below, as the system
        // is not there to run it.
        assertEquals(RegistrationIntentService.class.getName(), reg.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, reg).create().startCommand(0, 1);
        assertTrue(AppHost.runUntil(() -> MyApplication.topicsSubscribed, Duration.ofSeconds(10)));
        Set<String> topics = main.getSharedPreferences("standin_fcm", 0).getStringSet("topics", null);
        // The test expects exactly these five topics, and the set is compared as a whole.
        assertEquals(Set.of("general", "volcanoes", "earthquakes_medium", "earthquakes_M5", "tsunamis"), topics);

        // a quake M6.2 of a minute ago
        long now = System.currentTimeMillis() / 1000;
        // expected is 1 because this is the first notification of the run.
        List<Notification> all = push(1, "type", "eq", "quakeData", quake(99000001, now - 60, 62, 38.3));
        assertEquals(1, all.size());
        // The notification's id is the quake's uid.
        Notification n = shadowOf(nm()).getNotification(99000001);
        // An M6.2 quake posts on the c_m6 channel.
        assertEquals("c_m6", n.getChannelId());
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TITLE).startsWith("M6.2"));
        Intent eq = opens(n);
        assertEquals(ActivitySingleViewEQ.class.getName(), eq.getComponent().getClassName());
        assertEquals(99000001, eq.getIntExtra("uid", 0));
        // The quake is also written to the earthquakes table; the write can come after the
        // notification, so the test waits for it.
        assertTrue(AppHost.runUntil(() -> AppHost.count("earthquakes", "uid=99000001") == 1, Duration.ofSeconds(15)));

        // volcano news for Etna
        String etna = "1001$4$Erupting$5501$Etna: lava fountain at the South-East Crater$" + now + "$2$Lava fountain at Etna$https://www.lavaportal.example/news/5501.html$etna-fountain.jpg$3$Etna";
        // expected 2 is the running total after this push.
        push(2, "type", "volcanoNews", "encodedData", etna);
        // The notification id is the news uid, 5501.
        n = shadowOf(nm()).getNotification(5501);
        assertEquals("c_volcanoes", n.getChannelId());
        // The record's title "Etna: lava fountain at the South-East Crater" gives the notification
        // text after the volcano's name and colon.
        assertEquals("lava fountain at the South-East Crater", n.extras.getString(Notification.EXTRA_TEXT));
        Intent vn = opens(n);
        assertEquals(ActivityVolcanoNews.class.getName(), vn.getComponent().getClassName());
        assertEquals(5501, vn.getIntExtra("newsId", 0));

        // a tsunami alert: stored in the feed and notified on its channel, opening the alerts list
        String alert = "[{\"uid\":77,\"alertLevel\":3,\"title\":\"Tsunami threat\",\"summary\":\"Pacific coast\",\"pubDate\":" + now + "}]";
        // The tsunami payload is a JSON array with one alert, uid 77.
        push(3, "type", "tsunami_alert", "payload", alert);
        n = shadowOf(nm()).getNotification(77);
        assertEquals("channel_tsunamis", n.getChannelId());
        assertEquals(ActivityTsunamiAlerts.class.getName(), opens(n).getComponent().getClassName());
        // The alert is also stored in the tsunami_alerts table.
        assertEquals(1, AppHost.count("tsunami_alerts", "uid=77"));

        // a Pushy message broadcast: a plain notification opening the main screen
        main.sendBroadcast(new Intent("pushy.me").setPackage(main.getPackageName()).putExtra("title", "Hello").putExtra("message", "From Pushy"));
        // A fourth notification is the wait's sign that the broadcast was handled.
        AppHost.runUntil(() -> shadowOf(nm()).getAllNotifications().size() >= 4, Duration.ofSeconds(5));
        // The broadcast notification's id is not known, so it is found by its text.
        n = shadowOf(nm()).getAllNotifications().stream().filter(x -> "From Pushy".equals(x.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
        assertEquals(MainActivity.class.getName(), opens(n).getComponent().getClassName());
    
        // alert rules: the same message again (the other transport) and another agency's id for the same event stay silent
        push(5, "type", "eq", "quakeData", quake(99000001, now - 60, 62, 38.3));
        // The same time, place and magnitude under a new uid counts as the same event; expected 5
        // is never reached, so the wait times out.
        push(5, "type", "eq", "quakeData", quake(99000002, now - 60, 62, 38.3));
        // a revised magnitude: 0.1 is no news; 0.5 with magnitude updates on replaces the alert
        push(5, "type", "eq", "quakeData", quake(99000001, now - 60, 63, 38.3));
        // The count is still 4 after all three pushes.
        assertEquals(4, shadowOf(nm()).getAllNotifications().size());
        assertTrue(shadowOf(nm()).getNotification(99000001).extras.getString(Notification.EXTRA_TITLE).startsWith("M6.2"));
        // With magnitude updates on, the change from 6.2 to 6.7 (0.5) replaces the alert under the
        // same id, so the count stays 4.
        MyApplication.putBooleanPref("notifyMagUpdates", true);
        all = push(5, "type", "eq", "quakeData", quake(99000001, now - 60, 67, 38.3));
        assertEquals(4, all.size());
        assertTrue(shadowOf(nm()).getNotification(99000001).extras.getString(Notification.EXTRA_TITLE).startsWith(main.getString(R.string.d_739) + ": Mag 6.7 "));
        // quiet hours around now: the low-priority channel
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        MyApplication.putBooleanPref("quietMode", true);
        MyApplication.putIntPref("sleepAfter", hour);
        // The quiet window runs from the current hour to two hours later; % 24 wraps it, so hour
        // 23 ends at 1.
        MyApplication.putIntPref("sleepUntil", (hour + 2) % 24);
        // An M5.8 quake of two minutes ago during quiet hours is the fifth notification.
        all = push(5, "type", "eq", "quakeData", quake(99000003, now - 120, 58, 40.1));
        assertEquals(5, all.size());
        assertEquals("channel_low_priority", shadowOf(nm()).getNotification(99000003).getChannelId());
        // a quake of 3 hours ago below M5 is stored but not notified
        assertEquals(5, push(6, "type", "eq", "quakeData", quake(99000004, now - 3 * 3600, 45, 41.0)).size());
        // The M4.5 quake of three hours ago posts nothing, but it is still stored.
        assertTrue(AppHost.runUntil(() -> AppHost.count("earthquakes", "uid=99000004") == 1, Duration.ofSeconds(15)));
        // a record the parser rejects (M10.0) does not lose the quake after it
        assertEquals(6, push(6, "type", "eq", "quakeData", quake(99000005, now - 60, 100, 42.0) + "\n" + quake(99000006, now - 240, 55, 43.0)).size());
        // The M10.0 record (mag10 100) is dropped, and the M5.5 quake after it on the next line is
        // both notified, making six, and stored.
        assertTrue(AppHost.runUntil(() -> AppHost.count("earthquakes", "uid=99000006") == 1, Duration.ofSeconds(15)));
        // a pushed quake by Etna: its single view shows the distance to the volcano
        push(7, "type", "eq", "quakeData", quake(99000007, now - 60, 61, 37.77).replace("$142.4$", "$14.999$"));
        // The notification's intent is started as an activity, and the texts of its whole window
        // are searched.
        View root = AppHost.start(opens(shadowOf(nm()).getNotification(99000007))).get().getWindow().getDecorView();
        assertTrue(AppHost.texts(root), AppHost.texts(root).contains("Distance to the volcano: 2.2 km"));
    }
}
