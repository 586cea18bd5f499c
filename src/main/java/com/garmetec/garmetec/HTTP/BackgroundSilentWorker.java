/*
 * Runs maintenance jobs chosen by the `taskId` input. These are volcano base loading (2), volcano
 * updates (1), database cleanup (11), plate boundary and fault data (19), a deleted-data check (4)
 * and cache trimming (12). Cleanup, the deleted-data check and full volcano updates throttle
 * themselves with timestamps kept in `MyApplication` fields or prefs. Volcano work is coordinated
 * by the `volcanoFileLoaded` pref. `loadVolcanoFileLocal` sets it only after the bundled file
 * leaves a plausible row count. `loadVolcanoBase` runs only while it is unset, and
 * `updateVolcanoes` runs only while it is set. `updateVolcanoes` rebuilds the table when the row
 * count falls outside that range.
 */
package com.garmetec.garmetec.HTTP;

import app.activity.AppCache;

import app.data.DbManager;
import app.data.Fault;
import app.data.PlateBoundary;
import app.data.Quake;
import app.data.QuakeCache;
import app.data.QuakeReport;
import app.data.Volcano;
import app.helpers.DiagnosticReport;
import app.net.HttpClient;
import app.net.NotificationRegistry;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

/**
 * Background worker for maintenance tasks: volcano updates, database cleanup,
 * deleted data checks, reference data loading and cache trimming.
 */
