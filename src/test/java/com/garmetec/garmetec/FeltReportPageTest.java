/*
 * Opens the felt reports page of quake 24100042 from the main screen and checks its WebView: the
 * URL it loads, that a finished load hides the loading hint, that a link is passed to a VIEW
 * intent, and that a tap closes the page.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J22: the felt reports page of a quake, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FeltReportPageTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void feltReportsPageOfAQuake() throws Exception {
        MainActivity main = AppHost.mainScreen();
        main.openReport(true, 24100042, false);
        // startNext drives the activity that openReport started, so the page's views exist before
        // they are looked up.
        Activity page = AppHost.startNext().get();
        WebView web = page.findViewById(R.id.webPage);
        assertEquals("https://www.geoalerts.example/app/getEQfeltReports.php?quakeId=24100042", shadowOf(web).getLastLoadedUrl());

        // The page-finished callback is called directly, because Robolectric's WebView does not
        // load pages itself.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.loadingHint).getVisibility());
        // a link on the page opens outside the app
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.geoalerts.example/more"));
        // The link was overridden (the call returned true), so the page starts a VIEW intent for
        // it instead of loading it.
        Intent link = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.geoalerts.example/more", link.getDataString());
        // a tap on the page closes it
        web.performClick();
        // isFinishing turns true once the tap has made the page call finish().
        assertTrue(page.isFinishing());
    }
}
