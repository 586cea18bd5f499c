/*
 * Fills in a felt report for quake 24100000 while app.server.url points at a server that has
 * already been stopped, so both the save and the photo submission stay on the device. The test
 * then points the address back and destroys the form. It waits for the running server to receive
 * the report, marked as sent from the background, and a photo tied to that report's id. tearDown
 * restores the property, so a failure partway through does not leave later tests pointed at the
 * stopped server.
 */
package com.garmetec.garmetec.HTTP;

import static com.garmetec.garmetec.AppHost.count;
import static com.garmetec.garmetec.AppHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.EditText;
import com.garmetec.garmetec.AppHost;
import com.garmetec.garmetec.R;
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
import org.robolectric.android.controller.ActivityController;
import standin.server.StandInServer;

/** J13: a felt report and its photo, saved while the server is unreachable, are sent by the periodic task 20. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the form shows the photo: ImageView decodes its file
public class MediaWorkTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        System.setProperty("app.server.url", AppHost.server.baseUrl());
        AppHost.forgetWorkManager();
    }

    @Test
    public void pendingReportAndPhotoSentInTheBackground() throws Exception {
        // Connectivity, both location permissions and a GPS fix at 38.19, 15.55 are all set before
        // the form opens.
        AppHost.deviceOnline();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppHost.locationFix(LocationManager.GPS_PROVIDER, 38.19, 15.55);
        AppHost.mainScreen().openReport(false, 24100000, false);
        ActivityController<? extends Activity> c = AppHost.startNext();
        Activity form = c.get();

        // the server can't be reached while the user saves the report and submits a photo
        StandInServer gone = StandInServer.start(0, null);
        // Stopping the server just after starting it leaves a base URL where nothing answers.
        gone.stop();
        System.setProperty("app.server.url", gone.baseUrl());
        form.findViewById(R.id.radio3).performClick();
        ((EditText) form.findViewById(R.id.txtComments)).setText("Windows rattled");
        form.findViewById(R.id.btnSaveReport).performClick();
        // The error line appearing shows the send failed, yet the report is still stored with uid
        // 0.
        assertTrue("saved, not sent", runUntil(() -> form.findViewById(R.id.txtReportError).isShown(), Duration.ofSeconds(20)));
        assertEquals(1, count("own_reports", "uid=0 AND deleted=0"));
        // Editing the saved report brings back the controls, including the gallery button.
        form.findViewById(R.id.btnEditReport).performClick();
        form.findViewById(R.id.btnShowGallery).performClick();
        // The gallery is started for a result; this same intent is handed back below with the
        // photo's Uri.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        File photo = File.createTempFile("felt", ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3});
        // receiveResult delivers the temp file's Uri as if the gallery had returned it.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        form.findViewById(R.id.submitStep).performClick();
        // Submitting asks for confirmation in a dialog, and its positive button goes ahead.
        AppHost.openDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("photo queued, not sent", runUntil(() -> form.findViewById(R.id.upload_status).getVisibility() == android.view.View.VISIBLE, Duration.ofSeconds(10)));

        // back online; leaving the form queues the periodic sync (task 20)
        System.setProperty("app.server.url", AppHost.server.baseUrl());
        // The address is restored before the form is destroyed, so the task queued by leaving the
        // form reaches the running server.
        c.pause().stop().destroy();
        // Besides the server's record, the local row must now have a positive uid, unlike the 0 it
        // had when saved offline.
        assertTrue("report sent", runUntil(() -> !AppHost.server.ownReports().isEmpty() && count("own_reports", "status=3 AND uid>0") == 1, Duration.ofSeconds(30)));
        Map<String, String> posted = AppHost.server.ownReports().values().iterator().next();
        assertEquals("Windows rattled", posted.get("comment"));
        assertEquals("background", posted.get("sentFrom"));
        assertTrue("photo sent", runUntil(() -> !AppHost.server.media().isEmpty() && count("media", "status=3") == 1, Duration.ofSeconds(30)));
        // The photo's reportId must equal the id the server recorded for the report.
        assertEquals(posted.get("id"), AppHost.server.media().values().iterator().next().get("reportId"));
    }
}
