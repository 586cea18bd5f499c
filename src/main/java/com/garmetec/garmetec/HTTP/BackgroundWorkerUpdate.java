/*
 * Downloads the current earthquake feed inside a WorkManager worker and passes it to
 * Quake.refreshFeed, together with a notification category derived from the alert magnitude.
 * doWork applies the optional gate key. runUpdate then prepares the database, trims the app cache
 * and skips any run within 2 seconds of the last download. Otherwise it fetches the URL built by
 * ReportSync.buildQuakesUrl and passes any feed message to a registered receiver with code 1.
 */
package com.garmetec.garmetec.HTTP;

import app.activity.AppCache;

import app.data.DbManager;
import app.data.FeedResult;
import app.data.Quake;
import app.data.ReportSync;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.helpers.DiagnosticReport;

import app.net.HttpClient;
import app.net.NotificationRegistry;

import com.garmetec.garmetec.MyApplication;

public class BackgroundWorkerUpdate extends Worker {

    // Fetches earthquake data from the server.
    public BackgroundWorkerUpdate(@androidx.annotation.NonNull Context context, @androidx.annotation.NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }


    @androidx.annotation.NonNull
    @Override
    public Worker.Result doWork() {
        String key = getInputData().getString("gate_key");
        // If another sync is running, do nothing
        if (key != null && !key.isEmpty()) {
            if (!MyApplication.claimKey(key)) {
                return Result.success();
            }
            try {
                return runUpdate();
            } finally {
                MyApplication.releaseKey(key);
            }
        } else {
            return runUpdate();
        }
    }

    public Worker.Result runUpdate() {
        // initialize the database
        DbManager.initialize();
        DbManager.getInstance().refreshDbState(true);
        ResultReceiver receiver = NotificationRegistry.getReceiver();
        Bundle bundle = new Bundle();
        try {
            Context context = MyApplication.getInstance();
            if (context == null) {
                return Result.failure();
            }
            AppCache.trimCache(context);
            long last = MyApplication.getLongPref("lastEQDownload");
            // lastEQDownload is stamped before fetching, so a run starting within 2000 ms of
            // another, even a failed one, returns success without downloading.
            if (System.currentTimeMillis() - last < 2000) {
                return Result.success(); // Downloaded very recently
            }
            MyApplication.putLongPref("lastEQDownload", System.currentTimeMillis());
            if (MyApplication.debugLevel > 1) {
                DiagnosticReport.log("BGW update start");
            }

            int maxAge = MyApplication.getIntPref("maxAge");
            // An alert magnitude below 3 is raised to 3, and the category is its floor: 4.7 gives
            // 4, and 2.5 gives 3.
            double km = Math.max(3.0, MyApplication.getAlertMagnitude());
            int notificationIntCategory = 0;
            notificationIntCategory = (int) Math.floor(km);
            String url;
            url = ReportSync.buildQuakesUrl(km, maxAge, false);

            // Fetch result from the server
            BaseBundle result = HttpClient.fetchCached(url, 0);
            int code = result.getInt("code", 0);
            // A non-200 status fails the run without notifying the receiver.
            if (code != 200) {
                return Result.failure();
            }

            String response = result.getString("response");
            FeedResult res = Quake.refreshFeed(response, getApplicationContext(), false, notificationIntCategory);

            // Send result to UI thread (if running)
            if (receiver != null) {
                // The receiver gets code 1 even when refreshFeed returns null, just without a mes
                // entry.
                if (res != null && res.message != null) {
                    bundle.putString("mes", res.message);
                }
                receiver.send(1, bundle);
            }

            if (null == res) {
                return Result.success();
            }
        } catch (Throwable t) {
            DiagnosticReport.appendLog(1, "BWU failed " + t);
            return Result.failure();
        }
        return Result.success();
    }
}
