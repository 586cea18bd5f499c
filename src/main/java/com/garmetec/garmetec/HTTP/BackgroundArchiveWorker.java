/*
 * Downloads one archived quake file and loads it into the `earthquakes_archive` table, for
 * `taskId` 8. `doWork` optionally claims the `gate_key` input through `MyApplication`, and
 * `executeTask` prepares `DbManager` before dispatching. `downloadArchive` builds the file URL
 * from the year, month and day inputs, the scope chosen by the `uid` input, and an optional
 * country code, then fetches it through `HttpClient.fetchCached`. `buildArchiveReport` parses the
 * body with `Quake.parseFeed` and returns a localized added/updated summary. Progress, errors and
 * the final report go to the `NotificationRegistry` receiver whenever one is registered.
 */
package com.garmetec.garmetec.HTTP;

import app.data.DbManager;
import app.data.FeedResult;
import app.data.Quake;
import app.net.HttpClient;
import app.net.NotificationRegistry;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

/**
 * Background worker for fetching quake archive data (task 8).
 * Downloads archived quake files and loads them into the database.
 */
public final class BackgroundArchiveWorker extends Worker {

    public BackgroundArchiveWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * The `taskId` here is the worker's `uid` input. Value 2 requests `-<year>-0-0`, value 1
     * requests `-<year>-<month>-0`, and any other value names a single day. For example, month 3
     * and day 7 give `-<year>-3-7`. Month defaults to 0 and day defaults to 1.
     */
    private Result downloadArchive(int taskId) {
        ResultReceiver receiver = NotificationRegistry.getReceiver();
        Bundle logMessage = new Bundle();

        int year = getInputData().getInt("year", 2018);
        int month = getInputData().getInt("month", 0);
        int day = getInputData().getInt("day", 1);
        String countryCode = normalizeCountryCode(getInputData().getString("countrycode"));
        // An empty normalized code means no country suffix is added to the URL. It also makes
        // `buildArchiveReport` wipe the whole archive table before loading.
        boolean worldwide = countryCode.isEmpty();

        if (receiver != null) {
            // This first signal is sent with an empty bundle, before any network work starts.
            receiver.send(0, Bundle.EMPTY);
        }

        StringBuilder url = new StringBuilder("https://app-data.example");
        url.append("/app/data/quakesArchive-");

        // 2 = whole year, 1 = whole month, otherwise a single day
        if (taskId == 2) {
            url.append(year).append("-0-0");
        } else if (taskId == 1) {
            url.append(year).append("-").append(month).append("-0");
        } else {
            url.append(year).append("-").append(month).append("-").append(day);
        }

        if (!worldwide) {
            // A code such as " de " has already become "DE", so the name ends in `-DE.dat`.
            url.append("-").append(countryCode);
        }
        url.append(".dat");

        if (receiver != null) {
            logMessage.putString("mes", "...downloading...");
            receiver.send(0, logMessage);
        }

        Bundle response = HttpClient.fetchCached(url.toString(), 86400); // cached

        // Any status other than 200 sends code 2 with a localized "err" string, and the worker
        // result is failure.
        int statusCode = response.getInt("code");
        if (statusCode != 200) {
            if (receiver != null) {
                logMessage.putString("err", getApplicationContext().getString(R.string.error_loading_data));
                receiver.send(2, logMessage);
            }
            return Result.failure();
        }

        if (receiver != null) {
            logMessage.putString("mes", "...processing...");
            receiver.send(5, logMessage);
        }

        String content = response.getString("response");
        Bundle resultMessage = buildArchiveReport(content, worldwide);

        // A null report means the body was missing or empty. It is reported the same way as an
        // HTTP error.
        if (resultMessage == null) {
            if (receiver != null) {
                logMessage.putString("err", getApplicationContext().getString(R.string.error_loading_data));
                receiver.send(2, logMessage);
            }
            return Result.failure();
        }

        if (receiver != null) {
            receiver.send(12, resultMessage);
        }

        return Result.success();
    }

    /**
     * Normalizes a country code: trims whitespace and uppercases.
     * Returns an empty string if the input is null, empty, or whitespace-only.
     */
    private static String normalizeCountryCode(String code) {
        if (code == null) return "";
        String trimmed = code.trim();
        if (trimmed.isEmpty()) return "";
        return trimmed.toUpperCase(java.util.Locale.ENGLISH);
    }

    /**
     * Returns null if the content is null or empty.
     */
    private Bundle buildArchiveReport(String content, boolean statusDELETE) {
        if (content == null || content.isEmpty()) {
            return null;
        }

        if (statusDELETE) {
            DbManager.delete("earthquakes_archive", "");
        }

        // This count is taken after any wipe, so it is 0 for worldwide loads. It is the top-level
        // row count before parsing.
        Quake.addedArchiveCount = DbManager.count("earthquakes_archive", "parentid=0");

        boolean autoClean = !statusDELETE;
        FeedResult feedResult = Quake.parseFeed(content, autoClean);

        Bundle resultMessage = new Bundle();

        int addedCount = feedResult.added;
        int updatedCount = feedResult.updated;
        long createdTs = feedResult.generatedAt;

        String message = "";
        Context ctx = getApplicationContext();
        // Without a context, the message stays empty and the report is still returned.
        if (ctx != null) {
            if (addedCount > 0 && updatedCount == 0) {
                message = ctx.getString(R.string.eq_added) + " " + addedCount + " " + ctx.getString(R.string.new_quakes) + ".";
            } else if (addedCount > 0 && updatedCount > 0) {
                message = ctx.getString(R.string.eq_added) + " " + addedCount + " " + ctx.getString(R.string.new_quakes_and) + " " + updatedCount + " " + ctx.getString(R.string.quakes_updated) + ".";
            } else if (addedCount == 0 && updatedCount > 0) {
                message = ctx.getString(R.string.eq_updated) + " " + updatedCount + " " + ctx.getString(R.string.quakes_updated) + ".";
            }
        }
        resultMessage.putString("mes", message);
        resultMessage.putLong("crdate", createdTs);

        return resultMessage;
    }

    /**
     * When a non-empty `gate_key` is given and `claimKey` refuses it, the run ends as success
     * without doing any work. A claimed key is released in `finally`, even if `executeTask`
     * throws.
     */
    @Override
    public Result doWork() {
        String once = getInputData().getString("gate_key");
        if (once == null || once.isEmpty()) return executeTask();
        if (!MyApplication.claimKey(once)) return Result.success();
        try { return executeTask(); } finally { MyApplication.releaseKey(once); }
    }

    /**
     * The database is initialized and refreshed before the task id is read. Any `taskId` other
     * than 8 succeeds with no work. Any `Throwable` stores a `lastErrorCondTS` timestamp, is
     * logged, and fails the run.
     */
    public Result executeTask() {
        DbManager.initialize();
        DbManager.getInstance().refreshDbState(true);

        int taskId = getInputData().getInt("taskId", 0);
        int taskUID = getInputData().getInt("uid", 0);

        try {
            if (taskId == 8) {
                return downloadArchive(taskUID);
            }

            return Result.success();

        } catch (Throwable t) {
            MyApplication.putLongPref("lastErrorCondTS", System.currentTimeMillis());
            Log.e("BackgroundArchiveWorker", "Error in doWork", t);
            return Result.failure();
        }
    }
}
