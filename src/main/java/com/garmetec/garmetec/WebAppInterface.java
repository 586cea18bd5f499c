package com.garmetec.garmetec;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

/**
 * JavaScript interface ("Android") of the pages shown in {@link ActivityWebview}: the same calls
 * as {@link WebBridge} offers the news tab, for a screen that is not MainActivity. News open in
 * {@link ActivityVolcanoNews}, which downloads them if needed; volcanoes open on MainActivity's
 * map.
 */
public class WebAppInterface {

    /** Weak, so a page kept alive by the WebView does not keep the screen. */
    private final WeakReference<Activity> activityRef;

    public WebAppInterface(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @JavascriptInterface
    public void closeWindow() {
        Activity a = activityRef.get();
        if (a != null) {
            a.runOnUiThread(a::finish);
        }
    }

    @JavascriptInterface
    public void showToast(String message) {
        MyApplication.showToast(message, 1000);
    }

    @JavascriptInterface
    public void showNews(final int uid) {
        Activity a = activityRef.get();
        if (a == null) return;
        Intent intent = new Intent(a, ActivityVolcanoNews.class);
        intent.putExtra("vNews", true);
        intent.putExtra("newsId", uid);
        a.runOnUiThread(() -> a.startActivity(intent));
    }

    @JavascriptInterface
    public void showVolcanoOnMap(final int vuid) {
        Activity a = activityRef.get();
        if (a == null) return;
        Intent intent = new Intent(a, MainActivity.class);
        intent.putExtra("showVolcano", true);
        intent.putExtra("volcanoId", vuid);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        a.runOnUiThread(() -> a.startActivity(intent));
    }
}
