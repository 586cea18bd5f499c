/*
 * Drives the app's web screens under Robolectric with the night qualifier, against a test server
 * started once for the class. The info page must reach its WebView as HTML data with its own URL
 * as base and leave a cache file. A missing page must end in the load-failed status. The legend
 * loads by URL and sends other links to an outside activity.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** J30: the info page (fetched, cached, dark CSS in the dark theme), a page that fails, and the legend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "night")
public class WebPagesTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void infoPageFailedPageAndLegend() throws Exception {
        MainActivity main = AppHost.mainScreen();
        ActivityWebview info = (ActivityWebview) UpgradeTest.drawer(main, R.string.tabInfo);
        String url = "https://www.geodata.example/app/info.html";
        WebView web = info.findViewById(R.id.webView1);
        ShadowWebView sw = shadowOf(web);
        // Content arrives through loadDataWithBaseURL, not loadUrl, so the wait is on the shadow's
        // last such call.
        assertTrue(AppHost.runUntil(() -> sw.getLastLoadDataWithBaseURL() != null, Duration.ofSeconds(15)));
        assertEquals(url, sw.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(sw.getLastLoadDataWithBaseURL().data.contains("<html"));
        assertFalse(info.findViewById(R.id.llLoadingOverlay).isShown());
        assertTrue(new File(info.getCacheDir(), url.replace('/', '-') + ".d").exists());
        // the WebView reports the page done: the dark theme gets its CSS
        sw.getWebViewClient().onPageFinished(web, url);
        // Robolectric runs no page, so onPageFinished only fires through the call above; the
        // shadow keeps just the latest evaluated script.
        assertTrue(sw.getLastEvaluatedJavascript().contains("vd-dark-fallback"));

        // a page the server doesn't have, with no cached copy: the overlay says so
        ActivityWebview missing = (ActivityWebview) AppHost.start(new Intent(main, ActivityWebview.class)
                .putExtra("URL", "https://www.geodata.example/app/missing.pdf")).get();
        TextView status = missing.findViewById(R.id.tvStatus);
        // getText gives a CharSequence, hence contentEquals rather than equals.
        assertTrue(AppHost.runUntil(() -> missing.getString(R.string.load_failed).contentEquals(status.getText()), Duration.ofSeconds(15)));

        // legend: loaded in place; links leave for the browser
        ActivityWebviewLegend legend = (ActivityWebviewLegend) UpgradeTest.drawer(main, R.string.legend);
        WebView lw = legend.findViewById(R.id.webView14);
        assertTrue(shadowOf(lw).getLastLoadedUrl().endsWith("/app/legend.html"));
        // The legend's overlay hides only after this hand-fired finish event.
        shadowOf(lw).getWebViewClient().onPageFinished(lw, shadowOf(lw).getLastLoadedUrl());
        assertFalse(legend.findViewById(R.id.llLoadingOverlay).isShown());
        // True means the WebView does not load the link itself.
        assertTrue(shadowOf(lw).getWebViewClient().shouldOverrideUrlLoading(lw, "https://example.org/x"));
        assertEquals("https://example.org/x", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
    }
}
