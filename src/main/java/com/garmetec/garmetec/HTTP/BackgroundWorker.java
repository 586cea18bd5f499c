/*
 * A WorkManager worker that runs one background network job chosen by the integer "taskId" in its
 * input data. The jobs are quake report downloads (3, 7), a daily seismic level (13), a server
 * ping (14), token activation (15), remote settings (5) and the quake feed load (0, 6, 16, 17).
 * doWork can run the job under a named gate key from MyApplication; performWork then initialises
 * DbManager and dispatches on taskId. Results go into MyApplication static fields and preferences,
 * and status codes go to the ResultReceiver from NotificationRegistry when one is registered.
 * Timestamps kept in MyApplication throttle repeated runs, which then return success without a
 * request.
 */
package com.garmetec.garmetec.HTTP;

import app.billing.BillingManager;

import app.data.DbManager;
import app.data.FeedResult;
import app.data.Quake;
import app.data.QuakeCache;
import app.data.QuakeReport;
import app.data.ReportSync;

import app.helpers.DiagnosticReport;

import app.net.HttpClient;
import app.net.NotificationRegistry;

import android.content.Context;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

import java.util.Locale;

public class BackgroundWorker extends Worker {
    /**
     * Static, so the count of consecutive stale-data reloads carries over between worker
     * instances. Only non-continuous feed tasks raise it, and it returns to 0 once a feed load
     * does not trigger a reload.
     */
    private static int retryCount = 0;
    /**
     * Cleared before each feed fetch, and set when that fetch returns a non-200 code or a
     * stale-data reload is triggered.
     */
    private boolean lastFetchFailed = false;

