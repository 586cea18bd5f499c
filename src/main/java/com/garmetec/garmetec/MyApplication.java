/*
 * Serves as the process-wide hub for static state: entitlement inputs, throttle timestamps,
 * remote-setting fields and feature flags. Typed accessors read and write one private
 * SharedPreferences file; each applies its own per-key defaults and repairs values stored under
 * the wrong type. Background tasks are queued on WorkManager under tags and unique names built
 * from their parameters. attachBaseContext sets the static instance and onCreate then loads the
 * stored identity and entitlement values and registers lifecycle callbacks that track foreground
 * state. While the instance is null, most preference helpers return a default or do nothing.
 */
package com.garmetec.garmetec;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import app.activity.FontScaleHelper;
import app.activity.LocaleHelper;
import app.activity.LocationHelper2;
import app.activity.QuakeConfig;
import app.activity.SafeClickListener;

import app.billing.BillingManager;

import app.data.DbManager;
import app.data.Location2;
import app.data.QuakeAlertLog;
import app.data.ReportSync;
import app.data.SeenMessages;
import app.data.Volcano;

import app.helpers.DiagnosticReport;
import app.helpers.LanguageCodes;
import app.helpers.TimeFormatter;

import app.topic.Topic;

import app.ui.ToastUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.work.Data;

import com.garmetec.garmetec.HTTP.BackgroundArchiveWorker;
import com.garmetec.garmetec.HTTP.BackgroundSilentWorker;
import com.garmetec.garmetec.HTTP.BackgroundWorker;
import com.garmetec.garmetec.HTTP.BackgroundWorkerArticles;
import com.garmetec.garmetec.HTTP.BackgroundWorkerMedia;
import com.garmetec.garmetec.HTTP.BackgroundWorkerTsunami;
import com.garmetec.garmetec.HTTP.BackgroundWorkerUpdate;
import com.garmetec.garmetec.aq_widget.AQWidgetProvider;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A single live object is reached through the static instance field, and nearly every member below
 * is static.
 */
public class MyApplication extends Application {

    /**
     * Set in attachBaseContext and again in onCreate, and null before either runs; the preference
     * helpers check it before touching SharedPreferences.
     */
    private static MyApplication instance;
    private WorkManager workManager;
    /**
     * Also the starting value of extSetting11 further down.
     */
    public static int refreshLimit = 2800;
    /**
     * Guards activeCount and the foreground flag in the lifecycle callbacks and is handed out by
     * getLock().
     */
    private static final Object lock = new Object();
    /**
     * Number of activities started but not yet stopped; onActivityStopped clamps it so it never
     * goes below 0.
     */
    private int activeCount = 0;
    /**
     * Wall-clock time of the last task 14 request made by tryRefreshLicense, used to space such
     * requests at least 10 s apart.
     */
    private long lastRefreshCheck = 0;
    /**
     * isFreeBuild() returns true, so this evaluates to "1.1.4" at class load; latestVersion copies
     * it later in the class.
     */
    public static String versionName=isFreeBuild() ? "1.1.4" : "2.22.4";
    public static long lastSyncTime=0;
    public static long lastAlertTime=0;
    public static long lastWidgetTime=0;
    public static long lastNotifyTime=0;
    public static long lastLocationTime=0;
    public static boolean debugLogging=false;
    public static long lastDbCheck=0;
    public static int proSource = 0; // 0=none, 1=upgrade app, 2=lifetime, 3=subscription, 4=free trial, 5=app token
    /**
     * Result and wall-clock time of the last checkEntitlement run; the result is reused for 60 s
     * when the caller allows the cache.
     */
    private boolean cachedEntitled=false;
    private long cacheTime=0;
    public static boolean refreshEnabled=true;
    public static boolean widgetRefreshOnStop=false;
    public static long userAppId = 0;
    public static float fontScaleOverride = -1.0f;
    public static float magBandLow  = 4.5f;
    public static float magBandMid  = 5.5f;
    public static float magBandHigh = 6.5f;
    public static float magBandTop  = 8.0f;
    public static long lastRefreshAt = 0;
    public static int maxDaysShown=7;
    public static int translationLevel = 0; // 0=none, 1=en, 2=de, 3=fr, 4=es, 5=all
    /**
     * Initialised when the class loads, so it holds roughly the process start time until
     * showAlertDialog updates it.
     */
    public static long lastDialogTime = System.currentTimeMillis();
    /**
     * 15 × 60 × 1000 = 900,000 ms.
     */
    public static long refreshIntervalMs = 15 * 60 * 1000L;
    public static String userAppToken="";
    public static boolean ratingPrompted = false;
    public static long userTokenExpiry=0;
    public static long freeTrialExpiry=0;
    public static int displayMode = 1;
    public static String pendingTag = "";
    public static String pendingText = "";
    public static int notifyBatchSize = 8;
    public static int retryLimit = 10;
    public static int maxAlerts = 9;
    public static int historyDays = 90;
    public static long appStartTime = 0;
    public static boolean rateEligible=false;
    public static float density = 1.0f;
    public static String lastSearch="";
    public static int maxWidgetRows=5;
    public static String lastCountryCode="";
    public static int maxRows=40;
    public static int minUpdateMinutes=15;
    public static boolean pushEnabled = true;
    public static boolean debugSkip = false;

    public static long pendingTimestamp = 0;
    public static int pendingCount = 0;
    /**
     * Topics switched on through setTopicEnabled; an EnumSet holds each topic at most once and
     * starts empty.
     */
    static final EnumSet<Topic> enabledTopics = EnumSet.noneOf(Topic.class);
    /**
     * Memo for verifySignature: null means no answer has been computed yet. The time comes from
     * SystemClock.elapsedRealtime, so wall-clock changes do not affect the 30-minute expiry.
     */
    private static Boolean cachedSignatureOk = null;
    private static long cachedSignatureTime = 0;
    /**
     * Gate keys held by running tasks, taken with claimKey or setTaskState. A concurrent map makes
     * a claim from a worker thread atomic, and isUpdating reports true while the map is non-empty.
     */
    private static final ConcurrentHashMap<String, Boolean> claimedKeys = new ConcurrentHashMap<>();
    /**
     * Written under the lock in the lifecycle callbacks but read without it by isForeground() and
     * getForegroundSince(); volatile makes those reads see the latest write.
     */
    private static volatile boolean isForeground = false;
    private static volatile long foregroundSince = 0;
    public static boolean startupDone = false;
    public static long toastDelayMs=3000;

    /**
     * Returns a fixed true. This decides versionName, the dialog icon and the
     * useGradientFromCircles default, and the upgrade-app branch of checkEntitlement needs it to
     * be false.
     */
    public static boolean isFreeBuild() {
        return true;
    }

    /**
     * Returns a fixed false.
     */
    public static boolean isLegacyBuild() {
        return false;
    }

    /**
     * Same as getLongPrefWithDefault with a default of 0.
     */
    public static long getLongPref(String key) {
        return getLongPrefWithDefault(key, 0L);
    }

