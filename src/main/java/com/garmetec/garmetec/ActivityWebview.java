package com.garmetec.garmetec;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.helpers.DiagnosticReport;
import app.net.HttpClient;

import java.lang.ref.WeakReference;

public class ActivityWebview extends BaseActivity {
    private WebView webView;
    private LinearLayout overlayLayout;
    private View.OnClickListener fallbackClickListener;
    private String pageUrl = "https://www.garmetec.com/";

    /**
     * Injects a CSS override into a WebView to force a dark theme when the app is in dark mode.
     *
     * This method only modifies the WebView if:
     * 1. The app is configured for dark mode.
     * 2. The WebView is not null.
     *
     * The CSS is injected once per page via JavaScript.
     * Images, videos, and canvas elements get no filter applied.
     *
     * @param context Activity context used to determine dark mode status.
     * @param webView WebView instance to apply the CSS override.
     */
    public static void injectDarkFallbackCss(Context context, WebView webView) {
        if (!MyApplication.isDarkMode(context) || webView == null) return; // Only inject CSS if dark mode is active and WebView exists
        webView.evaluateJavascript(
                "(function(){" +
                        "var st=document.getElementById('vd-dark-fallback');" + // Avoid re-injecting
                        "if(st) return;" +
                        "st=document.createElement('style');" +
                        "st.id='vd-dark-fallback';" +
                        "st.innerHTML=':root{ " +
                        "--bg:#121212; " +
                        "--bg-light:#222;" +
                        "--fg:#eaeaea;" +
                        "--muted:#b3b3b3;" +
                        "--link:#9ecbff;" +
                        "--divider:#444;" +
                        "--brand:#bb202a;" +
                        "--btn-hover:#8e1820;" +
                        "--border-blue:rgb(207, 226, 255);" +
                        "--accent-info-bg:#214d2a;" +
                        "--accent-info-fg:#d6f3dc;" +
                        "--box-bg:#1b1b1b;" +
                        "--box-border:#333;" +
                        "--box-text:#e0e0e0;" +
                        "}" +                              // Define root dark theme variables for consistent styling
                        "html,body{ " +
                        "background:var(--bg); " +         // Set background to dark
                        "color:var(--fg); " +              // Set default text color to light
                        "} " +
                        "a,a:link,a:hover{ " +
                        "color:var(--link); " +            // Override link colors for contrast
                        "}" +
                        ".ln1,.ln2{ " +
                        "border-bottom-color:var(--divider); " + // Set element border color
                        "}" +
                        ".date{ " +
                        "color:var(--muted); " +           // Gray out date elements
                        "}" +
                        ".infoChip, .infoChip a{ " +
                        "color:var(--accent-info-fg) !important; " +// Enforce accent color for info chips
                        "}" +
                        "html,body{background-color:#222 !important;color:#d8d8d8 !important;}" +
                        "a{color:#9ecbff !important;}" +
                        "img,video,svg,canvas{filter:none !important;}" + // Keep images/media unchanged
                        "';" +
                        "document.head.appendChild(st);" + // Append to document
                        "})();",
                null // No callback needed
        );
    }


