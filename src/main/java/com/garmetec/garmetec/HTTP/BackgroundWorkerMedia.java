/*
 * Uploads the user's own earthquake reports and their attached media from a WorkManager worker:
 * one report per run, then every pending media item. doWork optionally claims a gate key so
 * overlapping runs skip. runSync then prepares the database and calls uploadOwnReports before
 * syncMediaUploads, because a media item is only sent once its report holds a server uid, which
 * the report upload writes back. Both steps read and write the own_reports and media tables
 * through DbManager. Each returns false when it found nothing to send, or, for a report, dropped
 * it as too old; runSync uses this to stop the periodic schedule.
 */
package com.garmetec.garmetec.HTTP;

import app.activity.LocationHelper2;
import app.activity.Notifications;

import app.data.DbManager;
import app.data.MediaItem;
import app.data.Quake;
import app.data.QuakeReport;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.BaseBundle;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.helpers.TimeFormatter;

import app.net.HttpClient;

import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BackgroundWorkerMedia extends Worker {

    // Send own reports to server.
    private boolean uploadOwnReports() {
        // Rows already flagged deleted with status 0 or 1 are removed outright before any report
        // is picked.
        DbManager.delete("own_reports", "deleted=1 AND status IN (0,1)");
        // Current time in whole seconds, the unit of the crdate and checked columns compared
        // below.
        int now = (int) Math.round(System.currentTimeMillis() * 0.001);
        // First choice is a report from the last 86400 s with no server uid yet. The
        // checked<0.5*(now+crdate) test spaces out retries: a report qualifies only if its last
        // check lies before the midpoint between creation and now. For example, a report created
        // 3600 s ago is skipped if it was checked within the last 1800 s, so the wait grows with
        // the report's age.
        QuakeReport report = QuakeReport.findByWhere("own_reports", "deleted=0 AND uid=0 AND crdate>"+(now-86400)+" AND checked<0.5*("+now+"+crdate)", "quakeid ASC");
        // Look for reports younger than 2 days that are pending or not yet confirmed
        if (null == report)
            report = QuakeReport.findByWhere("own_reports", "deleted=0 AND (status IN (1,5) OR is_confirmed=0) AND crdate>"+(now-172800)+" AND checked<0.5*("+now+"+crdate)", "quakeid ASC");
        // Neither query found a row, so runSync is told there was no report to send.
        if (null == report)
            return false;
        // A report without a position borrows the current fix only if the report is under 14400 s
        // (4 hours) old and the fix is not near 0,0; both coordinates within 0.1 degrees of zero
        // counts as no fix. The borrowed position is written back to the row.
        if (!QuakeReport.hasLocation(report)) {
            if (report.createdDate > (now-14400) && LocationHelper2.hasGoogleFix && (Math.abs(LocationHelper2.getLatitude()) > 0.1 || Math.abs(LocationHelper2.getLongitude()) > 0.1)) {
                report.latitude = LocationHelper2.getLatitude();
                report.longitude = LocationHelper2.getLongitude();
                ContentValues cv = new ContentValues();
                cv.put("lat", report.latitude);
                cv.put("lon", report.longitude);
                DbManager.update("own_reports", "_id="+report.rowId, cv);
            } else {
                // Too old, don't try to send.
                if (report.createdDate <= (now-14400)) {
                    // Status 0 takes the row out of the status IN (1,5) branch of the retry query.
                    ContentValues cv = new ContentValues();
                    cv.put("status", 0);
                    DbManager.update("own_reports", "_id="+report.rowId, cv);
                    return false;
                }
            }
        }
        // A report under 4 hours old that still has no position is sent anyway, with whatever
        // latitude and longitude it holds.
        HashMap<String, String> params = new HashMap<>();
        params.put("user", Long.toString(MyApplication.userAppId));
        params.put("sentFrom", "background");
        if (!report.accessCode.isEmpty())
            params.put("access", report.accessCode);
        if (report.deleted)
            params.put("delete", "1");
        if (report.userId > 0)
            params.put("reportId", Integer.toString(report.userId));
        if (report.quakeId > 0)
            params.put("quakeId", Integer.toString(report.quakeId));
        if (report.createdDate > 0)
            params.put("crdate", Integer.toString(report.createdDate));
        params.put("ownId", Long.toString(report.rowId));
        // (0.5 - Math.random()) lies in (-0.5, 0.5], so each coordinate moves by at most 0.000005
        // degrees either way, about half a metre of latitude.
        double lat = report.latitude + (0.5-Math.random()) * 0.00001d;
        double lon = report.longitude + (0.5-Math.random()) * 0.00001d;
        params.put("lat", Double.toString(lat));
        params.put("lon", Double.toString(lon));
        if (report.time > 0)
            params.put("quakeTime", Integer.toString(report.time));
        params.put("experience", Integer.toString(report.intensity));
        params.put("duration", Integer.toString(report.duration));
        params.put("motion", Integer.toString(report.motion));
        params.put("location", report.location);
        params.put("comment", report.description);

        String eqReportURL = "https://reports.garmetec.com/app/eqReportFromApps.php";
        // The returned bundle carries the HTTP status under code and the body under response.
        BaseBundle results = HttpClient.postForm(eqReportURL, params);

        int responseCode = results.getInt("code");
        String response = results.getString("response");
        if (null == response)
            response = "";
        ContentValues cv = new ContentValues();
        // A non-200 result leaves checked unchanged, so the report stays eligible on the next run.
        // A 200 stamps checked with now, which starts the back-off above.
        if (responseCode == 200) {
            cv.put("checked", now);
            DbManager.update("own_reports", "_id="+report.rowId, cv);
            // First line: "<uid> <accesscode> <quakeid>", optional second line: quake data
            String[] chunks = response.split("\n");
            // A reply with any other number of lines is not parsed, and the method still returns
            // true.
            if (chunks.length == 1 || chunks.length == 2) {
                try {
                    String[] vals = chunks[0].split(" ");
                    if (vals.length == 3) {
                        int uid = AppUtils.toInt(vals[0]);
                        // A zero uid or quake id ends the method here, with checked already
                        // stamped.
                        if (0 == uid)
                            return true;
                        report.userId = uid;
                        String accessCode = vals[1];
                        int qid = AppUtils.toInt(vals[2]);
                        if (0 == qid)
                            return true;
                        // For a deletion the reply only confirms it, so the local report and its
                        // media rows are removed.
                        if (report.deleted) {
                            DbManager.delete("own_reports", "_id="+report.rowId);
                            DbManager.delete("media", "parentid="+report.rowId+" AND parenttable='own_reports'");
                            return true;
                        }
                        // Media rows of this report are tagged with the server uid and, when
                        // non-empty, the access code.
                        ContentValues mediaCv = new ContentValues();
                        mediaCv.put("parentid_ext", uid);
                        if (!TextUtils.isEmpty(accessCode))
                            mediaCv.put("accesscode", accessCode);
                        DbManager.update("media", "parentid="+report.rowId, mediaCv);

                        Quake matchedQuake = null;
                        // Try to fetch earthquake
                        if (chunks.length >= 2) {
                            // fetchQuake gets the second line and the report's intensity; the
                            // quake is then looked up by the server quake id, and matchedQuake
                            // stays null if that lookup finds nothing.
                            Quake.fetchQuake(chunks[1], report.intensity);
                            matchedQuake = Quake.getByUid(qid);
                        }
                        // Without a matched quake, the magnitude stored on the report defaults to
                        // 3.0.
                        double eqMag = 3.0d;
                        if (null != matchedQuake) {
                            eqMag = matchedQuake.mag;
                        }
                        cv.put("uid", uid);
                        cv.put("quakeid", qid);
                        cv.put("status", 3);
                        cv.put("mag", eqMag);
                        cv.put("accesscode", accessCode);
                        if (null != matchedQuake && !matchedQuake.isPreliminary)
                            cv.put("is_confirmed", 1);
                        // Other local reports pointing at the same quake are deleted, so only this
                        // row remains for qid.
                        if (qid > 0)
                            DbManager.delete("own_reports", "_id!="+report.rowId+" AND quakeid="+qid);
                        DbManager.update("own_reports", "_id="+report.rowId, cv);

                        // notify user once the reported quake is confirmed
                        if (null != matchedQuake && !matchedQuake.isPreliminary && !report.confirmed) {
                            // Notification: Quake confirmed
                            String title = MyApplication.getInstance().getString(R.string.sReportedNotificationTitle);
                            // Any ###LOC###, ###MAG###, ###DIST### and ###AGE### placeholders in
                            // the two resource strings are replaced in both.
                            String message = MyApplication.getInstance().getString(R.string.sReportedNotificationText);
                            String loc = matchedQuake.shortLocation.trim();
                            // An empty short location falls back to a shortened form of the full
                            // location text.
                            if (loc.isEmpty())
                                loc = AppUtils.shortenLocation(matchedQuake.loc);
                            title = title.replace("###LOC###", loc);
                            message = message.replace("###LOC###", loc);
                            title = title.replace("###MAG###", Double.toString(matchedQuake.mag));
                            message = message.replace("###MAG###", Double.toString(matchedQuake.mag));
                            boolean miles = MyApplication.getBoolPref("unitsMiles");
                            // The distance runs from the quake to the report's stored position,
                            // not the jittered one that was sent, and is shown in miles when the
                            // unitsMiles preference is set.
                            double distance = AppUtils.calculateDistance(matchedQuake.lat, matchedQuake.lon, report.latitude, report.longitude);
                            String distStr = AppUtils.formatDistance(distance, miles);
                            title = title.replace("###DIST###", distStr);
                            message = message.replace("###DIST###", distStr);
                            String age = TimeFormatter.formatTimeAgo(getApplicationContext(), matchedQuake.time);
                            title = title.replace("###AGE###", age);
                            message = message.replace("###AGE###", age);
                            Notifications.showNotification(title, message, 2, qid, 0L, 0, true, false, "", null, null, matchedQuake);
                            return true;
                        }

                    }
                } catch (Exception e) {

                }
            }
        }
        // Reached after any 200 reply that was not parsed to the end, including ones whose parsing
        // threw; a non-200 reply ends here as well, so runSync counts the attempt as work done.
        return true;
    }

    // Send Images on disk to server.
    public static boolean syncMediaUploads() {
        int now = (int) Math.round(System.currentTimeMillis() * 0.001);

        // The count covers all own_reports rows from the past 604800 s (7 days), deleted ones
        // included. The update then hits every media row, not only the pending ones.
        if (DbManager.count("own_reports", "crdate>"+(now-604800)) > 50) {
            // Too many recent reports: mark all media as uploaded
            ContentValues cv = new ContentValues();
            cv.put("status", 3);
            DbManager.update("media", "1=1", cv);
            return true;
        }

        // Send media report.
        MediaItem[] unsynced = MediaItem.findWhere("parentid>0 AND status IN (1,4)");
        // False only here: no media row has a parent report and status 1 or 4.
        if (unsynced.length == 0)
            return false;
        for (int i=0; i<unsynced.length; i++) {
            MediaItem m = unsynced[i];
            // The report is looked up only among non-deleted rows, so media of a deleted or
            // missing report get null and are removed below.
            QuakeReport report = QuakeReport.findByWhere("own_reports", "deleted=0 AND _id="+m.reportRowId, "");
            // A deleted item still at status 1 is dropped locally without a server call. A deleted
            // item at status 4 is sent with delete=1 instead.
            if (m.deleted && m.status == 1) {
                DbManager.delete("media", "_id="+m.id);
            } else {
                // An item waits (continue) while its report has no server uid, or while neither
                // the item nor the report has an access code; it is tried again on a later run.
                if (null == report)
                    DbManager.delete("media", "_id="+m.id);
                else if (report.userId == 0)
                    continue;
                else if (TextUtils.isEmpty(m.access) && TextUtils.isEmpty(report.accessCode))
                    continue;
                else {
                    m.reportUid = report.userId;
                    // Deleted and status 4 items are sent without a file, so only their metadata
                    // or the delete flag reaches the server.
                    boolean uploadFile = !m.deleted && m.status != 3 && m.status != 4;
                    HashMap<String, String> params = new HashMap<>();
                    // Only the path part of the stored URI is used as the local file path.
                    Uri uri = Uri.parse(m.uri);
                    String filepath = uri.getPath();

                    File file = null;
                    if (null != filepath) {
                        if (uploadFile) {
                            file = new File(filepath);
                            // uploadFile excludes status 4, so the status here can only be 1, and
                            // a file missing from disk deletes the row.
                            if (!file.exists()) {
                                if (m.status == 1) {
                                    DbManager.delete("media", "_id="+m.id);
                                    continue;
                                }
                                file = null;
                            }
                        }
                    }
                    params.put("postedFrom", "background");
                    params.put("user", Long.toString(MyApplication.userAppId));
                    params.put("reportId", Integer.toString(report.userId));
                    if (m.mediaId > 0)
                        params.put("mediaId", Integer.toString(m.mediaId));
                    if (!TextUtils.isEmpty(report.accessCode))
                        params.put("accessReport", report.accessCode);
                    if (!TextUtils.isEmpty(m.access))
                        params.put("access", m.access);
                    params.put("caption", m.caption);
                    params.put("license", Integer.toString(m.license));
                    if (!TextUtils.isEmpty(m.email))
                        params.put("email", m.email);
                    if (m.deleted)
                        params.put("delete", "1");

                    BaseBundle response = HttpClient.uploadImage(file, params);
                    int responseCode = response.getInt("code");
                    String res = response.getString("response");
                    String[] responses = res.split(" ");
                    // A successful reply is three space-separated fields: media id, access code
                    // and remote URL. Only when the id is above 0 and both strings are non-empty
                    // does the item become status 3 and get saved.
                    if (responseCode == 200 && responses.length == 3) {
                        m.mediaId = AppUtils.toInt(responses[0]);
                        m.access = responses[1].trim();
                        m.remoteUrl = responses[2].trim();
                        if (m.mediaId > 0 && !m.access.isEmpty() && !m.remoteUrl.isEmpty()) {
                            m.status = 3;
                            MediaItem.save(m);
                        }
                    }
                    else if (responseCode == 200 && m.deleted)
                        DbManager.delete("media", "_id="+m.id);
                    // An item that is still not at status 3 once its creation is more than 259200
                    // s (3 days) old is deleted, whatever the server replied.
                    if (m.status != 3 && m.createdTime < (now-259200) )
                        DbManager.delete("media", "_id="+m.id); // Delete if too old and not uploaded.

                }
            }
        }
        // True whenever pending media existed, even if every item was skipped.
        return true;
    }

    public BackgroundWorkerMedia(@androidx.annotation.NonNull Context context, @androidx.annotation.NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @androidx.annotation.NonNull
    @Override
    public Result doWork() {
        // gate_key is optional. When it is present and claimKey returns false, the run ends as a
        // success without syncing, so WorkManager does not retry it; the finally block releases
        // the key once runSync returns or throws.
        String key = getInputData().getString("gate_key");
        // If another sync is running, do nothing
        if (key != null && !key.isEmpty()) {
            if (!MyApplication.claimKey(key)) {
                return Result.success();
            }
            try {
                return runSync();
            } finally {
                MyApplication.releaseKey(key);
            }
        } else {
            return runSync();
        }
    }

    public Worker.Result runSync() {
        try {
            // A null application instance fails the run before the database is touched.
            Context context = MyApplication.getInstance();
            if (context == null) {
                return Result.failure();
            }
            // initialize the database
            DbManager.initialize();
            // The database is initialized and refreshed before either upload step reads its
            // tables.
            DbManager.getInstance().refreshDbState(true);

            // update own reports
            boolean ownReportsSent = uploadOwnReports();
            // Next priority are images.
            // upload them
            boolean mediaSent = syncMediaUploads();

            // When neither step had anything to send, the periodic "chk" schedule (task 20) is cancelled.
            if (!ownReportsSent && !mediaSent) {
                MyApplication.getWorkManager().cancelAllWorkByTag("chk");
                return Result.success();
            }
        } catch (final Throwable t) {
            // Any Throwable from the database or HTTP calls returns failure and skips the schedule
            // cancel.
            return Result.failure();
        }
        return Result.success();
    }


}