    /**
     * A value stored under another type makes getLong throw ClassCastException; the key is then
     * removed and 0 is returned, whatever defaultValue was passed.
     */
    public static long getLongPrefWithDefault(String key, long defaultValue) {
        if (instance == null) return defaultValue;
        SharedPreferences sp = instance.getSharedPreferences("com.garmetec.app.PREFERENCES", Context.MODE_PRIVATE);
        try {
            return sp.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            DiagnosticReport.log("PREFS: Invalid long pref type for " + key + ", resetting " + e);
            sp.edit().remove(key).apply();
            return 0;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false; any other exception propagates to the caller.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A missing key and a key removed because it had the wrong type both read as "", so callers
     * cannot tell the two cases apart.
     */
    public static String getStringPref(String key) {
        if (instance == null) return "";
        SharedPreferences sp = instance.getSharedPreferences("com.garmetec.app.PREFERENCES", Context.MODE_PRIVATE);
        try {
            return sp.getString(key, "");
        } catch (ClassCastException e) {
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(key);
            editor.apply();
            return "";
        }
    }

    /**
     * True from the first activity start after a background period until the last started activity
     * stops.
     */
    public static boolean isForeground() {
        return isForeground;
    }

    /**
     * Returns a fixed true, so every move to the background triggers the widget refresh in
     * onActivityStopped.
     */
    public static boolean shouldRefreshWidgets() {
        return true;
    }

    /**
     * Queues task 14 at most once per 10 s. The return value is refreshEnabled as it stands now,
     * not the outcome of the queued work, which runs later. Example: calls at t=0 and t=4 s queue
     * one task, and a call at t=12 s queues another. scheduleWork's KEEP policy on tag "t14" drops
     * that one too if the first is still pending.
     */
    public static boolean tryRefreshLicense() {
        if (instance == null)
            return false;

        long now = System.currentTimeMillis();
        if (now - instance.lastRefreshCheck < 10000)
            return MyApplication.refreshEnabled;

        instance.lastRefreshCheck = System.currentTimeMillis();
        MyApplication.scheduleTask(14);
        return MyApplication.refreshEnabled;
    }

    /**
     * Falls back to the application instance when context is null. Only the night bits of uiMode
     * are tested, so just an explicit night configuration counts, and any lookup error gives
     * false.
     */
    public static boolean isDarkMode(Context context) {
        if (context == null) context = instance;
        if (context == null) return false;
        try {
            int nightMode = context.getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            return nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses getInstallSourceInfo on API 30 and above and getInstallerPackageName below it. An
     * unknown installer (null) and any unexpected error both count as a store install. Only an
     * absent package, or an installer other than com.android.vending, gives false.
     */
    private static boolean isInstalledFromPlayStore(Context context, String packageName) {
        if (context == null || packageName == null || packageName.isEmpty()) {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        try {
            String installer;
            if (Build.VERSION.SDK_INT >= 30) {
                InstallSourceInfo info = pm.getInstallSourceInfo(packageName);
                installer = info != null ? info.getInstallingPackageName() : null;
            } else {
                installer = pm.getInstallerPackageName(packageName);
            }
            if (installer == null) return true;
            return "com.android.vending".equals(installer);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Cached form: a check made within the last 60 s is answered from the previous result.
     */
    public static boolean isEntitled() {
        return checkEntitlement(true);
    }

    /**
     * Checks the sources in a fixed order, stops at the first match and records it in proSource,
     * using the codes listed at that field. The cache stamp is taken before the checks, so a
     * forced run (useCache false) also refreshes the cache for later cached calls. Example: a
     * trial ending in an hour together with a lifetime purchase gives proSource 4, not 2.
     */
    public static boolean checkEntitlement(boolean useCache) {
        // Cache hit when the stamp is newer than 60,000 ms ago.
        if (useCache && instance.cacheTime > System.currentTimeMillis() - 60000) return instance.cachedEntitled;
        instance.cacheTime = System.currentTimeMillis();

        // Free trial takes priority over everything else
        if (freeTrialExpiry > System.currentTimeMillis()) {
            proSource = 4;
            instance.cachedEntitled = true;
            return true;
        }

        // A token counts only if it is non-empty and its expiry (ms) is still in the future; an
        // expiry of 0 never passes.
        if (!userAppToken.isEmpty() && userTokenExpiry > System.currentTimeMillis()) {
            proSource = 5;
            instance.cachedEntitled = true;
            return true;
        }

        // Purchases are preference booleans keyed by the billing SKU names, each defaulting to
        // false.
        if (MyApplication.getBoolPrefWithDefault(BillingManager.LIFETIME_SKU, false)) {
            proSource = 2;
            instance.cachedEntitled = true;
            return true;
        }
        if (MyApplication.getBoolPrefWithDefault(BillingManager.SUB_3MONTHS_SKU, false) ||
                MyApplication.getBoolPrefWithDefault(BillingManager.SUB_12MONTHS_SKU, false)) {
            proSource = 3;
            instance.cachedEntitled = true;
            return true;
        }
        // Needs all three conditions: a non-free build, the upgrade package signed with the
        // expected certificate, and that package installed by the store (an unknown installer also
        // passes).
        if (!isFreeBuild() && verifySignature(instance, "com.garmetec.upgrade") && isInstalledFromPlayStore(instance, "com.garmetec.upgrade")) {
            proSource = 1;
            instance.cachedEntitled = true;
            return true;
        }
        // No source matched; the negative answer is cached as well, for the same 60 s.
        proSource = 0;
        instance.cachedEntitled = false;
        return false;
    }

    public static boolean isShowingLastYear() {
        return MyApplication.getBoolPrefWithDefault("showingLastYear", false);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The language is applied first and the resulting context is then wrapped for font
        // scaling, so the base context carries both settings.
        Context ctx = LocaleHelper.applyLanguage(base);
        super.attachBaseContext(
                FontScaleHelper.wrapWithFontScale(ctx)
        );
        // Set before the manifest's components load (a host may load the widget provider's class before onCreate).
        instance = this;
    }

    @Override
    public void onCreate() {
        // Taken before any of the setup below, so it marks the start of onCreate.
        appStartTime = System.currentTimeMillis();
        DiagnosticReport.appendLog(2, "App st");

        super.onCreate();
        instance = this;
        // Both stores get the application context here, before the startup task or any later code
        // can use them.
        QuakeAlertLog.init(this);
        SeenMessages.init(this);

        // WorkManager.getInstance throws IllegalStateException when WorkManager has not been
        // initialised yet; the fallback initialises it with a default Configuration and asks
        // again.
        try {
            workManager = WorkManager.getInstance(this);
        } catch (IllegalStateException e) {
            androidx.work.Configuration config = new androidx.work.Configuration.Builder().build();
            WorkManager.initialize(this, config);
            workManager = WorkManager.getInstance(this);
        }

        // Requests task 14 at startup. scheduleWork returns early, queuing nothing, when DbManager
        // has no instance or dbStateCode is not 63.
        scheduleTaskWithUid(14, 0);

        isDarkMode(this);

        // Restores identity and entitlement inputs so checkEntitlement can use them; on a first
        // run they read 0 or "".
        userAppId = getLongPref("user_app_id");
        userAppToken = getStringPref("user_appToken");
        userTokenExpiry = getLongPref("user_appToken_expiry");
        freeTrialExpiry = getLongPref("user_freeTrial_expiry");
        // Written only on the first run. shouldPromptRate also rewrites it when it is missing or
        // lies in the future.
        if (getLongPref("installTime") == 0)
            MyApplication.putLongPref("installTime", System.currentTimeMillis());

        double dp = 1;
        // Stores the pixel size of 1 dp as AppUtils.dpToPx returns it.
        density = AppUtils.dpToPx(instance, (int)dp);

        // First run only: builds an id from the current date and a random part, then stores it so
        // later starts reuse it.
        if (userAppId == 0) {
            Calendar calendar = Calendar.getInstance();
            int y = calendar.get(Calendar.YEAR);
            int m = calendar.get(Calendar.MONTH)+1; //Jan = 0 !!!
            int d = calendar.get(Calendar.DAY_OF_MONTH);
            long now = System.currentTimeMillis();
            // The date part is a yymmdd-style number, with yy counted from 2000, multiplied by
            // 100,000,000. The random part is nextLong() % 10,000,000, which Java makes negative
            // when nextLong() is negative, so it ranges from -9,999,999 to 9,999,999. The Random
            // is seeded with the current time.
            userAppId = ((y-2000)*10000L+m*100+d)*100000000L+(new Random(now).nextLong()%10000000);
            MyApplication.putLongPref("user_app_id", userAppId);
        }

        // Counts started activities across the whole process to derive foreground state; only the
        // start and stop callbacks do anything.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle s) {}

            @Override
            public void onActivityStarted(Activity activity) {
                synchronized (getLock()) {
                    activeCount++;
                    // The flag flips only on the first start after a background period, so
                    // foregroundSince marks when the app came to the front, not the latest
                    // activity start.
                    if (!isForeground) {
                        isForeground = true;
                        foregroundSince = System.currentTimeMillis();
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity a) {}
            @Override
            public void onActivityPaused(Activity a) {}

            @Override
            public void onActivityStopped(Activity activity) {
                boolean refresh = false;
                synchronized (getLock()) {
                    // Clamped at 0 so a stop with no matching start cannot make the count
                    // negative.
                    activeCount = Math.max(0, activeCount - 1);
                    if (activeCount == 0) {
                        isForeground = false;
                        // Decided inside the lock but carried out after it, so the widget refresh
                        // runs without holding the lock.
                        refresh = shouldRefreshWidgets();
                    }
                }
                if (refresh) {
                    try {
                        // Any error from the widget refresh is swallowed so it cannot escape the
                        // lifecycle callback.
                        AQWidgetProvider.throttledRefresh(instance.getApplicationContext());
                    } catch (Throwable ignored) {}
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle s) {}
            @Override
            public void onActivityDestroyed(Activity a) {}
        });
    }

    /**
     * Null until onCreate has obtained WorkManager.
     */
    public static WorkManager getWorkManager() {
        return instance.workManager;
    }

    /**
     * Wall-clock time the app last came to the front; it is not cleared when the app goes to the
     * background.
     */
    public static long getForegroundSince() {
        return foregroundSince;
    }

    private static boolean hasSignatures(Signature[] signatures) {
        return signatures != null && signatures.length > 0;
    }

    /**
     * Records the answer and its time for the 30-minute memo and returns the same value, so each
     * exit of verifySignature is a single return.
     */
    private static boolean cacheSignatureResult(boolean ok, long now) {
        cachedSignatureOk = ok;
        cachedSignatureTime = now;
        return ok;
    }

    /**
     * True if any of the given signatures has a hash that AppUtils.fingerprintsMatch accepts
     * against the fixed fingerprint constant; an empty array gives false.
     */
    private static boolean hasExpectedSignature(Signature[] signatures) {
        for (Signature sig : signatures) {
            if (AppUtils.fingerprintsMatch("AC:91:39:80:40:1D:73:EB:65:34:8F:42:F4:86:B1:E7:25:D6:A0:2A:06:3F:C5:37:38:16:FB:D3:75:2A:15:02",
                    AppUtils.getSignatureHash(sig))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Answers from the memo for up to 30 minutes (1,800,000 ms of elapsed realtime). On API 28 and
     * above it reads the signing info and accepts a match in either the current signers or the
     * certificate history. Below that it uses the legacy signatures field. A package with no
     * signature data is accepted, an absent package is rejected, and every outcome is memoised.
     */
    private static boolean verifySignature(Context context, String packageName) {
        long now = SystemClock.elapsedRealtime();
        Boolean cached = cachedSignatureOk;
        if (cached != null && now - cachedSignatureTime < 30 * 60 * 1000L) {
            return cached;
        }

        boolean matched = false;
        boolean hasSignatureData = false;
        // Failures before the package info was read count as a mismatch
        boolean packageRead = false;

        try {
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                packageRead = true;
                SigningInfo signingInfo = packageInfo != null ? packageInfo.signingInfo : null;
                if (signingInfo == null) {
                    // No signature data to compare against
                    return cacheSignatureResult(true, now);
                }

                // The current signers are tried first; the history is checked only when they gave
                // no match.
                Signature[] apkSigners = signingInfo.getApkContentsSigners();
                Signature[] history = signingInfo.getSigningCertificateHistory();
                hasSignatureData = hasSignatures(apkSigners) || hasSignatures(history);
                if (hasSignatures(apkSigners)) {
                    matched = hasExpectedSignature(apkSigners);
                }
                if (!matched && hasSignatures(history)) {
                    matched = hasExpectedSignature(history);
                }
            } else {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                packageRead = true;
                Signature[] signatures = packageInfo != null ? packageInfo.signatures : null;
                hasSignatureData = hasSignatures(signatures);
                if (!hasSignatureData) {
                    // No signature data to compare against
                    return cacheSignatureResult(true, now);
                }
                matched = hasExpectedSignature(signatures);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return cacheSignatureResult(false, now);
        } catch (Throwable t) {
            // For an unexpected error before getPackageInfo returned, packageRead is still false
            // and the answer is false. After that point the partial results decide, just as in the
            // normal exit.
            return cacheSignatureResult(packageRead && (!hasSignatureData || matched), now);
        }

        // Accepted when there was nothing to compare, or when some signature matched.
        return cacheSignatureResult(!hasSignatureData || matched, now);
    }

    /**
     * Every gate must pass: 7 days since install, at least 50 uses, not already rated, past the
     * next-eligible time, and fewer than 3 prompts shown. It also needs a 3-day streak or 7 active
     * days, no error-condition stamp in the last 7 days and no network error in the last 2 days.
     * Example: installed 10 days ago, useCount 60, streak 1 but activeDays 8, last network error 3
     * days ago and no other stamps gives true.
     */
    public static boolean shouldPromptRate() {
        final long now = System.currentTimeMillis();
        long installTime = MyApplication.getLongPref("installTime");
        // A missing or future install time is reset to now, which also restarts the 7-day wait.
        if (installTime <= 0 || installTime > now) {
            MyApplication.putLongPref("installTime", now);
            return false;
        }

        boolean installedLongEnough = now - installTime >= TimeFormatter.daysToMillis(7);
        boolean enoughUseCount = MyApplication.getIntPrefWithDefault("useCount", 0) >= 50;
        if (!installedLongEnough || !enoughUseCount) {
            return false;
        }

        if (MyApplication.getBoolPrefWithDefault("internals_rate_done", false)) {
            return false;
        }

        long nextEligibleTs = MyApplication.getLongPref("internals_rate_next_eligible_ts");
        // A next-eligible time more than a year ahead is treated as unset (0), so a bad stamp
        // cannot hold prompting back for that long.
        if (nextEligibleTs > now + TimeFormatter.daysToMillis(365)) {
            nextEligibleTs = 0;
        }
        if (now < nextEligibleTs) {
            return false;
        }

        int shownCount = MyApplication.getIntPrefWithDefault("internals_rate_shown_count", 0);
        if (shownCount >= 3) {
            return false;
        }

        int activeStreak = MyApplication.getIntPrefWithDefault("internals_active_streak_days", 0);
        int activeDays = MyApplication.getIntPrefWithDefault("activeDays", 0);
        if (activeStreak < 3 && activeDays < 7) {
            return false;
        }

        long lastErrorCondTS = MyApplication.getLongPref("lastErrorCondTS");
        // Stamps in the future are ignored instead of blocking the prompt; the same holds for the
        // network stamp below.
        if (lastErrorCondTS > 0 && lastErrorCondTS < now && now - lastErrorCondTS < TimeFormatter.daysToMillis(7)) {
            return false;
        }

        long lastNetworkErrorTS = MyApplication.getLongPref("lastNetworkErrorTS");
        return lastNetworkErrorTS <= 0 || lastNetworkErrorTS >= now
                || now - lastNetworkErrorTS >= TimeFormatter.daysToMillis(2);
    }

    /**
     * Needs one of the two premium SKU flags (the other entitlement sources do not count) and the
     * usePushy opt-in, which defaults to false.
     */
    public static boolean isPushyEnabled() {
        return MyApplication.hasProSubscription() && MyApplication.getBoolPrefWithDefault("usePushy", false);
    }

    /**
     * Treated as not started by the user, so the foreground and 5 s checks in showToastIfDue
     * apply.
     */
    public static void showToast(String text, int duration) {
        showToastIfDue(text, duration, false);
    }

    /**
     * Toasts not started by the user are dropped while the app is in the background and within 5 s
     * of the previous toast. User-started toasts skip both checks but still refresh the stamp.
     * Durations above 3000 ms map to LENGTH_LONG, so exactly 3000 gives a short toast.
     */
    public static void showToastIfDue(String text, int duration, boolean invokedByUser) {
        if (text == null) return;
        if (!invokedByUser && !isForeground()) return;
        final long now = System.currentTimeMillis();
        long last = getLongPrefWithDefault("lastToast", 0);
        if (!invokedByUser && now - last < 5000) return;
        // The stamp is kept in preferences, so the 5 s spacing holds across toasts from every
        // caller.
        putLongPref("lastToast", now);
        int d = duration > 3000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        ToastUtils.showToast(instance, text, d);
    }

    public static void showDefaultToast() {
        // 1000 ms maps to Toast.LENGTH_SHORT.
        showToast(instance.getString(R.string.ErrorCheckSettings), 1000);
    }

    /**
     * Compares the smaller side in dp, so orientation does not matter. Example: 1600 × 2560 px at
     * density 2.0 is 800 × 1280 dp; the minimum 800 is at least 720, giving true.
     */
    public static boolean isLargeScreen(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        float w = dm.widthPixels / dm.density;
        float h = dm.heightPixels / dm.density;
        return Math.min(w, h) >= 720.0f;
    }

    /**
     * Topics start disabled; only setTopicEnabled adds them.
     */
    public static boolean isTopicEnabled(Topic t) {
        return enabledTopics.contains(t);
    }

    /**
     * Code 63 is the only healthy state and a missing key reads -1. scheduleWork queues nothing
     * unless this returns true.
     */
    public static boolean isDbHealthy() {
        return MyApplication.getIntPrefWithDefault("dbStateCode", -1) == 63;
    }

    /**
     * Codes 60 to 62 mean a repair is in progress; -1 (unset) and 63 are outside that range.
     */
    public static boolean isDbRepairing() {
        int code = MyApplication.getIntPrefWithDefault("dbStateCode", -1);
        return code >= 60 && code <= 62;
    }

    /**
     * Queues task 1 for this volcano when it was never modified or its timestamp is older than 90
     * days. That is 7,776,000,000 ms, which exceeds the int range, hence the long literal 90L.
     * scheduleWork also drops task 1 until volcanoFileLoaded is true.
     */
    public static void refreshVolcanoIfStale(Volcano volcano) {
        if (volcano.modified == 0 || volcano.timestamp < System.currentTimeMillis() - 90L*24*3600*1000)
            scheduleTaskWithUid(1, volcano.uid);
    }

    /**
     * Only the two premium SKU flags count here; trials, tokens and the other purchases do not.
     */
    public static boolean hasProSubscription() {
        return MyApplication.getBoolPrefWithDefault(BillingManager.PREMIUM_1MONTH_SKU, false) || MyApplication.getBoolPrefWithDefault(BillingManager.PREMIUM_12MONTHS_SKU, false);
    }

    /**
     * Compact name for a task: "t" plus the task id, then each non-zero or non-empty parameter
     * with its own prefix. Example: task 1 with uid 42 gives "t1_u42". Task 15 with country code
     * "AB" gives "t15_cAB_tAB", because scheduleWork also passes the code as the token. The tag
     * doubles as the unique work name.
     */
    private static String buildTaskTag(int task, int uid, int year, int month, int day, String countryCode, String token) {
        StringBuilder sb = new StringBuilder(40);
        sb.append("t").append(task);
        if (uid != 0) sb.append("_u").append(uid);
        if (year != 0) sb.append("_y").append(year);
        if (month != 0) sb.append("_m").append(month);
        if (day != 0) sb.append("_d").append(day);
        if (countryCode != null && !countryCode.isEmpty()) sb.append("_c").append(countryCode);
        if (token != null && !token.isEmpty()) sb.append("_t").append(token);
        return sb.toString();
    }

    /**
     * Needs more than 7 days since install, no entitlement, rateEligible set and no stored trial
     * expiry at all, even an expired one. A missing install time (0) passes the age check because
     * now - 0 is large.
     */
    public static boolean shouldShowRateReminder() {
        long now = System.currentTimeMillis();
        long installTime = MyApplication.getLongPref("installTime");
        if ((now - installTime) < 604800000L) return false; // 7 days
        if (isEntitled()) return false;
        if (!rateEligible) return false;
        if (freeTrialExpiry != 0) return false;
        return true;
    }

    /**
     * Levels are cumulative: 1 covers English, 2 adds German, 3 French, 4 Spanish and 5 every
     * language. Example: device language "fr" gives false at level 2 and true at level 3; "it"
     * needs level 5.
     */
    public static boolean hasTranslationForLocale() {
        if (translationLevel == 0) return false;
        String language = Locale.getDefault().getLanguage();
        if (language.equals("en")) return true;
        if (language.equals("de") && translationLevel >= 2) return true;
        if (language.equals("fr") && translationLevel >= 3) return true;
        if (language.equals("es") && translationLevel >= 4) return true;
        return translationLevel >= 5;
    }

    /**
     * Uses the same Upgrade and No buttons as every dialog from showAlertDialog.
     */
    public static void showNoticeDialog(final Context context) {
        showAlertDialog(context, context.getString(R.string.Notice), context.getString(R.string.ErrorUnknownPlayAccount));
    }

    /**
     * Shows nothing for an activity that is finishing or destroyed. Every dialog offers Upgrade,
     * which opens ActivityIAP, and No, which only dismisses it.
     */
    public static void showAlertDialog(final Context context, String title, String message){
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            if (act.isFinishing()) return;
            if (act.isDestroyed()) return;
        }

        // Stamped for any context, after the activity checks and before the dialog is built.
        lastDialogTime = System.currentTimeMillis();
        SafeClickListener onUpgrade = SafeClickListener.of((d, w) -> {
            Intent i = new Intent(context, ActivityIAP.class);
            context.startActivity(i);
        });

        AlertDialog dialog = new AlertDialog.Builder(context, getDialogTheme(context))
                .setIcon(isFreeBuild() ? R.drawable.ic_notification_app_free : R.drawable.ic_notification_app)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.Upgrade, onUpgrade)
                .setNegativeButton(R.string.No, null)
                .create();

        dialog.show();

        // The listener is bound to the dialog only after show() has returned.
        onUpgrade.attachTo(dialog);
    }

    /**
     * Titled Upgrade, with the same two buttons as the other dialogs.
     */
    public static void showMessage(Context context, String message) {
        showAlertDialog(context, context.getString(R.string.Upgrade), message);
    }

    /**
     * Example: "de" gives "de/", while "en" or an empty language gives "" so English paths stay
     * unprefixed.
     */
    public static String getLanguagePathPrefix() {
        String language = LanguageCodes.currentLanguage();
        if (!TextUtils.isEmpty(language) && !language.equals("en")) {
            return language + "/";
        }
        return "";
    }

    /**
     * Error 0 means offline database, 1 and 99 both mean connection, 2 means purchases not yet
     * available, and any other value falls back to the data-loading message.
     */
    public static void showErrorDialog(final Context context, int error){
        String sMessage;
        switch(error){
            case 0:
                sMessage = context.getString(R.string.ErrorOfflineDB);
                break;
            case 1:
            case 99:
                sMessage = context.getString(R.string.ErrorConnection);
                break;
            case 2:
                sMessage = context.getString(R.string.ErrorIAPNotYetAvailable);
                break;
            default:
                sMessage = context.getString(R.string.ErrorDataLoading);
                break;
        }
        showAlertDialog(context, context.getString(R.string.Upgrade), sMessage);
    }

    /**
     * A theme of 0 lets AlertDialog.Builder use the context's default alert theme; dark mode
     * selects the Holo dialog theme instead.
     */
    public static int getDialogTheme(Context context){
        return MyApplication.isDarkMode(context) ? android.R.style.Theme_Holo_Dialog : 0;
    }

    /**
     * putIfAbsent is atomic, so when two threads claim the same key only one of them gets true.
     */
    public static boolean claimKey(String key) {
        // Returns true if the key was not already claimed, false otherwise.
        return claimedKeys.putIfAbsent(key, Boolean.TRUE) == null;
    }

    public static void releaseKey(String key) {
        // Removes the key from the map of claimed keys.
        claimedKeys.remove(key);
    }

    /**
     * Shared with the lifecycle callbacks, which update activeCount and the foreground flag under
     * it.
     */
    static Object getLock() {
        return lock;
    }

    public static boolean hasPref(String key) {
        if (instance == null) return false;
        return instance.getSharedPreferences("com.garmetec.app.PREFERENCES", Context.MODE_PRIVATE).contains(key);
    }

    /**
     * Uses apply, so the removal is written to disk asynchronously.
     */
    public static void removePref(String key) {
        if (instance == null) return;
        SharedPreferences prefs = instance.getSharedPreferences("com.garmetec.app.PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Clearing volcanoFileLoaded makes scheduleWork drop task 1 until the volcano file has been
     * loaded again. getMinMagShown returns 0.0 until the value is recomputed.
     */
    public static void resetDataState() {
        putBooleanPref("volcanoFileLoaded", false);
        putIntPref("tsunamiDataUpdatedAt", 0);
        putDoublePref("minMagAllShown", 0.0);
        ReportSync.setSynced(false);
    }

    /**
     * Writes explicit values that then take precedence over the getters' built-in fallbacks, and
     * several differ from them. For example, mapType becomes 3 though an unset key reads 1,
     * maxDistance becomes 300 though unset reads 100, and sleepUntil becomes 8 though unset reads
     * 9.
     */
    public static void resetPreferencesToDefaults() {
        if (instance == null) return;
        putBooleanPref("showVaac", false);
        putBooleanPref("showNotifications", true);
        putBooleanPref("showEqNews", true);
        putBooleanPref("showNewsWeb", true);
        putBooleanPref("showVolcanicQuakes", true);
        putBooleanPref("condensedEQList", false);
        putBooleanPref("showFlags", true);
        putBooleanPref("indicateWater", true);
        putBooleanPref("sortByReportsUpdate", false);
        putBooleanPref("useProximityListFirst", false);
        putBooleanPref("showDistance", true);

        // Location-dependent prefs
        if (LocationHelper2.hasLocationPermission()) {
            // Without location permission these four keys keep whatever value they had before.
            putBooleanPref("showLocalQuakes", true);
            putBooleanPref("showAlwaysFeltQuakes", true);
            putBooleanPref("notifyEarthquakesLocal", true);
            putBooleanPref("notifyFeltQuakes", true);
        }

        putBooleanPref("useMainList", true);
        putBooleanPref("showingLastYear", false);
        putBooleanPref("showQuakesByAge", true);
        putBooleanPref("showScale", true);
        putBooleanPref("showPlates", true);
        putBooleanPref("showFaults", false);
        putBooleanPref("showLocationButton", true);
        putBooleanPref("useMultipleMaps", false);

        putBooleanPref("showVolcanoesFirst", false);
        putIntPref("notifyVolcanoType", 0);
        putBooleanPref("notifyEarthquakes", true);

        putBooleanPref("quietMode", true);
        putBooleanPref("notifySound", true);
        putBooleanPref("notifyVibrate", true);
        putBooleanPref("notifyLights", true);

        putBooleanPref("showLatestQuake", true);
        putBooleanPref("useGradientFromCircles", false);
        putBooleanPref("useColorGradient", true);

        putDoublePref("defaultMinMagWorld", 3.0);
        putDoublePref("minMagLoc", 3.0);
        putDoublePref("notifyMinMagWorld", 4.8);
        putDoublePref("notifyMinMagLoc", 3.0);
        putDoublePref("scaleOfEQCircles", QuakeConfig.scaleUnit);
        putDoublePref("scaleOfVolcanoIcons", QuakeConfig.textSizeLarge);

        putIntPref("maxAge", 86400);
        putIntPref("maxDistance", 300);
        putIntPref("maxDepth", 0);
        putIntPref("maxDepth_temp", 0);
        putIntPref("notifyMaxDist", 300);
        putIntPref("eqListDayNight", 0);
        putIntPref("backgroundUpdateIntv", 30);
        putIntPref("eqListLayout", 0);
        putIntPref("quakeMarkerStyle", 0);
        putIntPref("showTimeOfQuakesInListAs", 0);
        putIntPref("filterByContinent", 0);
        putIntPref("filterMode", 0);
        putIntPref("minLevel", 1);
        putIntPref("mapQuickfilter", 0);
        putIntPref("mapType", 3);
        putIntPref("ageColorScale", 0);
        putIntPref("showReports", 2);
        putIntPref("showOnMap", 0);
        putIntPref("showMapTypeControls", 0);
        putIntPref("smallQuakesOnZoomOnly", 1);
        putIntPref("showCircles", 2);
        putIntPref("notifySoundType", 0);
        putIntPref("sleepUntil", 8);
        putIntPref("sleepAfter", 23);

        putStringPref("filterByCountry", "");

        // Sent through showToast, so it appears only in the foreground and not within 5 s of
        // another toast.
        showToast(instance.getString(R.string.settings_reset_toast), 3000);
    }

    /**
     * Reads the stored result instead of rescanning.
     */
    public static double getMinMagShown() {
        return computeMinMagShown(true, false);
    }

    /**
     * With useStored it returns the last stored result, or 2.0 if none was stored. Otherwise it
     * takes the minimum of the world list limit, each enabled alert or local limit, and each
     * location's alert and list limits. It then raises that for users without entitlement and
     * stores it. Example: world 3.0, world alerts 4.8, local 3.0 and one location alerting at 2.5
     * give 2.5.
     */
    public static double computeMinMagShown(boolean useStored, boolean ignoredFlag) {
        if (useStored) {
            return getDoublePrefWithDefault("minMagAllShown", 2.0);
        }
        double minMag = getDoublePref("defaultMinMagWorld");
        // getBoolPref defaults to true for keys without their own fallback, so an unset
        // notifyEarthquakes or showLocalQuakes counts as on.
        if (getBoolPref("notifyEarthquakes")) {
            minMag = Math.min(minMag, getDoublePref("notifyMinMagWorld"));
        }
        if (getBoolPref("showLocalQuakes")) {
            minMag = Math.min(minMag, getDoublePref("minMagLoc"));
        }
        if (getBoolPref("notifyEarthquakesLocal")) {
            minMag = Math.min(minMag, getDoublePref("notifyMinMagLoc"));
        }
        Location2[] locations = Location2.loadAll();
        if (locations.length > 0) {
            for (Location2 location : locations) {
                if (location.alertOn) {
                    minMag = Math.min(minMag, location.effectiveMinMag());
                }
                if (location.showInList) {
                    minMag = Math.min(minMag, location.effectiveMinMagList());
                }
            }
        }
        // Without entitlement, long time ranges are limited to larger quakes
        double limit = QuakeConfig.freeMinMagThreshold;
        // Applies only when maxAge exceeds 172,800 s (2 days); with the default of 86,400 s the
        // smaller magnitude stands. Example: a minimum of 2.5, a limit above 2.5, no entitlement
        // and maxAge 604,800 give the limit.
        if (minMag < limit && !isEntitled() && getIntPref("maxAge") > 172800) {
            minMag = limit;
        }
        // Stored so later getMinMagShown calls return it without repeating this scan.
        putDoublePref("minMagAllShown", minMag);
        return minMag;
    }

    public static double getDoublePref(String key) {
        return getDoublePrefWithDefault(key, 0.0);
    }

    /**
     * Doubles are stored as the raw long bits of the value (see putDoublePref), so the default is
     * converted the same way before reading. Some keys replace the caller's default with their
     * own. The scale keys and their _temp variants are then clamped into the QuakeConfig ranges,
     * even when the value came from the default.
     */
    public static double getDoublePrefWithDefault(String key, double defaultValue) {
        if (key.equals("defaultMinMagWorld") || key.equals("minMagLoc"))
            defaultValue = 3.0;
        else if (key.equals("notifyMinMagWorld"))
            defaultValue = 4.8;
        else if (key.equals("notifyMinMagLoc"))
            defaultValue = 3.0;
        else if (key.equals("scaleOfEQCircles"))
            defaultValue = QuakeConfig.scaleUnit;
        else if (key.equals("scaleOfVolcanoIcons"))
            defaultValue = QuakeConfig.textSizeLarge;
        if (instance == null) return defaultValue;
        SharedPreferences prefs = instance.getSharedPreferences("com.garmetec.app.PREFERENCES", Context.MODE_PRIVATE);
        long rawDefault = Double.doubleToRawLongBits(defaultValue);
        long bits;
        try {
            bits = prefs.getLong(key, rawDefault);
        } catch (ClassCastException e) {
            DiagnosticReport.log("PREFS: Invalid double pref type for " + key + ", resetting " + e);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
            return defaultValue;
        }
        double valueD = Double.longBitsToDouble(bits);
        if (key.equals("scaleOfEQCircles") || key.equals("scaleOfEQCircles_temp")) {
            if (valueD < QuakeConfig.scaleMin) {
                return QuakeConfig.scaleMin;
            } else if (valueD > QuakeConfig.scaleMax) {
                return QuakeConfig.scaleMax;
            }
        } else if (key.equals("scaleOfVolcanoIcons") || key.equals("scaleOfVolcanoIcons_temp")) {
            if (valueD < QuakeConfig.spacingSmall) {
                return QuakeConfig.spacingSmall;
            } else if (valueD > QuakeConfig.spacingXLarge) {
                return QuakeConfig.spacingXLarge;
            }
        }
        return valueD;
    }

    public static int getIntPref(String key) {
        return getIntPrefWithDefault(key, 0);
    }

    /**
     * Listed keys replace the caller's default. A stored 0 for either distance key reads as 100. A
     * maxAge above 8,640,000 s (100 days) is rewritten to 86,400 s and showingLastYear is set, so
     * the long range is kept as that flag instead.
     */
    public static int getIntPrefWithDefault(String key, int defaultValue) {
        if (key.equals("smallQuakesOnZoomOnly"))
            defaultValue = 1;
        else if (key.equals("backgroundUpdateIntv"))
            defaultValue = 30;
        else if (key.equals("mapType"))
            defaultValue = 1;
        else if (key.equals("maxDistance") || key.equals("notifyMaxDist"))
            defaultValue = 100;
        else if (key.equals("notifyMaxAge"))
            defaultValue = 21600;
        else if (key.equals("maxAge"))
            defaultValue = 86400;
        else if (key.equals("sleepUntil"))
            defaultValue = 9;
        else if (key.equals("sleepAfter"))
            defaultValue = 21;
        else if (key.equals("notifyTsunamisMinLevel"))
            defaultValue = 2;
        if (instance == null) return defaultValue;
        SharedPreferences prefs = instance.getSharedPreferences("com.garmetec.app.PREFERENCES", Context.MODE_PRIVATE);
        try {
            int val = prefs.getInt(key, defaultValue);
            if ((key.equals("maxDistance") || key.equals("notifyMaxDist")) && val == 0)
                return 100;
            if (val > 8640000 && key.equals("maxAge")) {
                DiagnosticReport.log("Fix legacy 1y maxAge");
                MyApplication.putIntPref("maxAge", 86400);
                MyApplication.putBooleanPref("showingLastYear", true);
                return 86400;
            }
            return val;
        } catch (ClassCastException e) {
            DiagnosticReport.log("PREFS: Invalid int pref type for " + key + ", resetting " + e);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            // commit writes synchronously before the default is returned, whereas the other
            // readers remove bad values with apply.
            editor.commit();
            return defaultValue;
        }
    }

    /**
     * dbStateCode is committed synchronously, so the state isDbHealthy reads is on disk when this
     * returns; every other key is written with apply, which persists asynchronously.
     */
    public static void putIntPref(String key, int value) {
        if (instance == null) return;
        SharedPreferences prefs = instance.getSharedPreferences("com.garmetec.app.PREFERENCES", Context.MODE_PRIVATE);
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            if (key.equals("dbStateCode")) editor.commit();
            else editor.apply();
        } catch (ClassCastException e) {
            // Removes the old value before putting the int, with the same commit and apply split
            // as above.
            DiagnosticReport.log("PREFS: Invalid type for int pref " + key + ", overwriting " + e);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.putInt(key, value);
            if (key.equals("dbStateCode")) editor.commit();
            else editor.apply();
        }
    }

    /**
     * Stores the raw IEEE-754 bits as a long, the format getDoublePrefWithDefault reads back; a
     * plain long written to the same key would be read as the bits of a double.
     */
    public static void putDoublePref(String key, double value) {
        if (instance == null) return;
        SharedPreferences prefs = instance.getSharedPreferences("com.garmetec.app.PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, Double.doubleToRawLongBits(value));
        editor.apply();
    }

    public static void putLongPref(String key, long value) {
        if (instance == null) return;
        SharedPreferences prefs = instance.getSharedPreferences("com.garmetec.app.PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Unlisted keys default to true here, unlike getBoolPrefWithDefault callers that pass false.
     */
    public static boolean getBoolPref(String key) {
        return getBoolPrefWithDefault(key, true);
    }

    /**
     * Keys in the chain replace the caller's default, and useGradientFromCircles follows
     * isFreeBuild(). On a type mismatch the stored value is converted and written back as a
     * boolean. Non-zero numbers and the strings "1" or "true" become true; other strings become
     * false and other types keep the default.
     */
    public static boolean getBoolPrefWithDefault(String key, boolean defaultValue) {
        if (key.equals("unitsMiles"))
            defaultValue = false;
        else if (key.equals("showingLastYear"))
            defaultValue = false;
        else if (key.equals("notifySound"))
            defaultValue = false;
        else if (key.equals("notifyLights"))
            defaultValue = false;
        else if (key.equals("condensedEQList"))
            defaultValue = false;
        else if (key.equals("useProximityListFirst"))
            defaultValue = false;
        else if (key.equals("showVaac"))
            defaultValue = false;
        else if (key.equals("useColorGradient"))
            defaultValue = true;
        else if (key.equals("sortByReportsUpdate"))
            defaultValue = false;
        else if (key.equals("showNotifications"))
            defaultValue = false;
        else if (key.equals("notifyEarthquakesLocal"))
            defaultValue = true;
        else if (key.equals("showVolcanoesFirst"))
            defaultValue = false;
        else if (key.equals("useMultipleMaps"))
            defaultValue = false;
        else if (key.equals("showFaults"))
            defaultValue = false;
        else if (key.equals("showArrows"))
            defaultValue = false;
        else if (key.equals("notifyMagUpdates"))
            defaultValue = false;
        else if (key.equals("useGradientFromCircles"))
            defaultValue = MyApplication.isFreeBuild();
        else if (key.equals("notifyUnconfQuakes"))
            defaultValue = false;
        else if (key.equals("limitToGlobalMag"))
            defaultValue = false;
        if (instance == null) return defaultValue;
        SharedPreferences prefs = instance.getSharedPreferences("com.garmetec.app.PREFERENCES", Context.MODE_PRIVATE);
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            DiagnosticReport.log("PREFS: Invalid boolean pref type for " + key + ", resetting " + e);
            Object raw = prefs.getAll().get(key);
            boolean converted = defaultValue;
            if (raw instanceof Boolean) {
                converted = (Boolean) raw;
            } else if (raw instanceof Integer) {
                converted = (Integer) raw != 0;
            } else if (raw instanceof Long) {
                converted = (Long) raw != 0L;
            } else if (raw instanceof String) {
                String text = ((String) raw).trim();
                converted = "1".equals(text) || "true".equalsIgnoreCase(text);
            }
            prefs.edit().remove(key).putBoolean(key, converted).apply();
            return converted;
        }
    }

    public static void putBooleanPref(String key, boolean value) {
        if (instance == null) return;
        SharedPreferences prefs = instance.getSharedPreferences("com.garmetec.app.PREFERENCES", Context.MODE_PRIVATE);
        try {
            prefs.edit().putBoolean(key, value).apply();
        } catch (ClassCastException e) {
            DiagnosticReport.log("PREFS: Invalid type for boolean pref " + key + ", overwriting " + e);
            // Removing and putting in one editor replaces a value of another type with the
            // boolean.
            prefs.edit().remove(key).putBoolean(key, value).apply();
        }
    }

    public static void putStringPref(String key, String value) {
        if (instance == null) return;
        SharedPreferences prefs = instance.getSharedPreferences("com.garmetec.app.PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Tries a synchronous commit; if commit reports failure, the same edit is queued again with
     * apply.
     */
    public static void putStringCommit(String key, String value) {
        if (instance == null) return;
        SharedPreferences prefs = instance.getSharedPreferences("com.garmetec.app.PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        if (!editor.commit()) {
            editor.apply();
        }
    }

    /**
     * Moves a value to a new key as a boolean. Numbers become true when non-zero, strings when
     * they are "1", "true" or "yes" in any case, and other types become false. If either name is
     * null or both are equal, only the old key is removed (when non-null) and nothing is written.
     * A missing old key changes nothing.
     */
    public static void renamePref(String oldKey, String newKey) {
        if (instance == null) return;
        SharedPreferences prefs = instance.getSharedPreferences("com.garmetec.app.PREFERENCES", Context.MODE_PRIVATE);
        if (oldKey == null || newKey == null || oldKey.equals(newKey)) {
            if (oldKey != null) prefs.edit().remove(oldKey).apply();
            return;
        }
        if (!prefs.contains(oldKey)) return;
        Object value = prefs.getAll().get(oldKey);
        boolean normalized = false;
        if (value instanceof Boolean) {
            normalized = (Boolean) value;
        } else if (value instanceof Integer) {
            normalized = (Integer) value != 0;
        } else if (value instanceof Long) {
            normalized = (Long) value != 0L;
        } else if (value instanceof String) {
            String text = ((String) value).trim();
            normalized = "1".equals(text) || "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text);
        }
        // The put and the remove share one editor, so both are applied together.
        prefs.edit().putBoolean(newKey, normalized).remove(oldKey).apply();
    }

    public static void setTopicEnabled(Topic t, boolean b) {
        // A null topic is ignored.
        if (t == null) return;
        if (b) enabledTopics.add(t);
        else enabledTopics.remove(t);
    }

    /**
     * Shorthand for scheduleWork with no date or country code; uid names the item the task
     * concerns.
     */
    public static final void scheduleTaskWithUid(int task, int uid){
        scheduleWork(task, uid, 0, 0, 0, "");
    }

    public static final void scheduleTask(int task){
        scheduleWork(task, 0, 0, 0, 0, "");
    }

    /**
     * The token reaches the worker only for task 15. For other tasks scheduleWork drops it, though
     * a non-empty value still travels as the country code.
     */
    public static final void scheduleTaskWithToken(int task, String token){
        scheduleWork(task, 0, 0, 0, 0, token);
    }

    // Gate key: all task parameters joined by '|'
    private static String buildGateKey(int task, int uid, int year, int month, int day,
                                       String countryCode, String token) {
        // Example: task 1 with uid 42 and nothing else gives "1|42|0|0|0||". Unlike the tag, zero
        // and empty fields keep their places so each position keeps its meaning, and null strings
        // become empty.
        StringBuilder sb = new StringBuilder(48);
        sb.append(task).append('|').append(uid).append('|').append(year).append('|')
                .append(month).append('|').append(day).append('|')
                .append(countryCode != null ? countryCode : "").append('|')
                .append(token != null ? token : "");
        return sb.toString();
    }

    /**
     * Queues background work for a task id only when the instance, DbManager, a healthy DB code 63
     * and a WorkManager are all present, and for task 1 also volcanoFileLoaded. Tasks 9 and 20
     * become periodic work that replaces any earlier schedule. Every other id becomes one-time
     * work under its tag with KEEP, so a request matching one still pending or running is dropped.
     */
    public static void scheduleWork(int task, int uid, int year, int month, int day, String countryCode) {
        if (instance == null) return;
        if (DbManager.getInstance() == null) return;
        if (!isDbHealthy()) return;
        if (instance.workManager == null) return;
        if (task == 1 && !MyApplication.getBoolPrefWithDefault("volcanoFileLoaded", false))
            return;
        // Only task 15 passes the last argument on as a token
        String token = countryCode;
        if (task != 15) {
            token = null;
        }

        Data.Builder builder = new Data.Builder()
                .putInt("taskId", task)
                .putInt("uid", uid);

        // Zero date parts and an empty country code are left out of the input data.
        if (year  != 0) builder.putInt("year",year);
        if (month != 0) builder.putInt("month",month);
        if (day   != 0) builder.putInt("day",day);
        if (countryCode != null && !countryCode.isEmpty())
            builder.putString("countrycode", countryCode);
        if (token != null) builder.putString("token", token);
        // The gate key, with every parameter, goes to the worker in the input data; the compact
        // tag names and labels the work.
        String gateKey = buildGateKey(task, uid, year, month, day, countryCode, token);
        String tag = buildTaskTag(task, uid, year, month, day, countryCode, token);
        builder.putString("gate_key", gateKey);
        Data dataBuilder = builder.build();

        if (task == 9) {
            // Cancels by tag first and then enqueues under the same unique name with REPLACE.
            instance.workManager.cancelAllWorkByTag("upd");
            // The interval is the backgroundUpdateIntv setting (30 min by default), raised to 15
            // min if lower, which is WorkManager's minimum period.
            long min = Math.max(15, MyApplication.getIntPref("backgroundUpdateIntv"));
            // Runs only on a connected network without low battery, first after a 5-minute delay.
            PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(BackgroundWorkerUpdate.class, min, TimeUnit.MINUTES)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).setRequiresBatteryNotLow(true).build())
                    .setInitialDelay(5, TimeUnit.MINUTES)
                    .setInputData(dataBuilder).addTag("upd").build();
            instance.workManager.enqueueUniquePeriodicWork("upd", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
        }
        else if (task == 20) {
            instance.workManager.cancelAllWorkByTag("chk");
            // Fixed 15-minute period with the same constraints but no initial delay.
            PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(BackgroundWorkerMedia.class, 15, TimeUnit.MINUTES)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).setRequiresBatteryNotLow(true).build())
                    .setInputData(dataBuilder).addTag("chk").build();
            instance.workManager.enqueueUniquePeriodicWork("chk", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
        }
        else {

            OneTimeWorkRequest workRequest;
            // Each task id maps to a worker class; ids not listed go to BackgroundSilentWorker,
            // like the silent ones listed.
            switch (task) {
                case 0:
                case 3:
                case 5:
                case 6:
                case 7:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    workRequest = new OneTimeWorkRequest.Builder(BackgroundWorker.class)
                            .setInputData(dataBuilder).addTag(tag).build();
                    break;
                case 1:
                case 2:
                case 4:
                case 11:
                case 12:
                case 19:
                    workRequest = new OneTimeWorkRequest.Builder(BackgroundSilentWorker.class)
                            .setInputData(dataBuilder).addTag(tag).build();
                    break;
                case 8:
                    workRequest = new OneTimeWorkRequest.Builder(BackgroundArchiveWorker.class)
                            .setInputData(dataBuilder).addTag(tag).build();
                    break;
                case 10:
                    workRequest = new OneTimeWorkRequest.Builder(BackgroundWorkerTsunami.class)
                            .setInputData(dataBuilder).addTag(tag).build();
                    break;
                case 23:
                    workRequest = new OneTimeWorkRequest.Builder(BackgroundWorkerArticles.class)
                            .setInputData(dataBuilder).addTag(tag).build();
                    break;
                default:
                    workRequest = new OneTimeWorkRequest.Builder(BackgroundSilentWorker.class)
                            .setInputData(dataBuilder).addTag(tag).build();
                    break;
            }
            // The tag is the unique name, so requests differ only when some parameter differs.
            // Example: asking for "t14" twice while the first is pending enqueues once, but
            // "t1_u42" and "t1_u43" both run.
            instance.workManager.enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, workRequest);
        }
    }

    /**
     * Throws IllegalStateException until attachBaseContext has set the instance; after that it
     * always returns the same object.
     */
    public static synchronized MyApplication getInstance() {
        if (instance == null) {
            throw new IllegalStateException(MyApplication.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    // ---- members that callers use and the first commit lacks (insert new members below this line) ----
    /** Pushy device token from the last registration (PushSubscribeTask). */
    public static String pushyToken = "";
    /** Unconfirmed quakes alert worldwide once this many felt reports back them (Notifications.notifyQuake). */
    public static int minReportsUnconfirmed = 10;

    /** Marks a task (uid 0, no date) as running (state != 0) or idle (0) under its scheduleWork gate key. */
    public static void setTaskState(int task, int state) {
        // Builds the same key that scheduleWork gives a task with uid 0, no date, an empty country
        // code and no token, e.g. "14|0|0|0|0||" for task 14. The false that claimKey returns for
        // a key already held is ignored here.
        String key = buildGateKey(task, 0, 0, 0, 0, "", null);
        if (state == 0) releaseKey(key);
        else claimKey(key);
    }

    /** A Pro feature of the map settings (e.g. "switchModesMap"); unlocked by the entitlement. */
    public static boolean isFeatureEnabled(String feature) {
        // Every feature name gets the same answer as isEntitled(), including its 60-second cache.
        return isEntitled();
    }

    /** Reference magnitude for scaled magnitudes (AppUtils.correctIntensity); 3 as in the quake list. */
    public static double getMagFactor() {
        // getDoublePrefWithDefault has no fallback of its own for this key, so an unset value
        // reads 3.0 from this call.
        return getDoublePrefWithDefault("magFactor", 3.0);
    }
    /** Seismic level from task 13 (BackgroundWorker) and the time it was last loaded (ms, 0 = never). */
    public static long lastSeismicLevelLoad = 0;
    public static float seismicLevel = 0;
    /** Start times (ms) of the last quake feed loads of BackgroundWorker: tasks 0/17, task 16 and task 6. */
    public static long lastQuakeLoad = 0;
    public static long lastHistoryLoad = 0;
    public static long lastImmediateLoad = 0;
    /** Set once a quake feed has been stored in this process. */
    public static volatile boolean quakesLoaded = false;
    /** Feed age (s) above which a loaded feed counts as stale, and the pause (ms) before a stale reload, times the try. */
    public static int staleThreshold = 900;
    public static int staleThresholdShort = 300;
    public static long retryDelay = 5000;
    /** More volcano rows than this means a broken import (BackgroundSilentWorker). */
    public static int maxVolcanoCount = 5000;
    /** Time (ms) of the last complete DB cleanup (task 11), and whether it drops duplicates from other sources. */
    public static long lastCleanupTime = 0;
    public static boolean dupCleanupEnabled = true;
    /** ActivityIAP: a token was activated in this session; time (ms) the purchase screen was last opened. */
    public static boolean tokenActive = false;
    public static long lastIapOpened = 0;

    /**
     * Minimum magnitude of the quake feed to ask for (BackgroundWorker passes it to the feed address
     * and to Quake.refreshFeed as the feed's minMag): the floor of the smallest magnitude shown.
     */
    public static double getHoursBack() {
        // Example: a smallest shown magnitude of 2.5 gives 2.0. With nothing stored,
        // getMinMagShown returns 2.0 and so does this.
        return Math.floor(getMinMagShown());
    }

    /** The short stale limit applies while only the last day is shown. */
    public static boolean useShortStaleThreshold() {
        // 86,400 s is one day, which is also the maxAge default.
        return getIntPref("maxAge") <= 86400;
    }

    /** Lowest magnitude that can raise an alert: the worldwide alert limit, or the local one when local alerts are on. */
    public static double getAlertMagnitude() {
        // Example: a world limit of 4.8 and a local limit of 3.0 give 3.0 with local alerts on
        // (their default) and 4.8 with them off.
        double mag = getDoublePref("notifyMinMagWorld");
        if (getBoolPref("notifyEarthquakesLocal")) mag = Math.min(mag, getDoublePref("notifyMinMagLoc"));
        return mag;
    }

    /** Large background downloads need a network, and on a metered one the data saver must not restrict the app. */
    public static boolean canDownloadInBackground() {
        // Returns false without an instance or a connected active network, while a missing
        // ConnectivityManager counts as allowed. Unmetered networks are allowed, and so are
        // metered ones below API 24, where getRestrictBackgroundStatus does not exist. Otherwise
        // only an enabled data saver blocks the download.
        if (instance == null) return false;
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return true;
        android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) return false;
        if (!cm.isActiveNetworkMetered() || Build.VERSION.SDK_INT < 24) return true;
        return cm.getRestrictBackgroundStatus() != android.net.ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /** Tells that the chosen option needs the upgrade; the dialog's Upgrade button opens ActivityIAP. */
    public static void showUpgradeDialog(Context context, int reason) {
        // A null context shows nothing; the message is the same string resource for every reason.
        if (context == null) return;
        showMessage(context, context.getString(R.string.msg_limited_fch));
    }

    /** The 14-day trial can be started once: never while a trial expiry is stored. */
    public static boolean canStartFreeTrial() {
        // Both the field and the stored preference must still be 0.
        return freeTrialExpiry == 0 && getLongPref("user_freeTrial_expiry") == 0;
    }

    /** Token activation needs the user id sent with it and a reachable server (task 14). */
    public static boolean tokensEnabled() {
        // Needs the user id that onCreate generates on first run, and refreshEnabled.
        return userAppId != 0 && refreshEnabled;
    }

    /**
     * Called when a settings screen closes. Each choice was already stored; this recomputes the
     * lowest magnitude shown from them and writes the preferences to disk.
     */
    public static void savePreferences() {
        if (instance == null) return;
        try {
            // A failing recompute is logged and does not stop the write that follows.
            computeMinMagShown(false, false);
        } catch (Throwable t) {
            DiagnosticReport.log("PREFS: min mag not recomputed " + t);
        }
        instance.getSharedPreferences("com.garmetec.app.PREFERENCES", Context.MODE_PRIVATE).edit().commit();
    }

    /** Debug panel: debuggable builds, or debug logging switched on. */
    public static boolean isDebugEnabled(Context context) {
        if (debugLogging) return true;
        if (context == null) return false;
        // FLAG_DEBUGGABLE is set in the application info of builds marked debuggable.
        return (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The design and notification sections of the settings screen belong to the volcano edition. */
    public static boolean isExtendedSettingsEnabled() {
        return hasVolcanoes();
    }

    /** In-app purchases need the store: the app must come from Google Play. */
    public static boolean isIapAvailable() {
        // Checks this app's own package, so an unknown installer or a lookup error also counts as
        // available.
        return instance != null && isInstalledFromPlayStore(instance, instance.getPackageName());
    }
    /** The AllQuakes app (package com.garmetec.allquakes, which this app offers to install): quakes only. */
    public static boolean isAllQuakes() {
        // Decided by this app's own package name; hasVolcanoes and isExtendedSettingsEnabled
        // follow from it.
        return instance != null && "com.garmetec.allquakes".equals(instance.getPackageName());
    }

    /** Volcano edition: the volcano tab, volcano data and volcano topics. The AllQuakes app has none. */
    public static boolean hasVolcanoes() {
        return !isAllQuakes();
    }
    /** Throttle stamps shared by every BaseActivity (requestUpdates, error toasts). */
    public static long lastUpdateRequestTime = 0;
    public static long lastFullRefreshTime = 0;
    public static long lastErrorToastTime = 0;
    /** Ad roll out of 10 (ads shown below adRatio) and promo roll (promo shown above promoRatio). */
    public static int adRatio = 10;
    public static int promoRatio = 7;
    /** Newest released version; until known it is the installed one. */
    public static String latestVersion = versionName;
    /** Interstitial: chance out of 10, minimum seconds after loading, and the load time (ms). */
    public static int interstitialChance = 3;
    public static int interstitialDelay = 30;
    public static long interstitialLoadTime = 0;
    /** FCM registration token and topic sync state (RegistrationIntentService). */
    public static String fcmToken = "";
    public static volatile boolean subscriptionAttempted = false;
    public static volatile boolean topicsSubscribed = false;
    /** Remote settings from task 5 (BackgroundWorker); ranged fields start at the app's own values. */
    public static int extSetting0 = 0;
    public static int extSetting1 = 0;
    public static int extSetting2 = 0;
    public static String extSetting3 = "";
    public static int extSetting4 = 0;
    public static int extSetting5 = 0;
    public static long extSetting6Millis = 0;
    public static String extNotice = "";
    public static boolean extFlag8 = false;
    public static boolean extFlag9 = false;
    public static int extSetting10 = 0;
    /**
     * Static initialisers run in textual order, so refreshLimit and the magnitude band fields are
     * already set: this starts at 2800 and the four thresholds start at 4.5, 5.5, 6.5 and 8.0.
     */
    public static int extSetting11 = refreshLimit;
    public static float extThreshold12 = magBandLow;
    public static float extThreshold13 = magBandMid;
    public static float extThreshold14 = magBandHigh;
    public static float extThreshold15 = magBandTop;
    /** MainActivity's resumed state. */
    public static volatile boolean paused = false;

    public static void setPaused(boolean isPaused) {
        paused = isPaused;
    }

    /** Mode 3 reloads the data shown by a BaseActivity; every mode stamps the reload time. */
    public static void applyMode(Activity activity, int mode) {
        // Every call stores the mode and stamps lastRefreshAt; only mode 3 with a BaseActivity
        // also requests updates, passing false.
        displayMode = mode;
        lastRefreshAt = System.currentTimeMillis();
        if (mode == 3 && activity instanceof BaseActivity) ((BaseActivity) activity).requestUpdates(false);
    }

    /** Time of the last quake data load, in seconds (0 if never). */
    public static double getDataAge() {
        // Takes the later of the stored download time and the load time DiagnosticReport keeps,
        // both in ms, and divides by 1000; for example 90,000 ms becomes 90.0.
        return Math.max(getLongPref("lastEQDownload"), DiagnosticReport.lastQuakeLoadTime) / 1000.0;
    }

    /** A worker holds a gate key while it runs. */
    public static boolean isUpdating() {
        // True while any gate key is held, whichever task holds it.
        return !claimedKeys.isEmpty();
    }

    /** Drops the pending message state kept for the main screen. */
    public static void releaseResources() {
        // Also sets the same paused flag that setPaused writes.
        paused = true;
        pendingTag = "";
        pendingText = "";
        pendingCount = 0;
        pendingTimestamp = 0;
    }
    /** Set when volcano rows change outside the cache; QuakeCache reloads the volcanoes and clears it. */
    public static volatile boolean dataChanged = false;
    /** Log verbosity from the remote settings (field 16); DiagnosticReport.appendLog keeps lines up to it. */
    public static int debugLevel = 0;
    /** Last network outcome seen by HttpClient. */
    public static volatile boolean networkAvailable = true;

    /** Data-change callbacks to the screen are skipped while the app is in the background. */
    public static boolean isNotificationSuppressed() {
        // Follows the started-activity count kept by the lifecycle callbacks, so it holds from the
        // last activity stop until the next start.
        return !isForeground();
    }
}