    /**
     * Called when the activity is first created.
     *
     * Initializes the WebView, sets up event listeners, dark mode support, and page loading.
     *
     * @param savedInstanceState Bundle containing activity's previous state, if any
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean isDark = MyApplication.isDarkMode(this); // Check if the app is in dark mode

        // Get the URL passed via intent extras
        Intent intent = getIntent();
        String url = intent.getStringExtra("URL");
        if (url != null && !url.isEmpty()) {
            pageUrl = url;
        }

        // Set the title from intent extras if provided
        Intent bundle = this.getIntent();
        String title = bundle.getStringExtra("title");
        if (title != null) {
            this.setTitle(title);
        }

        // Determine layout style
        int style = getIntent().getIntExtra("style", 0);
        if (style == 1) {
            setContentView(R.layout.activity_webview_small);
        } else {
            setContentView(R.layout.activity_webview);
        }

        // Set the app icon based on app flavour and theme
        ActionBar ab = getActionBar();
        if (ab != null) {
            if (!MyApplication.isAllQuakes()) {
                if (MyApplication.isDarkMode(this))
                    ab.setIcon(R.drawable.icon_vd_dark);
                else
                    ab.setIcon(R.drawable.icon_vd);
            } else if (MyApplication.isAllQuakes()) {
                if (MyApplication.isDarkMode(this))
                    ab.setIcon(R.drawable.icon_vd_dark);
                else
                    ab.setIcon(R.drawable.icon_vd);
            }
            ab.setHomeButtonEnabled(true);
        }

        // Determine whether to finish activity on click
        final boolean closeOnClick = getIntent().getBooleanExtra("closeOnClick", false);

        // Set up overlay layout for loading state
        overlayLayout = findViewById(R.id.llLoadingOverlay);
        overlayLayout.setOnClickListener(v -> finish());

        // Set up WebView
        webView = findViewById(R.id.webView1);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);

        // Custom client to intercept links and inject CSS after page load
        LinkInterceptClient linkClient = new LinkInterceptClient(this) {
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.evaluateJavascript("(function(){return matchMedia('(prefers-color-scheme: dark)').matches;})()", null); // query the page's dark preference (result unused)
                injectDarkFallbackCss(ActivityWebview.this, view);
            }
        };
        // Apply dark mode settings where the WebView supports them
        webView.setWebViewClient(linkClient);
        if (WebViewFeature.isFeatureSupported("FORCE_DARK_STRATEGY")) {
            WebSettingsCompat.setForceDarkStrategy(webView.getSettings(), 2);
        }
        if (android.os.Build.VERSION.SDK_INT >= 33) { // algorithmic darkening is a WebSettings call from API 33; webkit 1.4.0 has no compat for it
            webView.getSettings().setAlgorithmicDarkeningAllowed(false);
        } else if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
            WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
        }
        webView.setBackgroundColor(isDark ? 0xFF121212 : 0xFFFFFFFF);


        // Enable tap-to-close gesture if flag is set
        if (closeOnClick) {
            findViewById(R.id.fromMainFrag).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            webView.addJavascriptInterface(new WebAppInterface(this), "Android"); // JavaScript interface exposed to the page as "Android"
        }

        // If a host is provided, override links not matching that host
        String str = getIntent().getStringExtra("host");
        if (str != null) {
            linkClient.setHost(str);
        }

        // Small layout: set the host again and close the activity on tap after a failed load
        if (style == 1) {
            linkClient.setHost(str);
            fallbackClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    finish();
                }
            };
        }

        // Start background task to fetch HTML and load it into the WebView
        new Thread(new PageLoaderTask(this, webView, overlayLayout, pageUrl,
                fallbackClickListener, 86400, true)).start();
    }

    /**
     * Cleans up resources when activity is destroyed to prevent memory leaks.
     *
     * - Removes the overlay click listener
     * - Removes JS interface from WebView
     * - Detaches WebViewClient
     */
    @Override
    protected void onDestroy() {
        if (overlayLayout != null) {
            overlayLayout.setOnClickListener(null);
            overlayLayout = null;
        }

        if (webView != null) {
            webView.removeJavascriptInterface("Android");
            webView.setWebViewClient(null);
            webView = null;
        }

        if (fallbackClickListener != null) {
            fallbackClickListener = null;
        }

        super.onDestroy();
    }

    /**
     * Custom WebViewClient that intercepts links.
     *
     * - Links on the configured host are loaded inside the WebView.
     * - Other links are opened in the device's default browser.
     */
    abstract static class LinkInterceptClient extends WebViewClient {
        private final WeakReference activityRef;
        private String host = "";

        LinkInterceptClient(Activity activity) {
            this.activityRef = new WeakReference(activity);
        }

        void setHost(String host) {
            this.host = host;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String linkHost = Uri.parse(url).getHost();
            if (linkHost != null && linkHost.equals(host)) {
                return false;
            } else {
                Activity activity = (Activity) this.activityRef.get();
                if (activity != null) {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                }
                return true;
            }
        }
    }

    /**
     * Background task that loads HTML content into the WebView.
     *
     * - Fetches HTML using {@link HttpClient#fetchWithFallback(String, int, boolean)}.
     * - If successful, displays the page and hides overlay.
     * - If it fails, shows an error message and sets up fallback tap behavior.
     */
    public static final class PageLoaderTask implements Runnable {
        final Activity activity;
        private final View.OnClickListener fallbackClickListener;
        private final String pageUrl;
        private final int cacheSeconds;
        final View overlayLayout;
        final WebView webView;

        PageLoaderTask(Activity activity, WebView webView, View overlayLayout, String url,
                       View.OnClickListener fallback, int cacheSeconds, boolean showStatus) {
            this.fallbackClickListener = fallback;
            this.activity = activity;
            this.webView = webView;
            this.overlayLayout = overlayLayout;
            this.pageUrl = url;
            this.cacheSeconds = cacheSeconds;
        }

        @Override
        public void run() {
            BaseBundle r = HttpClient.fetch(pageUrl, cacheSeconds, true);

            if (webView == null || activity == null)
                return;

            int code = r.getInt("code");
            if (code == 200) {
                final String html = r.getString("response");
                if (html == null) {
                    DiagnosticReport.log("html null " + pageUrl);
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadDataWithBaseURL(pageUrl, html,
                                "text/html", "UTF-8", null);
                         if (overlayLayout != null) {
                             overlayLayout.setVisibility(View.GONE);
                         }

                        AppUtils.toggleVisibility(webView, true);
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fallbackClickListener != null) {
                            webView.setOnClickListener(fallbackClickListener);
                        }
                        if (overlayLayout == null) {
                            return;
                        }
                        if (overlayLayout.findViewById(R.id.pbStatus) != null) {
                            overlayLayout.findViewById(R.id.pbStatus).setVisibility(View.GONE);
                        }
                        if (overlayLayout.findViewById(R.id.tvStatus) != null) {
                            ((TextView) overlayLayout.findViewById(R.id.tvStatus)).setText(activity.getString(R.string.load_failed));
                        }
                    }
                });
            }
        }

    }


}