    public BackgroundWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String gateKey = getInputData().getString("gate_key");
        int taskIdGate = getInputData().getInt("taskId", 0);
        // A missing or empty key skips gating. When claimKey returns false, the run does no work
        // and reports success, so WorkManager does not schedule a retry.
        if (gateKey != null && !gateKey.isEmpty()) {
            boolean acquired = MyApplication.claimKey(gateKey);
            if (!acquired) {
                return ListenableWorker.Result.success();
            }
            try {
                return performWork();
            } finally {
                // Runs even when performWork returns early, so a key claimed here is released on
                // every path.
                MyApplication.releaseKey(gateKey);
            }
        } else {
            return performWork();
        }
    }

    private ListenableWorker.Result performWork() {
        // Runs before dispatch for every task id, so every branch below sees an initialised and
        // refreshed DbManager.
        DbManager.initialize();
        DbManager.getInstance().refreshDbState(true);

        int taskId = getInputData().getInt("taskId", 0);
        int uid = getInputData().getInt("uid", 0);
        // Null when no receiver is registered, which is why every send below is guarded.
        ResultReceiver rcv = NotificationRegistry.getReceiver();
        Bundle resultData = new Bundle();

        try {
            if (taskId == 3 || taskId == 7) {
                // task 3 is throttled to one download in 2 minutes, task 7 always loads the full report
                boolean isRealtime = (taskId == 3);
                long ts = System.currentTimeMillis();

                long quakeReportDownload = ts - MyApplication.getLongPref("lastEQReportDownload");
                // The throttle applies only to task 3 with uid 0, and a non-positive delta
                // bypasses it. Example: a last download 90 000 ms ago returns success at once,
                // while 130 000 ms ago goes on to fetch.
                if (isRealtime && uid==0 && quakeReportDownload > 0 && quakeReportDownload < 120000) {
                    return ListenableWorker.Result.success();
                }

                String fileName;
                if (uid != 0) {
                    fileName = "https://www.datafeed.example/app/data/eqReportData-"+uid+".dat";
                } else {
                    // The file variant depends on how long ago the last full-list download was.
                    // Example: a delta of 3 hours (10 800 000 ms) is over 2h but not over 24h, so
                    // it selects the one-day file; task 7 always takes the full file.
                    if(quakeReportDownload > 24*3600*1000 || taskId == 7) {
                        // >24h
                        fileName = "https://www.datafeed.example/app/data/eqReportData.dat";
                    } else if(quakeReportDownload > 2*3600*1000) {
                        // >2h
                        fileName = "https://www.datafeed.example/app/data/eqReportData1d.dat";
                    } else if(quakeReportDownload > 10*60*1000) {
                        // >10m
                        fileName = "https://www.datafeed.example/app/data/eqReportData2h.dat";
                    } else {
                        // <10m
                        fileName = "https://www.datafeed.example/app/data/eqReportData10m.dat";
                    }
                }

                BaseBundle result;
                if(uid == 0) {
                    result = HttpClient.fetchCached(fileName, 0);
                } else {
                    result = HttpClient.fetch(fileName, 600, true);
                }
                String response = result.getString("response");
                // The download time is stored only for uid 0, so per-uid fetches affect neither
                // the 2-minute throttle nor the file choice. Any non-200 code returns failure
                // without importing.
                if (result.getInt("code", 0) == 200) {
                    if(uid == 0) {
                        MyApplication.putLongPref("lastEQReportDownload", System.currentTimeMillis());
                    }
                    QuakeReport.importQuakeReports(response);
                    return ListenableWorker.Result.success();
                } else {
                    return ListenableWorker.Result.failure();
                }
            }

            if (taskId == 13) {
                long ts = System.currentTimeMillis();
                long quakeLoadDelta = ts - MyApplication.lastSeismicLevelLoad;

                // A zero timestamp disables the 15-minute (900 000 ms) cooldown, so the first load
                // after lastSeismicLevelLoad is 0 always fetches.
                if (MyApplication.lastSeismicLevelLoad > 0 && quakeLoadDelta < 15*60*1000) {
                    return ListenableWorker.Result.success();
                }

                String fileName = "https://levels.example/api/public/getDailySeismiLevel.php";
                BaseBundle result = HttpClient.fetchCached(fileName, 1800);
                int code = result.getInt("code");
                if (code == 200) {
                    String response = result.getString("response");
                    float d = (float) AppUtils.toDouble(response);
                    // Values at or below 1E-4 leave the level and timestamp unchanged, so the
                    // cooldown does not start and the next run fetches again. The task still
                    // succeeds through the fall-through return at the end.
                    if(d > 1E-4) {
                        MyApplication.lastSeismicLevelLoad = System.currentTimeMillis();
                        MyApplication.seismicLevel = (float)d;
                        if(rcv != null) {
                            rcv.send(11, null);
                        }
                    }
                } else {
                    return ListenableWorker.Result.failure();
                }
            }
            else if(taskId == 14) {
                BaseBundle result = HttpClient.fetchCached("https://www.datafeed.example/ping", 0);
                int code = result.getInt("code");
                // Codes 200 through 302 count as reachable, so redirects also enable refresh. Any
                // other code disables it, and this task always succeeds.
                if(code >= 200 && code <= 302) {
                    MyApplication.refreshEnabled = true;
                } else {
                    MyApplication.refreshEnabled = false;
                }
                return ListenableWorker.Result.success();
            }
            else if(taskId == 15) {
                // An interrupt during the pause only restores the thread's interrupt flag, and
                // activation continues.
                try { Thread.sleep(300); } catch(InterruptedException ignored) { Thread.currentThread().interrupt(); }
                String token = getInputData().getString("token");
                String url = "https://upgrade.example/plugin/upgrade/activateToken.php?userId="+MyApplication.userAppId + "&token="+Uri.encode(token);
                BaseBundle result = HttpClient.fetchCached(url, 0);
                int code = result.getInt("code");
                if (code == 200) {
                    String response = result.getString("response");
                    // The response is an expiry in Unix seconds, and the long multiplication
                    // avoids int overflow (1 700 000 000 becomes 1 700 000 000 000 ms). The token
                    // is stored only if that moment is in the future, but the receiver always gets
                    // the raw value as resCode.
                    int expiry = AppUtils.toInt(response);
                    long millisExpiry = 1000L * expiry;
                    if(millisExpiry > System.currentTimeMillis()) {
                        MyApplication.userAppToken = token;
                        MyApplication.putStringPref("user_appToken", token);
                        MyApplication.userTokenExpiry = expiry;
                        MyApplication.putLongPref("user_appToken_expiry", millisExpiry);
                    }
                    if(rcv != null) {
                        resultData.putInt("resCode", expiry);
                        rcv.send(1, resultData);
                    }
                } else {
                    if(rcv != null) {
                        // On failure the receiver gets BillingManager.STATE_DISCONNECTED as
                        // resCode in place of an expiry, under the same code 1.
                        resultData.putInt("resCode", BillingManager.STATE_DISCONNECTED);
                        rcv.send(1, resultData);
                    }
                    return ListenableWorker.Result.failure();
                }
            }
            else if (taskId == 5) {
                String fileName = "https://www.datafeed.example/app/data/getSettings2-22.php?lang="+ Locale.getDefault().getLanguage()+"&v=" + 456 + (MyApplication.isAllQuakes() ? "&app=AQ" : "");
                BaseBundle result = HttpClient.fetchCached(fileName, 30*60);
                int code = result.getInt("code");
                if(code == 200) {
                    String response = result.getString("response");
                    // The load time is stored for any 200 reply before the body is checked, so a
                    // reply with too few fields still counts as loaded.
                    MyApplication.putLongPref("lastExtSettingsLoad", System.currentTimeMillis());
                    // '#'-separated list of remote settings; only the first three are mandatory
                    String[] vals = response.split("#");
                    // With fewer than three '#' fields, no setting changes, yet the task reports
                    // success.
                    if (vals.length < 3) {
                        return ListenableWorker.Result.success();
                    }
                    MyApplication.extSetting0 = AppUtils.toInt(vals[0]);
                    MyApplication.extSetting1 = AppUtils.toInt(vals[1]);
                    MyApplication.extSetting2 = AppUtils.toInt(vals[2]);
                    if (vals.length > 3) {
                        MyApplication.extSetting3 = vals[3];
                    }
                    if (vals.length > 4) {
                        MyApplication.extSetting4 = AppUtils.toInt(vals[4]);
                    }
                    if (vals.length > 5) {
                        MyApplication.extSetting5 = AppUtils.toInt(vals[5]);
                    }
                    if (vals.length > 6) {
                        // The multiplication by 1000L happens in long, so a large seconds value
                        // does not wrap when converted to milliseconds.
                        MyApplication.extSetting6Millis = AppUtils.toInt(vals[6])*1000L;
                    }
                    if (vals.length > 7) {
                        MyApplication.extNotice = vals[7].replace("§","\n").trim();
                    }
                    if (vals.length > 8) {
                        // Only the exact text "1" sets the flag, and any other text clears it.
                        MyApplication.extFlag8 = vals[8].equals("1");
                    }
                    if (vals.length > 9) {
                        MyApplication.extFlag9 = vals[9].equals("1");
                    }
                    if (vals.length > 10) {
                        MyApplication.extSetting10 = AppUtils.toInt(vals[10]);
                    }
                    if (vals.length > 11) {
                        int t1 = AppUtils.toInt(vals[11]);
                        // Only values strictly between 2500 and 5000 are accepted. For example,
                        // 3000 is stored, while 2500 or 5000 keep the previous value.
                        if(t1 > 2500 && t1 < 5*1000) {
                            MyApplication.extSetting11 = t1;
                        }
                    }
                    if (vals.length > 12) {
                        double d = AppUtils.toDouble(vals[12]);
                        // Each threshold has its own open range (0–10 here, then 5–10, 5–10,
                        // 6–10), and values outside it keep the previous threshold.
                        if(d > 0 && d < 10) {
                            MyApplication.extThreshold12 = (float)d;
                        }
                    }
                    if (vals.length > 13) {
                        double d = AppUtils.toDouble(vals[13]);
                        if(d > 5 && d < 10) {
                            MyApplication.extThreshold13 = (float)d;
                        }
                    }
                    if (vals.length > 14) {
                        double d = AppUtils.toDouble(vals[14]);
                        if(d > 5 && d < 10) {
                            MyApplication.extThreshold14 = (float)d;
                        }
                    }
                    if (vals.length > 15) {
                        double d = AppUtils.toDouble(vals[15]);
                        if(d > 6 && d < 10) {
                            MyApplication.extThreshold15 = (float)d;
                        }
                    }
                    if (vals.length > 16) {
                        // debugLevel also gates logging in the feed load: above 0, exceptions are
                        // logged; above 1, non-200 responses are logged as well.
                        MyApplication.debugLevel = AppUtils.toInt(vals[16]);
                    }
                } else {
                    return ListenableWorker.Result.failure();
                }
            }
            else if(taskId == 6 || taskId == 16 || taskId == 0 || taskId == 17) {
                // Only task 6 passes continuous retry into the URL, and it is the only feed task
                // that never raises retryCount.
                boolean continuousRetry = taskId == 6;
                ListenableWorker.Result resultType = ListenableWorker.Result.success();
                try {
                    long quakeLoadTS = System.currentTimeMillis();
                    // Each family has its own last-load timestamp: 16 uses lastHistoryLoad, 6 uses
                    // lastImmediateLoad, and 0 and 17 share lastQuakeLoad.
                    long quakeLoadDelta = quakeLoadTS - (taskId == 16 ? MyApplication.lastHistoryLoad : (taskId == 6 ? MyApplication.lastImmediateLoad : MyApplication.lastQuakeLoad));
                    long cooldownMillis = 5000;
                    if(taskId == 16) {
                        cooldownMillis = 5000;
                    }
                    else if(taskId == 6) {
                        cooldownMillis = 20000;
                    }
                    // The cooldown is 20 s for task 6 and 5 s otherwise. A skipped run still sends
                    // code 7, the same code sent after a successful refresh.
                    if(quakeLoadDelta < cooldownMillis) {
                        resultType = ListenableWorker.Result.success();
                        if(rcv != null) {
                            rcv.send(7, resultData);
                        }
                    }
                    else {
                        // The timestamp is set before fetching, so a failed fetch also blocks new
                        // loads for the cooldown.
                        if(taskId == 16) {
                            MyApplication.lastHistoryLoad = quakeLoadTS;
                        } else if(taskId == 6) {
                            MyApplication.lastImmediateLoad = quakeLoadTS;
                        } else {
                            MyApplication.lastQuakeLoad = quakeLoadTS;
                        }
                        DiagnosticReport.lastQuakeLoadTime = quakeLoadTS;

                        if(rcv != null) {
                            rcv.send(0, resultData);
                        }

                        int maxAge;
                        double hoursBackToReceive = 6.0;
                        if (taskId == 16) {
                            // History loads ask for 366 days (31 622 400 s) with 6 hours back.
                            // Other tasks read both values from preferences.
                            maxAge = 366*24*3600; // 366 days
                        } else {
                            maxAge = MyApplication.getIntPref("maxAge");
                            hoursBackToReceive = MyApplication.getHoursBack();
                        }
                        // The value is floored to whole hours for refreshFeed (5.5 becomes 5),
                        // while the URL receives the fractional value.
                        int hoursBackToReceiveI = (int)Math.floor(hoursBackToReceive);

                        String fileName = ReportSync.buildQuakesUrl(hoursBackToReceive, maxAge, continuousRetry);

                        BaseBundle res = HttpClient.fetchCached(fileName, 0);
                        int code = res.getInt("code", 0);
                        lastFetchFailed = false;
                        if (code != 200) {
                            lastFetchFailed = true;
                            if(rcv != null) {
                                // Code 999 gets its own title and message. Any other failure
                                // records lastNetworkErrorTS and a generic message, but only when
                                // a receiver is registered, because this sits inside that check.
                                if(code == 999) {
                                    resultData.putString("err", getApplicationContext().getString(R.string.errrpt_title));
                                    resultData.putString("mes", getApplicationContext().getString(R.string.errrpt_msg));
                                } else {
                                    MyApplication.putLongPref("lastNetworkErrorTS", System.currentTimeMillis());
                                    resultData.putString("mes", getApplicationContext().getString(R.string.loadError));
                                }
                                rcv.send(2, resultData);
                            }
                            resultType = ListenableWorker.Result.failure();
                            if(MyApplication.debugLevel > 1) {
                                DiagnosticReport.log("Failure locading quakes: response code "+code);
                            }
                        }
                        else {
                            String response = res.getString("response");
                            // The first 20 characters are kept for diagnostics even when the body
                            // is empty.
                            DiagnosticReport.lastQuakeDataStr = AppUtils.safeSubstring(response, 0, 20);
                            if (response != null && !TextUtils.isEmpty(response)) {
                                // A null FeedResult ends with success, without loading felt quakes
                                // or notifying the receiver. quakesLoaded is set in both cases.
                                FeedResult fm = Quake.refreshFeed(response, getApplicationContext(), false, hoursBackToReceiveI);
                                MyApplication.quakesLoaded = true;
                                if(fm == null) {
                                    resultType = ListenableWorker.Result.success();
                                }
                                else {
                                    QuakeCache.loadFeltQuakes();
                                    if(rcv != null) {
                                        if(fm.message != null) {
                                            resultData.putString("mes", fm.message);
                                        }
                                        rcv.send(7, resultData);
                                    }
                                    int threshold = MyApplication.useShortStaleThreshold() ? MyApplication.staleThresholdShort : MyApplication.staleThreshold;
                                    // The data age is in seconds. Example: generatedAt 600 s ago
                                    // with a threshold of 300 marks the data old.
                                    long dataAge = (System.currentTimeMillis() / 1000L) - fm.generatedAt;
                                    boolean isOld = dataAge > threshold;
                                    // stale data: wait and trigger another load, at most 3 times in a row
                                    if(MyApplication.isForeground() && isOld && retryCount < 3 && hoursBackToReceive < 5 && maxAge <= 7*24*3600) {
                                        lastFetchFailed = true;
                                        try {
                                            Thread.sleep((retryCount + 1L)*MyApplication.retryDelay);
                                        } catch(InterruptedException ignored) { Thread.currentThread().interrupt(); }
                                        if (!continuousRetry) {
                                            retryCount++;
                                        }
                                        MyApplication.scheduleTaskWithUid(0,0);
                                    } else {
                                        // Any load that does not trigger a reload resets the
                                        // streak, so a later stale result gets three attempts
                                        // again.
                                        retryCount = 0;
                                    }
                                    resultType = ListenableWorker.Result.success();
                                }
                            }
                        }
                    }

                } catch (Throwable e) {
                    // Any throwable in the feed load stamps lastErrorCondTS and turns the result
                    // into failure, whatever was set before.
                    if(MyApplication.debugLevel > 0) {
                        DiagnosticReport.log("Error loading quakes "+e);
                    }
                    MyApplication.putLongPref("lastErrorCondTS", System.currentTimeMillis());
                    resultType = ListenableWorker.Result.failure();
                }
                return resultType;
            }

            // Unknown task ids, and tasks 13 and 5 when they finish without an early return, end
            // here with success.
            return ListenableWorker.Result.success();
        } catch (Throwable e) {
            // Throwables from the other branches become failure.
            return ListenableWorker.Result.failure();
        }
    }
}
