/*
 * Stores earthquake records passed to the worker as newline-separated text in the quakeData input.
 * Each non-blank line goes through RecordParser.parseRecord with the last stored position, and
 * records older than the cache's maximum age are dropped. Top-level, non-deleted quakes get their
 * nearest volcano from positions read once from database N, and each kept quake is saved to the
 * earthquakes table. Any exception asks WorkManager to retry, and widgets are refreshed only after
 * a run that gets through.
 */
package com.garmetec.garmetec.HTTP;

import app.data.DbManager;
import app.data.QuakeCache;
import app.data.Quake;
import app.data.RecordParser;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.helpers.DiagnosticReport;

import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.aq_widget.AQWidgetProvider;

public class EqIngestWorker extends Worker {

    public EqIngestWorker(@androidx.annotation.NonNull Context context, @androidx.annotation.NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String data = getInputData().getString("quakeData");
        // Missing or blank input succeeds at once, without opening the database.
        if (data != null && !data.trim().isEmpty()) {
            DbManager.initialize();
            DbManager.getInstance().refreshDbState(true);
            try {
                double[][] volcanoes = Quake.loadVolcanoPositions(DbManager.getInstance().openDatabase("N"));
                double lat = MyApplication.getDoublePref("lastLat");
                double lng = MyApplication.getDoublePref("lastLon");
                int maxAge = QuakeCache.maxAge();
                // tref is now in seconds, and a record is kept only if its time is after tref -
                // maxAge; for example, with maxAge 86400 only quakes from the last day are saved.
                int tref = (int) Math.round(System.currentTimeMillis() / 1000d);

                String[] rows = data.split("\n");
                for (int i = 0; i < rows.length; i++) {
                    final String row = rows[i];
                    if (row == null)
                        continue;
                    String s = row.trim();
                    if (!s.isEmpty()) {
                        Quake q = RecordParser.parseRecord(s, false, 0, 0, 0, true, lat, lng);
                        if (q != null && q.time > tref - maxAge) {
                            if (!q.deleted && q.parentId == 0)
                                Quake.setNearestVolcano(q, volcanoes); // as syncFeed does
                            Quake.saveQuake(q, "earthquakes", true, false);
                        }
                    }
                }
            } catch (SQLiteException e) {
                DiagnosticReport.log("EqIWorker " + e);
                // SQLite errors and any other Throwable both return retry, so WorkManager
                // processes the whole input again, including rows already saved.
                return Result.retry();
            } catch (Throwable t) {
                DiagnosticReport.log("EqIWorker " + t);
                return Result.retry();
            } finally {
                try {
                    // Database N, opened for the volcano positions, is released on every path, and
                    // any error while releasing it is ignored.
                    DbManager.getInstance().releaseDatabase("N");
                } catch (Throwable t) {
                }
            }

            // A failed widget refresh is only logged and does not change the success result.
            if (MyApplication.shouldRefreshWidgets()) {
                try {
                    AQWidgetProvider.throttledRefresh(context);
                } catch (Throwable fe) {
                    DiagnosticReport.appendLog(1, "W rfr fld " + fe);
                }
            }
            return Result.success();

        } else {
            return Result.success();
        }
    }
}
