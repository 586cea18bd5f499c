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
final class AppHost {
    static StandInServer server;

    static void startServer() throws Exception {
        if (server == null) {
            server = StandInServer.start(0, null);
            System.setProperty("app.server.url", server.baseUrl());
        }
    }

    /** WorkManager's instance is static and outlives the application of one test. */
    static void forgetWorkManager() throws Exception {
        WorkManagerImpl.setDelegate(null);
        Field f = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets time pass on the main looper, in real time too, until done says so or the time is up. */
    static boolean runUntil(BooleanSupplier done, Duration max) {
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
    static ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app(), ri.activityInfo.name);
        return start(intent);
    }

    /** Starts the activity an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Follows the activities the app starts until one of the given class runs. */
    static <T extends Activity> ActivityController<? extends Activity> follow(ActivityController<? extends Activity> c, Class<T> target, Duration max) throws Exception {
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

    static AlertDialog openDialog() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static int count(String table, String where) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("voldis.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + (where == null ? "" : " WHERE " + where), null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
