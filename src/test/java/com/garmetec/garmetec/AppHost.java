package com.garmetec.garmetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import androidx.work.impl.WorkManagerImpl;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.server.StandInServer;

/**
 * The host's part for the start and the tests (what Android does around the app): the stand-in server with the
 * app.server.url setting pointing at it, the launcher intent, starting the activities that the app asks for,
 * and time passing on the main looper while WorkManager's threads work.
 */
public final class AppHost {
    public static StandInServer server;

    public static void startServer() throws Exception {
        if (server == null) {
            server = StandInServer.start(0, null);
            System.setProperty("app.server.url", server.baseUrl());
        }
    }

    /** The stand-in server on a data dir of the test's own (what it lacks comes from stubs/server/data). */
    public static void startServer(java.nio.file.Path dataDir) throws Exception {
        server = StandInServer.start(0, dataDir);
        System.setProperty("app.server.url", server.baseUrl());
    }

    /** The app's start step as its screens run it (AppInitializer: DbManager checks the DB, dbStateCode 63). */
    public static void appStarted() {
        boolean[] started = {false};
        app.activity.AppInitializer.runWhenStarted(app(), () -> started[0] = true);
        runUntil(() -> started[0], Duration.ofSeconds(30));
    }

    /** Lets time pass until the work queued under a scheduleWork tag ("t0", "t3_u42", "upd") has finished; its state. */
    public static androidx.work.WorkInfo.State workDone(String tag, Duration max) throws Exception {
        androidx.work.WorkInfo.State[] st = {null};
        runUntil(() -> false, Duration.ofMillis(300)); // the enqueue itself lands on WorkManager's thread
        runUntil(() -> {
            boolean done = true;
            try {
                for (androidx.work.WorkInfo wi : androidx.work.WorkManager.getInstance(app()).getWorkInfosByTag(tag).get()) {
                    st[0] = wi.getState();
                    done &= st[0].isFinished();
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return done && st[0] != null;
        }, max);
        return st[0];
    }

    /**
     * Android's ResultReceiver.send runs onReceiveResult on the receiver's Handler (the workers' results reach the
     * screens on the main thread); Robolectric's own shadow calls it at once on the sender's thread. A test whose
     * screen gets worker results sees them as on Android: robolectric.properties installs this shadow for every test.
     */
    @org.robolectric.annotation.Implements(android.os.ResultReceiver.class)
    public static class MainThreadResultReceiver {
        @org.robolectric.annotation.RealObject android.os.ResultReceiver real;

        @org.robolectric.annotation.Implementation
        protected void send(int code, android.os.Bundle data) {
            android.os.Handler h = org.robolectric.util.ReflectionHelpers.getField(real, "mHandler");
            Runnable r = () -> org.robolectric.util.ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, code),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, data));
            if (h != null) h.post(r);
            else r.run();
        }
    }

    /** WorkManager's instance is static and outlives the application of one test. */
    public static void forgetWorkManager() throws Exception {
        WorkManagerImpl.setDelegate(null);
        Field f = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets time pass on the main looper, in real time too, until done says so or the time is up. */
    public static boolean runUntil(BooleanSupplier done, Duration max) {
        long end = System.currentTimeMillis() + max.toMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /** The launcher's tap: the MAIN/LAUNCHER activity of the app's manifest. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app(), ri.activityInfo.name);
        return start(intent);
    }

    /** The launcher's intent carrying the extras of another intent (a notification's, a widget's). */
    public static ActivityController<? extends Activity> launch(Intent extras) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        intent.setClassName(app(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return start(intent.putExtras(extras));
    }

    /** Starts the activity an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Follows the activities the app starts until one of the given class runs. */
    public static <T extends Activity> ActivityController<? extends Activity> follow(ActivityController<? extends Activity> c, Class<T> target, Duration max) throws Exception {
        long end = System.currentTimeMillis() + max.toMillis();
        while (!target.isInstance(c.get()) && System.currentTimeMillis() < end) {
            Intent[] next = new Intent[1];
            runUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null || openDialog() != null,
                    Duration.ofMillis(end - System.currentTimeMillis()));
            AlertDialog d = openDialog();
            if (next[0] == null && d != null) {
                // the user's answer to a question on the way: the dialog's second choice ("Skip") where it has one
                Button b = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                (b != null && b.getVisibility() == View.VISIBLE ? b : d.getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
                continue;
            }
            if (next[0] == null) break;
            c = start(next[0]);
        }
        return c;
    }

    /** From the launcher to the main screen, with the server's quakes stored. */
    public static MainActivity mainScreen() throws Exception {
        ActivityController<? extends Activity> c = follow(launch(), MainActivity.class, Duration.ofSeconds(60));
        runUntil(() -> count("earthquakes", "deleted=0") > 0, Duration.ofSeconds(30));
        return (MainActivity) c.get();
    }

    /** Starts the activity the app asked for last (after a tap), as Android would; null if none. */
    public static ActivityController<? extends Activity> startNext() throws Exception {
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : start(next);
    }

    /**
     * mainScreen(), and where the first run's welcome screen timed out before its volcano progress passed 50% (it
     * only then asks for the quake feed; a slow host), the user's refresh (requestUpdates) that loads the quakes.
     */
    public static MainActivity mainScreenWithQuakes() throws Exception {
        MainActivity main = mainScreen();
        if (count("earthquakes", "deleted=0") == 0) {
            main.requestUpdates(true);
            runUntil(() -> count("earthquakes", "deleted=0") > 0, Duration.ofSeconds(30));
        }
        return main;
    }

    /** The first shown view under root of the given class that passes test (depth first); null if none. */
    public static <V extends View> V find(View root, Class<V> cls, java.util.function.Predicate<V> test) {
        if (cls.isInstance(root) && root.isShown() && test.test(cls.cast(root))) return cls.cast(root);
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                V v = find(((android.view.ViewGroup) root).getChildAt(i), cls, test);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The texts of the shown TextViews under root, " | "-separated. */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        find(root, android.widget.TextView.class, t -> {
            if (t.getText().length() > 0) sb.append(t.getText()).append(" | ");
            return false;
        });
        return sb.toString();
    }

    /** Saves what root shows (laid out at 480x800) as a PNG, to look at. */
    public static void shot(View root, String file) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(file)) {
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /**
     * The device as WorkManager's constraints see it on a phone in use: a validated Wi-Fi network and a battery that
     * is not low (Robolectric reports neither, so work with constraints, e.g. the periodic tasks, would never run).
     * Call before the app schedules such work.
     */
    public static void deviceOnline() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        for (int cap : new int[]{android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET, android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED}) shadowOf(caps).addCapability(cap);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100).putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** The location service reports a fix from this provider, now. */
    public static void locationFix(String provider, double lat, double lon) {
        android.location.Location fix = new android.location.Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    public static AlertDialog openDialog() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    public static int count(String table, String where) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("voldis.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + (where == null ? "" : " WHERE " + where), null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

}
