/*
 * Takes the report menu item through the location permission flow on the main screen. With no
 * permission, the first press starts the system permission request. The test feeds back a refusal,
 * which must leave notifications on. The next press shows a "Repair" dialog, and its positive
 * button opens the app's details settings. After the permissions are granted and a network fix is
 * injected, LocationHelper2 must report a fix and the longitude must be stored in the preferences.
 * A last press then starts the shaking report form.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import app.activity.AppInitializer;
import app.activity.LocationHelper2;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** J35: the report button's location flow: permission question, settings way after a refusal, grant, a fix through the fused stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void reportButtonAsksForLocationAndUsesTheFix() throws Exception {
        // With first_run_done set, the launch is followed to MainActivity, waiting up to 20 s each
        // for it and for initialization.
        MyApplication.putBooleanPref("first_run_done", true);
        MainActivity main = (MainActivity) AppHost.follow(AppHost.launch(), MainActivity.class, Duration.ofSeconds(20)).get();
        AppHost.runUntil(AppInitializer::isInitialized, Duration.ofSeconds(20));
        // Drops the activity starts recorded during start-up, so the next getNextStartedActivity
        // returns the one the report item starts.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        RoboMenuItem report = new RoboMenuItem(R.id.action_refresh);

        // never asked: the system question
        main.onOptionsItemSelected(report);
        Intent ask = shadowOf(AppHost.app()).getNextStartedActivity();
        // Robolectric records a permission request as an activity start whose extra lists the
        // requested names; the first name must be coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // Set to true just before the refusal, so the assertion below shows that the refusal left
        // it unchanged.
        MyApplication.putBooleanPref("showNotifications", true);
        // -1 is PackageManager.PERMISSION_DENIED, delivered with request code 0.
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{-1});
        assertTrue("the location answer leaves notifications on", MyApplication.getBoolPref("showNotifications"));
        // asked and refused for good: a dialog leading to the app's settings
        main.onOptionsItemSelected(report);
        AlertDialog d = AppHost.openDialog();
        assertEquals("titled for the repair it leads to", "Repair", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs queued main-looper work, so the settings activity start is recorded before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(AppHost.app()).getNextStartedActivity().getAction());

        // granted: location updates start; a fix from the location service reaches the app
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // 0 is PackageManager.PERMISSION_GRANTED; the grant above makes the system's own
        // permission check agree with this result.
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        AppHost.locationFix(LocationManager.NETWORK_PROVIDER, 46.5, 8.25);
        // The fix arrives after the injection rather than at once, so the test waits up to 5 s for
        // it.
        assertTrue("fix taken", AppHost.runUntil(() -> LocationHelper2.hasGoogleFix, Duration.ofSeconds(5)));
        assertEquals(46.5, LocationHelper2.getLatitude(), 1e-9);
        assertEquals(8.25, MyApplication.getDoublePref("lastLon"), 1e-9);

        // now the report button opens the report form
        main.onOptionsItemSelected(report);
        assertEquals(ActivityShakingReport.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
