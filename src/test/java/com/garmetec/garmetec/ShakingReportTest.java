package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.DrawerItem;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** J21: the felt report form, from a quake on the main screen to the stand-in server and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the form shows the photo: ImageView decodes its file
public class ShakingReportTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void reportFeltQuakeWithPhotoThenDelete() throws Exception {
        // the user is in Messina, 40 km from the newest quake (24100000, Strait of Messina)
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppHost.locationFix(LocationManager.GPS_PROVIDER, 38.19, 15.55);
        MainActivity main = AppHost.mainScreen();
        main.openReport(false, 24100000, false);
        Activity form = AppHost.startNext().get();
        // a tap on the form's background leaves the form open
        tap(form.findViewById(R.id.txtTitle));
        assertFalse(form.isFinishing());

        form.findViewById(R.id.radio3).performClick();
        ((EditText) form.findViewById(R.id.txtComments)).setText("Doors rattled");
        form.findViewById(R.id.btnSaveReport).performClick();
        assertTrue("result panel", AppHost.runUntil(() -> form.findViewById(R.id.resultPanel).getVisibility() == View.VISIBLE
                && !AppHost.server.ownReports().isEmpty(), Duration.ofSeconds(20)));
        Map<String, String> posted = AppHost.server.ownReports().values().iterator().next();
        assertEquals("3", posted.get("experience"));
        assertEquals("Doors rattled", posted.get("comment"));
        assertEquals("24100000", posted.get("quakeId"));
        // the result names the quake that the report matched
        assertTrue(form.findViewById(R.id.txtQuakeMatch).isShown());
        assertEquals(1, AppHost.count("own_reports", "deleted=0 AND status=3 AND quakeid=24100000 AND uid=" + posted.get("id")));
        assertEquals(1, AppHost.count("earthquakes", "uid=24100000 AND felt_it=1"));

        // edit again, add a photo through the picker and submit it, agreeing to publication when asked
        form.findViewById(R.id.btnEditReport).performClick();
        assertTrue(form.findViewById(R.id.txtComments).isShown() && form.findViewById(R.id.btnShowGallery).isShown());
        form.findViewById(R.id.btnShowGallery).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = File.createTempFile("felt", ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3});
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(1, AppHost.count("media", null));
        form.findViewById(R.id.submitStep).performClick();
        AppHost.openDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("photo uploaded", AppHost.runUntil(() -> !AppHost.server.media().isEmpty()
                && AppHost.count("media", "status=3") == 1, Duration.ofSeconds(20)));
        assertEquals(posted.get("id"), AppHost.server.media().values().iterator().next().get("reportId"));
        // and the edited report submitted: the result again
        assertTrue(form.findViewById(R.id.fullScreenSubmitStep1).isShown());
        form.findViewById(R.id.fullScreenSubmitStep1).performClick();
        assertTrue("result panel", AppHost.runUntil(() -> form.findViewById(R.id.resultPanel).isShown(), Duration.ofSeconds(20)));

        // delete the report: gone on the server and on the device
        ShadowDialog.reset();
        form.findViewById(R.id.txtLinkDeleteReport2).performClick();
        AppHost.openDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("deleted on server", AppHost.runUntil(() -> AppHost.server.ownReports().isEmpty(), Duration.ofSeconds(20)));
        assertEquals(0, AppHost.count("own_reports", "deleted=0"));
        assertEquals(0, AppHost.count("earthquakes", "felt_it=1"));
        assertTrue(form.isFinishing());

        // "I felt it" from the drawer, no quake: the time is asked for and sent
        for (int i = 0; i < main.drawerList.getAdapter().getCount(); i++) {
            if (((DrawerItem) main.drawerList.getAdapter().getItem(i)).getTitle().equals(main.getString(R.string.action_refresh))) main.drawerList.performItemClick(null, i, i);
        }
        Activity felt = AppHost.startNext().get();
        assertTrue(felt.findViewById(R.id.radioTime1).isShown());
        // the choice labelled "About 3 minutes ago" sends that time
        AppHost.find(felt.getWindow().getDecorView(), android.widget.RadioButton.class, b -> b.getText().toString().equals(felt.getString(R.string.sr_time_3m))).performClick();
        felt.findViewById(R.id.radio3).performClick();
        felt.findViewById(R.id.btnSaveReport).performClick();
        assertTrue("sent", AppHost.runUntil(() -> !AppHost.server.ownReports().isEmpty(), Duration.ofSeconds(20)));
        long quakeTime = Long.parseLong(AppHost.server.ownReports().values().iterator().next().get("quakeTime"));
        assertEquals(180, System.currentTimeMillis() / 1000 - quakeTime, 25);
    }

    /** The user's tap: a touch down and up at the middle of the view. */
    private static void tap(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
