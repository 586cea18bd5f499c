/*
 * Fetches tsunami alert messages from a server inside a WorkManager worker and stores them
 * locally. doWork applies the optional gate key, then runTsunamiTask runs loadTsunamiAlerts only
 * when the taskId input is 10. loadTsunamiAlerts throttles itself and builds the request URL from
 * the stored tsunamiDataUpdatedAt timestamp; parseTsunamiResponse then upserts each alert and
 * advances that timestamp. Both the throttle stamp and the data timestamp live in app preferences,
 * so they carry over between runs.
 */
package com.garmetec.garmetec.HTTP;

import app.data.FeedItem;
import app.data.QuakeCache;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.helpers.LanguageCodes;

import app.net.HttpClient;
import app.net.NotificationRegistry;

import com.garmetec.garmetec.MyApplication;

/**
 * Worker that fetches tsunami alerts.
 */
public class BackgroundWorkerTsunami extends Worker {
    private int nowSeconds;

    public BackgroundWorkerTsunami(@androidx.annotation.NonNull Context context, @androidx.annotation.NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @androidx.annotation.NonNull
    @Override
    public Worker.Result doWork() {
        String key = getInputData().getString("gate_key");
        nowSeconds = (int) Math.floor(System.currentTimeMillis() * 0.001d);
        // If another sync is running, do nothing
        if (key != null && !key.isEmpty()) {
            if (!MyApplication.claimKey(key)) {
                return Result.success();
            }
            try {
                return runTsunamiTask();
            } finally {
                MyApplication.releaseKey(key);
            }
        } else {
            return runTsunamiTask();
        }
    }

    /**
     * The receiver is sent code 10 with an empty bundle from the finally block, so a listener
     * hears back after success, failure and any other taskId alike.
     */
    private Result runTsunamiTask() {
        ResultReceiver receiver = NotificationRegistry.getReceiver();
        Bundle bundle = new Bundle();
        int task = getInputData().getInt("taskId", 0);
        try {
            if (task == 10) {
                loadTsunamiAlerts();
            }
            return Result.success();
        } catch (Throwable t) {
            Log.e("BWTsunami", "Error in doWork", t);
            return Result.failure();
        } finally {
            if (receiver != null) {
                receiver.send(10, bundle);
            }
        }
    }

    /**
     * Fetches tsunami alerts from the given URL, upserts them into the DB and updates
     * tsunamiDataUpdatedAt.
     */
    private void parseTsunamiResponse(String url) throws org.json.JSONException {
        int seconds = 600;
        String newUrl = url;
        BaseBundle bundle = HttpClient.fetchCached(newUrl, seconds);
        int code = bundle.getInt("code");
        // A non-200 status or a missing body only logs and returns, leaving tsunamiDataUpdatedAt
        // untouched, so the next request asks for the same span again.
        if (code != 200) {
            android.util.Log.w("BWTsunami", "Non-200 from tsunami endpoint: " + code);
            return;
        }
        String response = bundle.getString("response");
        if (response == null) {
            android.util.Log.w("BWTsunami", "Empty body from tsunami endpoint");
            return;
        }

        org.json.JSONObject rootObj = new org.json.JSONObject(response);
        // The JSON uses a top-level "alerts" object.
        org.json.JSONObject alerts = rootObj.optJSONObject("alerts");
        if (alerts != null) {
            int tstamp = alerts.optInt("tstamp", 0);
            int range = alerts.optInt("range", 0);

            org.json.JSONArray arr = alerts.optJSONArray("results");
            if (null == arr) {
                Log.d("BWTsunami", "No 'results' array in tsunami response (no alerts).");
            } else {
                // Each alert is upserted in its own try, so one malformed entry is logged and the
                // rest are still stored.
                for (int i = 0; i < arr.length(); i++) {
                    org.json.JSONObject obj = arr.optJSONObject(i);
                    if (obj == null) continue;
                    try {
                        // Persist the tsunami alert
                        FeedItem.upsert(obj);
                    } catch (Throwable t) {
                        android.util.Log.e("BWTsunami", "Failed to upsert tsunami alert JSON at index " + i, t);
                    }
                }
            }
            // Cached alerts are reloaded only when the showTsunamiAlerts preference is on; the
            // upserts above happen either way.
            if (MyApplication.getBoolPref("showTsunamiAlerts"))
                QuakeCache.loadTsunamiAlerts();

            // range is the timespan relative to tstamp in seconds; keep the stored
            // timestamp if the new one lies beyond that range
            if (tstamp > 0 && range > 0) {
                int tstamp0 = MyApplication.getIntPref("tsunamiDataUpdatedAt");
                // Example: stored 1000 and new tstamp 5000. With range 3600, 5000-3600=1400 >
                // 1000, so 1000 is kept and the gap from 1000 to 1400 is asked for again next
                // time. With range 4500, 500 is not above 1000, so 5000 is stored.
                if (tstamp0 > 0 && (tstamp - range > tstamp0))
                    tstamp = tstamp0;
                MyApplication.putIntPref("tsunamiDataUpdatedAt", tstamp);
            }
        }
    }

    /**
     * Loads tsunami alerts, at most every 5 minutes unless forced.
     */
    private void loadTsunamiAlerts() {
        int uid = getInputData().getInt("uid", 0); // 1 skips the 5 minute throttle
        long last = MyApplication.getLongPref("lastTsunamiLoad");
        boolean bg = uid == 1;
        // lastTsunamiLoad is written before the request, so a failed fetch still blocks the next
        // unforced attempt for 5 minutes.
        if (!bg && System.currentTimeMillis() - last < 300000L) { // 5 minutes
            return;
        }
        MyApplication.putLongPref("lastTsunamiLoad", System.currentTimeMillis());

        int tstamp = MyApplication.getIntPref("tsunamiDataUpdatedAt");
        int nowSeconds = (int) (System.currentTimeMillis() / 1000L);
        int since;
        // since is how far back to ask, in seconds: with the stored timestamp 600 s ago it is 630,
        // and with none it is 1209600. A stored timestamp in the future would make it negative, so
        // it is clamped to 0.
        if (tstamp > 0) {
            since = nowSeconds - tstamp + 30; // add buffer
        } else {
            since = 14 * 86400; // default to 14 days
        }

        if (since < 0)
            since = 0;

        String base = "https://www.volcanoesandearthquakes.com/api/news/getLastTsunamiMessages.php";
        // The age and the forced flag go to cacheSuffixForAge, and its suffix is appended to the
        // base URL. The language is then added with ? or &, depending on whether the URL already
        // has a query.
        String append = HttpClient.cacheSuffixForAge(since, bg);
        String url = HttpClient.appendPhpSuffix(base, append);
        String lang = LanguageCodes.currentLanguage();
        url += ((url.contains("?") ? "&" : "?") + "lang=" + lang);

        // Errors are logged here and not rethrown, so runTsunamiTask still reports success.
        try {
            parseTsunamiResponse(url);
        } catch (Throwable t) {
            Log.e("BWTsunami", "fetchFromTsunamiServer error " + url, t);
        }
    }
}