public class BackgroundSilentWorker extends Worker {
    public BackgroundSilentWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    // -----------------------------------------------------------------------
    // DB cleanup
    // -----------------------------------------------------------------------
    private static final Object lock = new Object();
    /**
     * Runs at most once per 15 minutes, measured from `MyApplication.lastCleanupTime`. That time
     * is updated only after every step has been reached, so an exception means the next run tries
     * again. All SQL time comparisons use seconds.
     */
    private void cleanupDatabase() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - MyApplication.lastCleanupTime < 1000 * 60 * 15) return;

        // Milliseconds are converted to whole seconds by rounding. For example, 1,500,000,000,600
        // ms becomes 1,500,000,001.
        int currentTimestamp = (int) Math.round(currentTimeMillis * 0.001);

        SQLiteDatabase db = null;
        try {
            DbManager dbm = DbManager.getInstance();
            db = dbm.openDatabase("BSW");


            if (db == null) return;

            double fcmAlertMagnitude = MyApplication.getAlertMagnitude();
            // The alert magnitude is floored, so 4.7 becomes 4.0 and the filters below use
            // `mag<4.0`.
            fcmAlertMagnitude = Math.floor(fcmAlertMagnitude);


            // The cutoff keeps at least 172800 seconds of quakes. A `maxAge` pref of 86400 is
            // raised to 172800, while 604800 would keep a week.
            int quakeWarningAge = currentTimestamp - Math.max(172800, MyApplication.getIntPref("maxAge"));

            int tsLimit = currentTimestamp - 366 * 24 * 60 * 60; // remove 1 year old earthquakes

            // drop duplicates from other sources with similar time and magnitude within 50 of the quake's location
            if (MyApplication.dupCleanupEnabled) {
                // Candidates are top-level quakes of magnitude 3.0 or more from the last 604800
                // seconds, in ascending uid order. For each group of duplicates, the first-read
                // row survives and later matches are deleted.
                Cursor cursor = DbManager.safeSelect("*", "earthquakes",
                        "mag>=3.0 AND parentid=0 AND time>" + (currentTimestamp - 604800),
                        "uid ASC", 0, 0, false);

                if (cursor != null) {
                    try {
                        try {
                            // If an exception leaves the loop, `endTransaction` runs without
                            // `setTransactionSuccessful`, so the transaction on `db` is not
                            // committed. The error is only logged, and the remaining cleanup still
                            // runs.
                            db.beginTransaction();

                            try {
                                while (cursor.moveToNext()) {

                                    Quake quake = Quake.readRow(cursor, false);
                                    if (quake == null) {
                                        continue;
                                    }

                                    // Rows already removed as a duplicate earlier in this pass are skipped.
                                    if (DbManager.count("earthquakes", "uid=" + quake.uid) == 0) {
                                        continue;
                                    }

                                    // All bounds are exclusive. A magnitude of 4.5 at time t
                                    // matches rows with 4.1<mag<4.9 and t-3<time<t+3, from a
                                    // different source, within the distance clause.
                                    double minMag = quake.mag - 0.4;
                                    double maxMag = quake.mag + 0.4;
                                    long minTime = quake.time - 3;
                                    long maxTime = quake.time + 3;

                                    // Doubling single quotes keeps the source name a valid SQL
                                    // string literal.
                                    String safeSrc = (quake.src == null) ? "" : quake.src.replace("'", "''");

                                    String whereClause = QuakeCache.distanceClause(quake.lat, quake.lon, 50);

                                    DbManager.delete("earthquakes",
                                            "uid!=" + quake.uid +
                                                    " AND " + "parentid" + "=0" +
                                                    " AND " + "mag" + ">" + minMag +
                                                    " AND " + "mag" + "<" + maxMag +
                                                    " AND " + "time" + ">" + minTime +
                                                    " AND " + "time" + "<" + maxTime +
                                                    " AND " + "src" + "!='" + safeSrc + "'" +
                                                    " AND (" + whereClause + ")"
                                    );

                                }

                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                        } catch (Exception e) {
                            DiagnosticReport.log("error in dup cleanup db " + e);
                        }
                    } finally {
                        DbManager.closeCursor(cursor);
                    }
                }
            }

            // Removes any row above magnitude 9.5, and any below-6 row older than `tsLimit` (366
            // days), from both quake tables.
            String where1 = "mag" + ">9.5 OR (" + "mag" + "<6 AND " + "time" + "<" + tsLimit + ")";
            DbManager.delete("earthquakes", where1);
            DbManager.delete("quake_reports", where1);

            // Removes below-6 quakes not marked felt when they are under the floored alert
            // magnitude or older than the warning age. Quakes the user felt are kept.
            String where2 = "mag" + "<6 AND " + "felt_it" + "=0" +
                    " AND (" + "mag" + "<" + fcmAlertMagnitude + " OR " + "time" + "<" + quakeWarningAge + ")";
            DbManager.delete("earthquakes", where2);

            // The same rule as `where2` applies to reports, but without the `felt_it` exemption.
            String where8 = "mag" + "<6 AND " + "(" +
                    "mag" + "<" + fcmAlertMagnitude + " OR " + "time" + "<" + quakeWarningAge + ")";
            DbManager.delete("quake_reports", where8);

            // The static counters are refreshed after the deletions so they match the trimmed
            // tables.
            Quake.addedCount = DbManager.count("earthquakes", "parentid=0");
            Quake.addedArchiveCount = DbManager.count("earthquakes", "parentid=0");
            Volcano.insertCount = DbManager.count("volcanoes", "");
            QuakeReport.reportCount = DbManager.count("quake_reports", "");

            // remove articles older than 60 days
            DbManager.delete("articles", "time<" + (currentTimestamp - 86400 * 60));

            // 31622400 seconds is 366 days. Rows flagged `deleted=1` are removed regardless of
            // age.
            int reportsTimeLimit = currentTimestamp - 31622400; // delete user reports older than 1 year
            String where3 = "crdate" + "<" + reportsTimeLimit + " OR " + "deleted" + "=1";
            DbManager.delete("own_reports", where3);

            // Drops tsunami alerts whose expiry passed more than 28 days ago.
            DbManager.delete("tsunami_alerts", "expiry<" + (currentTimestamp - 86400 * 28));


            MyApplication.lastCleanupTime = currentTimeMillis;

        } catch (SQLiteException e) {
            DiagnosticReport.log("BSW DB error cleanup " + e);
        } catch (Throwable t) {
            DiagnosticReport.log("BSW error cleanup " + t);
        } finally {
            // The database is released only when `openDatabase` returned a handle.
            if (db != null) {
                DbManager.getInstance().releaseDatabase("BackgroundSilentWorker");
            }
        }
    }

    // -----------------------------------------------------------------------
    // Deleted data check
    // -----------------------------------------------------------------------
    private void checkDeletedData() {
        // Runs at most every 5 minutes. The timestamp is stored before the fetch, so a failed
        // download also waits a full interval. The body is passed to
        // `QuakeReport.applyDeletedData` only on status 200 with non-empty content.
        long deletedCheckTS = MyApplication.getLongPref("lastDeletedCheck");
        if (System.currentTimeMillis() - deletedCheckTS < 1000 * 60 * 5) return;
        MyApplication.putLongPref("lastDeletedCheck", System.currentTimeMillis());

        Bundle response = HttpClient.fetchCached(
                "https://app-data.example" + "/app/data/deletedData.dat", 0);

        int statusCode = response.getInt("code");
        if (statusCode != 200) return;

        String res = response.getString("response");

        if (res == null || res.isEmpty()) return;

        QuakeReport.applyDeletedData(res);
    }

    // -----------------------------------------------------------------------
    // Bundled plate boundaries and faults reference data
    // -----------------------------------------------------------------------
    private void loadReferenceData() {
        // only load the bundled data when the tables look incomplete
        if (DbManager.count("pboundaries", "") < 6500) {
            // Thresholds of 6500 and 8374 rows decide when the bundled raw files are reloaded. The
            // server fault file is fetched on every run afterwards. A null body is skipped, but an
            // empty body still reaches `Fault.importAll`.
            loadPboundariesFromFile();
        }
        if (DbManager.count("faults", "") < 8374) {
            loadFaultsFromFile();
        }

        // update faults from the server
        Bundle response = HttpClient.fetchCached(
                "https://app-data.example" + "/app/data/faults.dat", 0);

        int statusCode = response.getInt("code");
        if (statusCode != 200) return;

        String res = response.getString("response");

        if (res == null) return;
        Fault.importAll(res);
    }

    // -----------------------------------------------------------------------
    // Volcano helpers
    // -----------------------------------------------------------------------
    private void loadVolcanoBase() {
        // Does nothing once `volcanoFileLoaded` is set. Otherwise it clears the table and loads
        // the bundled file, which sets the pref only on a plausible count. It then applies the
        // status and update downloads, signalling code 0 before and code 14 after.
        if (MyApplication.getBoolPrefWithDefault("volcanoFileLoaded", false)) return;

        DbManager.delete("volcanoes", "");
        loadVolcanoFileLocal();

        ResultReceiver receiver = NotificationRegistry.getReceiver();
        if (receiver != null) receiver.send(0, new Bundle());

        downloadVolcanoFile("https://app-data.example" + "/app/data/vlDataStatus.dat");
        downloadVolcanoFile("https://app-data.example" + "/app/data/vlDataUpdate.dat");

        if (receiver != null) receiver.send(14, new Bundle());
    }

    /**
     * @param taskUID 0 = full update (at most every 15 minutes), >0 = data file of that uid
     */
    private void updateVolcanoes(int taskUID) {
        // Does nothing until the base load has set the pref. A count below 2500 or above
        // `maxVolcanoCount` records an error timestamp, clears the pref and rebuilds the table as
        // the base load does. A `taskUID` of 0 is a full update, throttled to 15 minutes with the
        // timestamp stored before downloading. A positive uid fetches `vlData-<uid>.dat`. A
        // negative uid skips the throttle but still fetches the update file and sends the
        // full-update notification.
        if (!MyApplication.getBoolPrefWithDefault("volcanoFileLoaded", false)) return;

        int vlCount = DbManager.count("volcanoes", "");
        if (vlCount < 2500 || (vlCount > MyApplication.maxVolcanoCount)) {
            MyApplication.putLongPref("lastErrorCondTS", System.currentTimeMillis()); // there is an error at this point
            MyApplication.putBooleanPref("volcanoFileLoaded", false);

            DbManager.delete("volcanoes", "");
            loadVolcanoFileLocal();

            downloadVolcanoFile("https://app-data.example" + "/app/data/vlDataStatus.dat");
            downloadVolcanoFile("https://app-data.example" + "/app/data/vlDataUpdate.dat");
        }

        if (taskUID == 0) { // full update
            long lastVolcanoUpdateTimestamp = MyApplication.getLongPref("lastVolcanoLoad");
            if (System.currentTimeMillis() - lastVolcanoUpdateTimestamp < 1000 * 60 * 15) return;
            MyApplication.putLongPref("lastVolcanoLoad", System.currentTimeMillis());
        }

        String url;
        if (taskUID > 0) {
            url = "https://app-data.example" + "/app/data/vlData-" + taskUID + ".dat";
        } else {
            url = "https://app-data.example" + "/app/data/vlDataUpdate.dat";
        }

        downloadVolcanoFile(url);

        ResultReceiver receiver = NotificationRegistry.getReceiver();
        ResultReceiver webViewReceiver = NotificationRegistry.getWebViewReceiver();

        Bundle params = new Bundle();
        params.putInt("uid", taskUID);

        // A full update sends code 6 with a localized message to the main receiver. A uid-specific
        // update sends code 1 with the uid to both the main and web-view receivers.
        if (taskUID <= 0) {
            params.putString("mes", getApplicationContext().getString(R.string.notify_map_not_updated));
            if (receiver != null) receiver.send(6, params);
        } else {
            if (receiver != null) receiver.send(1, params);
            if (webViewReceiver != null)
                webViewReceiver.send(1, params);
        }
    }

    /**
     * Failures are only logged, so a bad bundled file leaves the table short and the next run
     * under 19 tries again.
     */
    private void loadFaultsFromFile() {
        try {
            String fileContent = AppUtils.readRawResource(getApplicationContext(), R.raw.faults);
            Fault.importAll(fileContent);

        } catch (Exception e) {
            DiagnosticReport.log("error loading faults from file " + e);
        }
    }

    /**
     * Failures are only logged, so a bad bundled file leaves the table short and the next run
     * under 19 tries again.
     */
    private void loadPboundariesFromFile() {
        try {
            String fileContent = AppUtils.readRawResource(getApplicationContext(), R.raw.pboundaries);
            PlateBoundary.parseAndSave(fileContent);

        } catch (Exception e) {
            DiagnosticReport.log("error loading pb from file " + e);
        }
    }

    /**
     * Returns the localized download_failed string on a non-200 status or a null body. Otherwise
     * it imports the body and reports counts, where `importVolcanoes` returns the inserted count
     * at index 0 and the updated count at index 1.
     */
    private String downloadVolcanoFile(String urlArg) {
        Bundle response = HttpClient.fetchCached(urlArg, 600);

        int statusCode = response.getInt("code");
        if (statusCode != 200) {
            return getApplicationContext().getString(R.string.download_failed);
        }

        String res = response.getString("response");

        if (res == null) return getApplicationContext().getString(R.string.download_failed);

        int[] counts = Volcano.importVolcanoes(res);
        int inserted = counts[0];
        int updated = counts[1];

        return "updated " + updated + " volcanoes and inserted " + inserted + ".";
    }

    /**
     * Runs the bundled import inside one transaction on a connection opened under its own tag. It
     * stores the previous row count in `Volcano.insertCount` and clears an implausible table. The
     * pref is set only when the final count is strictly between 2500 and `maxVolcanoCount`. On an
     * exception, it records `lastErrorCondTS`, skips the commit and returns 0. Otherwise it
     * returns the inserted count.
     */
    private int loadVolcanoFileLocal() {
        SQLiteDatabase db;
        DbManager dbm = DbManager.getInstance();
        db = dbm.openDatabase("VOLCANO_FILE_LOAD");


        if (db == null) return 0;
        db.beginTransaction();

        try {
            // if the stored volcano count is implausible, clear the table before loading the bundled file
            int existingCount = DbManager.count("volcanoes", "");
            Volcano.insertCount = existingCount;
            if (existingCount < 2500 || (existingCount > MyApplication.maxVolcanoCount)) {
                DbManager.delete("volcanoes", "");
                MyApplication.putBooleanPref("volcanoFileLoaded", false);
            }

            DiagnosticReport.lastVolcanoImportTime = System.currentTimeMillis();

            String fileContent = AppUtils.readRawResource(getApplicationContext(), R.raw.volcanoes);

            int[] counts = Volcano.importVolcanoes(fileContent);
            int inserted = counts[0];

            int insertCount = DbManager.count("volcanoes", "");
            if (insertCount > 2500 && (insertCount < MyApplication.maxVolcanoCount)) MyApplication.putBooleanPref("volcanoFileLoaded", true);

            db.setTransactionSuccessful();

            return inserted;

        } catch (Exception e) {
            MyApplication.putLongPref("lastErrorCondTS", System.currentTimeMillis());
            DiagnosticReport.log("VOLCANO: error loading from file " + e);
            return 0;
        } finally {

            try {
                // A failure here is swallowed so that `releaseDatabase` is still reached.
                db.endTransaction();
            } catch (Throwable e) {
            }
            DbManager.getInstance().releaseDatabase("VFL");
        }
    }

    /**
     * Follows the same `gate_key` claim-and-release rule: a refused key succeeds without work, and
     * a claimed key is released in `finally`.
     */
    @Override
    public Result doWork() {
        String once = getInputData().getString("gate_key");
        if (once == null || once.isEmpty()) return executeTask();
        if (!MyApplication.claimKey(once)) return Result.success();
        try { return executeTask(); } finally { MyApplication.releaseKey(once); }
    }

    /**
     * Volcano tasks 2 and 1 succeed without work when `canDownloadInBackground` is false. Unknown
     * task ids also succeed. Any `Throwable` from a job is logged and fails the run.
     */
    public Result executeTask() {
        DbManager.initialize();
        DbManager.getInstance().refreshDbState(true);
        int taskId = getInputData().getInt("taskId", 0);
        int taskUID = getInputData().getInt("uid", 0);

        try {
            switch (taskId) {
                case 2: // volcano base data
                    if(!MyApplication.canDownloadInBackground()) return Result.success();
                    DiagnosticReport.log("TASK_GET_VOLCANO_BASE started");
                    loadVolcanoBase();
                    break;

                case 1: // volcano update
                    if(!MyApplication.canDownloadInBackground()) return Result.success();
                    updateVolcanoes(taskUID);
                    break;

                case 11: // database cleanup
                    cleanupDatabase();
                    break;

                case 19: // plate boundaries and faults
                    loadReferenceData();
                    break;

                case 4: // deleted data check
                    checkDeletedData();
                    break;

                case 12: // cache trimming
                    // Trimming is skipped when no application instance is available.
                    if (MyApplication.getInstance() != null) AppCache.trimCache(MyApplication.getInstance());
                    break;
            }

            return Result.success();

        } catch (Throwable t) {
            Log.e("BackgroundSilentWorker", "Error in doWork", t);
            return Result.failure();
        }
    }
}
