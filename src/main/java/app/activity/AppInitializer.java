/*
 * Runs one-time startup work on a single background thread and releases two queues of main-thread
 * callbacks: one once the database step is over, one when the whole sequence ends. Public callers
 * queue a callback under the shared lock, then call ensureInitialized, which moves state from
 * NOT_STARTED or FAILED to RUNNING and submits runInit; calls made while RUNNING only queue.
 * runInit posts onStarted after the database step and onInitDone at the end, and each sets its
 * flag under the lock and flushes its queue through a main-looper Handler. On failure both queues
 * are still flushed, and FAILED lets the next request start the work again.
 */
package app.activity;

import app.billing.BillingManager;

import app.data.DbManager;
import app.data.LocationCache;
import app.data.QuakeReport;
import app.data.Quake;
import app.data.Volcano;

import app.helpers.DiagnosticReport;
import app.helpers.SettingsBackup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.garmetec.garmetec.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs startup work (DB init, cache build, ad init, billing) once in the
 * background and notifies waiting callbacks on the main thread.
 */
public abstract class AppInitializer {
    /**
     * A single thread means that two init runs, such as a retry after FAILED, execute one after
     * the other and never at once.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Object lock = new Object();
    private static volatile State state = State.NOT_STARTED;
    /**
     * Becomes true in onStarted, earlier than state becomes DONE, so runWhenStarted can answer
     * before the full sequence is over.
     */
    private static volatile boolean initialized = false;
    /**
     * Copy-on-write lists let callers add entries from any thread while a flush iterates a
     * snapshot.
     */
    private static final List<Runnable> doneCallbacks = new CopyOnWriteArrayList<>();
    private static final List<Runnable> startedCallbacks = new CopyOnWriteArrayList<>();

    private enum State { NOT_STARTED, RUNNING, DONE, FAILED }

    private static void runDoneCallbacks() {
        if (doneCallbacks.isEmpty()) {
            return;
        }

        // The snapshot is taken and the list cleared, so each queued callback is posted once per
        // flush and not again by a later flush.
        List<Runnable> callbacks = new ArrayList<>(doneCallbacks);
        doneCallbacks.clear();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        for (Runnable callback : callbacks) {
            try {
                mainHandler.post(callback);
            } catch (Throwable ignored) {
                // Never let a single bad callback block app startup.
            }
        }
    }

    private static void runStartedCallbacks() {
        if (startedCallbacks.isEmpty()) {
            return;
        }

        List<Runnable> callbacks = new ArrayList<>(startedCallbacks);
        startedCallbacks.clear();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        for (Runnable callback : callbacks) {
            try {
                mainHandler.post(callback);
            } catch (Throwable ignored) {
                // Never let a single bad callback block splash startup.
            }
        }
    }

    /**
     * Posts at once if the started flag or DONE is already set; otherwise the callback waits for
     * onStarted, or for the failure path, which also flushes this queue.
     */
    public static void runWhenStarted(Context context, Runnable callback) {
        synchronized (lock) {
            if (initialized || state == State.DONE) {
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(callback);
                }
                return;
            }

            if (callback != null) {
                startedCallbacks.add(callback);
            }
        }

