/*
 * Shows a legend page in a WebView. The page path depends on the app flavour and a language
 * prefix, and the page loads straight from the network. The loading overlay hides when the page
 * finishes or fails, and every link goes to an outside app. Tapping the frame, or the WebView once
 * a page has finished, closes the activity.
 */
package com.garmetec.garmetec;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import app.activity.BaseActivity;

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

public class ActivityWebviewLegend extends BaseActivity {
    private WebView webView;
    private String legendUrl;
    private View loadingView;

    /**
     * A single listener instance is shared by the frame and the WebView, so a tap on either one
     * calls finish().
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

        // Determine URL based on app type
        legendUrl = MyApplication.isAllQuakes()
                ? "https://www.volcanoesandearthquakes.com/" + MyApplication.getLanguagePathPrefix() + "app/legend-quakes.html"
                : "https://www.volcanoesandearthquakes.com/" + MyApplication.getLanguagePathPrefix() + "app/legend.html";

        setContentView(R.layout.activity_webview_legend);
        setTitle(getString(R.string.legend));

        // Close on tap
        findViewById(R.id.fromMainFrag).setOnClickListener(closeListener);

        // Initialize views
        webView = findViewById(R.id.webView14);
        loadingView = findViewById(R.id.llLoadingOverlay);

        // Apply dark mode if supported
        if (WebViewFeature.isFeatureSupported("FORCE_DARK") && MyApplication.isDarkMode(this)) {
            // Forced dark is applied only when the WebView supports the feature and the app is in
            // dark mode; otherwise the page keeps its default rendering.
            WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
        }

        // WebView client: handle clicks, errors, and intercept all links
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // On success, the overlay gives way to the WebView.
                webView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                // The WebView gets its close-on-tap listener only after a page has finished; the
                // frame's listener is already active during loading.
                webView.setOnClickListener(closeListener);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // An error also reveals the WebView and hides the overlay, so a failed load never
                // leaves the spinner showing.
                webView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any non-null URL is sent to an outside app and returns true, so the WebView
                // never navigates away from the legend; a null URL returns false and the WebView
                // handles it.
                if (url != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this link; stay on the current page.
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The request-based error callback forwards to the older overload, so both error
                // paths share the same overlay-hiding code.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        });

        // WebChromeClient: handle JS alerts
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                MyApplication.showToast(message, 3000);
                // The alert text appears as a toast for 3000 ms, and super then applies the
                // default alert handling.
                return super.onJsAlert(view, url, message, result);
            }
        });

        // Enable JS and zoom
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Load legend
        webView.loadUrl(legendUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((FrameLayout) findViewById(R.id.fromMainFrag)).removeAllViews();
        // The frame's child views are removed before the WebView is destroyed.
        webView.destroy();
    }
}
