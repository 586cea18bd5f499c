package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowDialog;

/** J21: the felt report form, from a quake on the main screen to the stand-in server and back. */
@RunWith(RobolectricTestRunner.class)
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

        form.findViewById(R.id.radio3).performClick();
        ((EditText) form.findViewById(R.id.txtComments)).setText("Doors rattled");
        form.findViewById(R.id.btnSaveReport).performClick();
        assertTrue("result panel", AppHost.runUntil(() -> form.findViewById(R.id.resultPanel).getVisibility() == View.VISIBLE
                && !AppHost.server.ownReports().isEmpty(), Duration.ofSeconds(20)));
        Map<String, String> posted = AppHost.server.ownReports().values().iterator().next();
        assertEquals("3", posted.get("experience"));
        assertEquals("Doors rattled", posted.get("comment"));
        assertEquals("24100000", posted.get("quakeId"));
        assertEquals(1, AppHost.count("own_reports", "deleted=0 AND status=3 AND quakeid=24100000 AND uid=" + posted.get("id")));
        assertEquals(1, AppHost.count("earthquakes", "uid=24100000 AND felt_it=1"));

        // edit again, add a photo through the picker and submit it, agreeing to publication when asked
        form.findViewById(R.id.btnEditReport).performClick();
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

        // delete the report: gone on the server and on the device
        ShadowDialog.reset();
        form.findViewById(R.id.txtLinkDeleteReport).performClick();
        AppHost.openDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("deleted on server", AppHost.runUntil(() -> AppHost.server.ownReports().isEmpty(), Duration.ofSeconds(20)));
        assertEquals(0, AppHost.count("own_reports", "deleted=0"));
        assertEquals(0, AppHost.count("earthquakes", "felt_it=1"));
        assertTrue(form.isFinishing());
    }
}