        // Called outside the lock; ensureInitialized takes the lock itself and starts work only
        // when nothing is running or done.
        ensureInitialized(context, null);
    }

    /**
     * Posts the callback once initialization is done, starting it if needed.
     */
    public static void runWhenInitialized(Context context, Runnable callback) {
        synchronized (lock) {
            if (isInitialized()) {
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(callback);
                }
                return;
            }

            if (callback != null) {
                doneCallbacks.add(callback);
            }
        }

        ensureInitialized(context, null);
    }

    /**
     * Starts initialization if needed and posts callback on completion.
     */
    private static void ensureInitialized(Context context, Runnable onDone) {
        // The application context is taken here, so a null context fails on this line before any
        // state changes.
        Context appContext = context.getApplicationContext();
        DiagnosticReport.log("ensureInitialized called");

        synchronized (lock) {
            if (state == State.DONE) {
                if (onDone != null) {
                    new Handler(Looper.getMainLooper()).post(onDone);
                }
                return;
            }

            if (state == State.RUNNING) {
                if (onDone != null) {
                    doneCallbacks.add(onDone);
                }
                return;
            }

            // NOT_STARTED and FAILED both fall through to here, so a failed run is restarted by
            // the next request.
            state = State.RUNNING;
            if (onDone != null) {
                doneCallbacks.add(onDone);
            }
        }

        // The work is queued and this method returns at once; results arrive only through the
        // posted callbacks.
        executor.execute(() -> runInit(context, appContext));
    }


    public static boolean isInitialized() {
        return state == State.DONE;
    }

    private static void onStarted() {
        synchronized (lock) {
            initialized = true;
        }
        runStartedCallbacks();
    }

    private static void onAdsInitialized(InitializationStatus status) {
        // Nothing to do once ads are initialized.
    }

    /**
     * Runs on the main thread; a request arriving between the post and this call still sees
     * RUNNING, queues its callback and is flushed here.
     */
    private static void onInitDone() {
        synchronized (lock) {
            state = State.DONE;
        }
        runDoneCallbacks();
        DiagnosticReport.log("AppInit: DONE");
    }

    private static void runInit(Context context, Context appContext) {
        try {
            DiagnosticReport.appendLog(1, "AppInit: started, DB state code " + MyApplication.getIntPref("dbStateCode"));

            DbManager.initialize();
            try {
                // A failure here is logged and swallowed so the started stage is still reached;
                // the database is opened again below.
                DbManager.getInstance().refreshDbState(false);
            } catch (Throwable e) {
                DiagnosticReport.log("DB open deferred/failed (will retry on demand) " + e);
            }
            // Started callbacks are released before the location cache, row counts, ads and
            // billing work, so they do not wait for those steps.
            new Handler(Looper.getMainLooper()).post(() -> AppInitializer.onStarted());

            // Build/refresh location cache off-main-thread
            LocationCache.rebuildLocationCache(context);

            // The open and release calls share the "INIT" tag and bracket the restore and counting
            // steps.
            if (DbManager.getInstance() != null) {
                DbManager.getInstance().openDatabase("INIT");
                SettingsBackup.restoreLocationsBackup();

                // Store row counts
                if (MyApplication.hasVolcanoes()) {
                    // Only one of the two report counts is refreshed, chosen by hasVolcanoes; the
                    // earthquake count is refreshed in both cases.
                    Volcano.insertCount = DbManager.count("volcanoes", "");
                } else {
                    QuakeReport.reportCount = DbManager.count("quake_reports", "");
                }
                Quake.addedCount = DbManager.count("earthquakes", "");

                MyApplication.setTaskState(6, 0);
                MyApplication.setTaskState(9, 0);

                DbManager.getInstance().releaseDatabase("INIT");
            }

            // Ads (MobileAds)
            if (!MyApplication.isEntitled()) {
                // Ads are started only for users who are not entitled, and any throw from that
                // call is ignored so startup goes on.
                try {
                    MobileAds.initialize(appContext, status -> AppInitializer.onAdsInitialized(status));
                } catch (Throwable e) {
                    // ignore failures from MobileAds init on unusual devices
                }
            }

            // Billing manager initialization when subscriptions present
            boolean hasSubs = MyApplication.getBoolPrefWithDefault(BillingManager.SUB_3MONTHS_SKU, false)
                    || MyApplication.getBoolPrefWithDefault(BillingManager.SUB_12MONTHS_SKU, false)
                    || MyApplication.getBoolPrefWithDefault(BillingManager.PREMIUM_1MONTH_SKU, false)
                    || MyApplication.getBoolPrefWithDefault(BillingManager.PREMIUM_12MONTHS_SKU, false);
            // The billing manager is created only when at least one of the four stored
            // subscription flags is true.
            if (hasSubs) {
                BillingManager.getInstance(appContext);
            }

            // DONE is set on the main thread through this post, so isInitialized stays false until
            // that message runs.
            new Handler(Looper.getMainLooper()).post(() -> AppInitializer.onInitDone());
        } catch (Throwable t) {
            DiagnosticReport.log("AppInit: FAILED " + t);
            // Any throw from the steps above lands here, including one from opening the database
            // or counting rows.
            synchronized (lock) {
                state = State.FAILED;
            }
            // Ensure we still notify callers to avoid hang
            runDoneCallbacks();
            // Started callbacks are posted through the main looper here, while done callbacks are
            // flushed straight from this worker thread; both end up running on the main thread.
            new Handler(Looper.getMainLooper()).post(AppInitializer::runStartedCallbacks);
        }
    }

}
