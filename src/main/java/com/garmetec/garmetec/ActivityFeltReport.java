/*
 * Shows an earthquake web page in a WebView: the felt-reports page, or the quake report page with
 * the device position appended when the showReports extra is false. onCreate reads the extras,
 * sets up both WebView clients and loads exactly one URL. The loading hint stays up until the page
 * finishes or fails to load. Links tapped inside the page go to other apps instead of loading
 * here, and a tap on the header or on the loaded page closes the activity.
 */
package com.garmetec.garmetec;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import app.activity.BaseActivity;
import app.activity.LocationHelper2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class ActivityFeltReport extends BaseActivity {

    private  WebView webView;
    private  View loadingView;
    /**
     * Shared by the header and, once the page has loaded, by the WebView itself, so a tap on
     * either closes the screen.
     */
    private final View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() is dereferenced directly, so the activity must be started with an extras
        // bundle; a missing eqUid falls back to 0.
        int eqUid = getIntent().getExtras().getInt("eqUid", 0);
        boolean showReports = getIntent().getExtras().getBoolean("showReports", true);
        setContentView(R.layout.activity_eq_report);

        findViewById(R.id.header).setOnClickListener(closeListener);
        webView = (WebView)findViewById(R.id.webPage);
        loadingView = findViewById(R.id.loadingHint);

        // Dark rendering is forced only for the felt-reports page, and only when the WebView
        // supports it and the app is in dark mode.
        if(showReports && WebViewFeature.isFeatureSupported("FORCE_DARK") && MyApplication.isDarkMode(this)){
            WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                webView.setOnClickListener(closeListener);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url!=null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this link; stay on the current page.
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                // Passes the newer callback's values to the legacy overload, so both callback
                // paths show the WebView and hide the loading hint.
                onReceivedError(view, webResourceError.getErrorCode(), webResourceError.getDescription().toString(),
                        webResourceRequest.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                MyApplication.showToast(message,3000);
                return super.onJsAlert(view, url, message, result);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        String theUrl;
        if(!showReports) {
            theUrl = "https://www.geoalerts.example/app/earthquake-report.php?quakeId=" + eqUid+"&source=App";
            double lat = LocationHelper2.getLatitude();
            double lng = LocationHelper2.getLongitude();
            // A latitude of exactly 0 is treated as no fix, and no fragment is added. Otherwise
            // lat 35.5 and lng 139.7, for example, give the fragment #35.5x139.7.
            if(lat!=0){
                theUrl+="#"+lat+"x"+lng;
            }
        }
        else
            theUrl = "https://www.geoalerts.example/app/getEQfeltReports.php?quakeId=" + eqUid;
        webView.loadUrl(theUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy: it clears the header's children and then destroys the
        // WebView. The header must be a FrameLayout for this cast to work.
        FrameLayout layout = (FrameLayout) findViewById(R.id.header);
        layout.removeAllViews();
        webView.destroy();
    }
}
