/*
 * Draws the home-screen quake-list widgets and keeps them current. Every redraw goes through
 * buildWidgetViews, which builds a full RemoteViews from the per-widget settings in
 * WidgetConfigStore, optionally rebinds the list to AQWidgetRemoteViewsService, and wires two
 * taps: list rows open MainActivity and the widget body broadcasts "rf" back here. An "rf" tap
 * shows a loader, schedules WidgetClearLoadingWorker to hide it four seconds later and asks the
 * list to reload. throttledRefresh lets outside code redraw all widgets at most once per 800 ms,
 * sharing lastRefreshTime and refreshPending under refreshLock with resetAndRefresh.
 */
package com.garmetec.garmetec.aq_widget;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.garmetec.garmetec.MainActivity;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AQWidgetProvider extends AppWidgetProvider {
    /**
     * Free and pro limits read by ActivityWidgetAdd and ActivityWidgets when deciding whether
     * another widget may be added.
     */
    public static int freeWidgetLimit = 1; // free users: max 1 widget
    public static int proWidgetLimit = 3; // pro-users: max 3 widgets

    private static final Object refreshLock = new Object();
    /**
     * Taken from SystemClock.elapsedRealtime, so wall-clock changes do not affect the throttle;
     * the starting 0 lets the first call fire at once.
     */
    private static long lastRefreshTime = 0; // elapsedRealtime
    /**
     * True while a delayed refresh is posted, so calls inside the throttle window queue at most
     * one extra refresh.
     */
    private static boolean refreshPending = false;

    /**
     * Evaluated once when the class is initialised: 25 rows if the user is entitled at that
     * moment, otherwise 8.
     */
    public static final int maxListItems = MyApplication.isEntitled() ? 25 : 8;
    public static final int maxListItemsAlt = MyApplication.isEntitled() ? 25 : 8;

    /**
     * Works out how many 12 dp rows fit above a 12 dp footer from the widget's minimum height,
     * clamped to between 1 and maxListItems. Example: 110 dp gives (110 - 12) / 12 = 8 rows; 0 dp
     * gives -12, floored to 0 and raised to 1; 400 dp gives 32, capped to 25 or 8.
     */
    static int getItemCount(Bundle opts) {
        opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeightDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int footerHeight = 12;
        int itemHeight = 12;
        int h = (minHeightDp - footerHeight);
        int num = Math.max(1, Math.max(0, h) / itemHeight);
        num = Math.min(maxListItems, num);
        return num;
    }

    /**
     * Runs from the delayed post in throttledRefresh; clearing the flag and stamping the time
     * under the lock starts the next window from this refresh.
     */
    private static void resetAndRefresh(@NonNull Context ctx) {
        synchronized (refreshLock) {
            refreshPending = false;
            lastRefreshTime = SystemClock.elapsedRealtime();
        }
        refreshAllWidgets(ctx);
    }

    /**
     * Full redraw with the list adapter rebound, for drawing one widget from outside this class.
     */
    public static void updateWidget(@NonNull Context ctx,
                                    @NonNull AppWidgetManager appWidgetManager,
                                    int appWidgetId) {
        buildWidgetViews(ctx, appWidgetManager, appWidgetId, true, true);
    }

    /**
     * Unique work per widget with REPLACE, so a second refresh tap restarts the delay instead of
     * stacking several clear jobs.
     */
    private static void scheduleClearLoading(Context context, int appWidgetId, long delayMs) {
        Data data = new Data.Builder().putInt("appWidgetId", appWidgetId).build();
        OneTimeWorkRequest clearWork = new OneTimeWorkRequest.Builder(WidgetClearLoadingWorker.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setInputData(data).addTag("clear_loading_" + appWidgetId).build();

        WorkManager.getInstance(context).enqueueUniqueWork("clear_loading_" + appWidgetId, ExistingWorkPolicy.REPLACE, clearWork);
    }

    /**
     * The partial update touches only these four views and leaves the title, list and click
     * handlers from the last full update in place. While loading, both loaders show and the sync
     * button and sync_updating view are hidden; otherwise the reverse.
     */
    private static void setLoadingState(Context context, AppWidgetManager mgr, int appWidgetId, boolean isLoading) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
        rv.setViewVisibility(R.id.aqLoader, isLoading ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.loader1, isLoading ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.btn_sync, isLoading ? View.GONE : View.VISIBLE);
        rv.setViewVisibility(R.id.sync_updating, isLoading ? View.GONE : View.VISIBLE);
        mgr.partiallyUpdateAppWidget(appWidgetId, rv);
    }

    /**
     * Keeps only the application context for the delayed runnable. Example: last refresh at 1000
     * ms and a call at 1300 ms gives sinceLast 300, so one refresh is posted on the main looper
     * for 500 ms later; further calls before it runs return without posting.
     */
    public static void throttledRefresh(@NonNull Context context) {
        Context ctx = context.getApplicationContext();

        final long minIntervalMs = 800;
        long now = SystemClock.elapsedRealtime();

        synchronized (refreshLock) {
            long sinceLast = now - lastRefreshTime;
            if (sinceLast >= minIntervalMs) {
                // fire immediately
                lastRefreshTime = now;
            } else {
                // too early: schedule once
                if (!refreshPending) {
                    refreshPending = true;
                    long delay = minIntervalMs - sinceLast;
                    new Handler(Looper.getMainLooper())
                            .postDelayed(() -> resetAndRefresh(ctx), delay);
                }
                return;
            }
        }
        // good to go now
        refreshAllWidgets(ctx);
    }

    private static void refreshAllWidgets(Context context) {
        if (context == null) return;
        Context ctx = context.getApplicationContext();

        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, AQWidgetProvider.class));
        // With no placed widgets there is nothing to draw.
        if (ids == null || ids.length == 0) return;

        for (int id : ids) {
            // The adapter is not rebound here; notifyAppWidgetViewDataChanged makes the existing
            // list factory reload its rows instead.
            buildWidgetViews(ctx, mgr, id, true, false);
            mgr.notifyAppWidgetViewDataChanged(id, R.id.aq_data_provider);
        }
    }


    // UI update for a single widget.
    private static void buildWidgetViews(Context ctx,
                                         AppWidgetManager mgr,
                                         int appWidgetId,
                                         boolean lastUpdateOk,
                                         boolean setAdapter) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget);

        // When false, loader and sync-button visibility are left out of this update, as on the
        // "rf" path where setLoadingState has just shown the loader.
        if (lastUpdateOk) {
            rv.setViewVisibility(R.id.aqLoader, View.GONE);
            rv.setViewVisibility(R.id.btn_sync, View.VISIBLE);
        }

        // Last update time label
        Date date = new Date();

        String sTime = DateFormat.getTimeFormat(ctx).format(date);
        String shortTitle = ctx.getString(R.string.lastUpdated);
        // Labels longer than 20 characters keep their first 16 plus an ellipsis, so a 25-character
        // label becomes 17 characters.
        if (shortTitle.length() > 20) shortTitle = shortTitle.substring(0, 16) + "…";
        String lastUpdate = shortTitle + ": " + sTime;
        rv.setTextViewText(R.id.tv_lastUpdate, lastUpdate);
        rv.setViewVisibility(R.id.tv_lastUpdate, View.VISIBLE);

        // Widget settings
        WidgetConfigStore.WidgetSettings settings = WidgetConfigStore.loadSettings(ctx, appWidgetId, MyApplication.getIntPref("maxAge"));
        Bundle options = mgr.getAppWidgetOptions(appWidgetId);
        int itemCount = getItemCount(options);
        if (settings.manualLimitEnabled) {
            // A manual limit can only lower the size-based count, and a stored value of 0 or less
            // counts as 1. Example: 8 rows fit and manualMaxItems is 3, so 3 are requested.
            int manualCount = Math.max(1, settings.manualMaxItems);
            itemCount = Math.min(itemCount, manualCount);
        }

        boolean showHeader = settings.showTitle;
        // The two root layouts are alternatives, one with the title header and one without;
        // exactly one is visible.
        rv.setViewVisibility(R.id.widget_root, showHeader ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.widget_root_no_title, showHeader ? View.GONE : View.VISIBLE);

        if (showHeader) {
            String title = settings.name;
            if (title == null || title.trim().isEmpty()) {
                title = ctx.getString(R.string.ve_magnitudes);
            }
            rv.setTextViewText(R.id.widget_title, title);
        }

        // *** setRemoteAdapter ***
        // 1) Povezivanje ListView se sa podacima
        // 2) Serialized intent with number of desired items
        if (setAdapter) {
            // Rebinding is requested on onUpdate, on option changes and through updateWidget; the
            // refresh paths skip it and rely on notifyAppWidgetViewDataChanged.
            Intent svcIntent = new Intent(ctx, AQWidgetRemoteViewsService.class);

            // 1) Save item count into sub-intent
            svcIntent.putExtra("max_items", itemCount);

            svcIntent.putExtra("appWidgetId", appWidgetId);

            // 2) For uniqness of each RemoteAdapter, based APPWIDGET_ID and bundle
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

            rv.setRemoteAdapter(R.id.aq_data_provider, svcIntent);

            // 3) Empty-view (when list is empty)
            rv.setEmptyView(R.id.aq_data_provider, R.id.empty_view);
        }

        Intent quakeList = new Intent(ctx, MainActivity.class);
        quakeList.putExtra("open_tab", "eq_list");
        quakeList.putExtra("widget_type", settings.type);
        quakeList.putExtra("locationId", settings.locationId);
        quakeList.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code appWidgetId keeps one PendingIntent per widget, and FLAG_UPDATE_CURRENT
        // refreshes its extras when the settings change.
        PendingIntent clickPI = PendingIntent.getActivity(
                ctx, appWidgetId, quakeList,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Template for list-row clicks, which open MainActivity on the eq_list tab with this
        // widget's type and location.
        rv.setPendingIntentTemplate(R.id.aq_data_provider, clickPI);

        Intent refreshIntent = new Intent(ctx, AQWidgetProvider.class);
        refreshIntent.setAction("rf");
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The per-widget data URI and request code 100000 + appWidgetId keep each widget's refresh
        // PendingIntent separate from the others and from the list-click intents.
        refreshIntent.setData(Uri.parse("ve://widget/refresh/" + appWidgetId));

        PendingIntent refreshPI = PendingIntent.getBroadcast(
                ctx, 100000 + appWidgetId, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Both root layouts get the refresh tap because either one may be the visible one.
        rv.setOnClickPendingIntent(R.id.widget_root, refreshPI);
        rv.setOnClickPendingIntent(R.id.widget_root_no_title, refreshPI);

        // The full update replaces the widget's whole view description, unlike the partial updates
        // used for the loader.
        mgr.updateAppWidget(appWidgetId, rv);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr,
                                          int appWidgetId, Bundle newOpts) {
        // On resize the widget is rebuilt with the adapter, so the new height yields a new
        // max_items for the list service.
        buildWidgetViews(ctx, mgr, appWidgetId, true, true);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int id : appWidgetIds) {
            // Drops the stored configuration of each removed widget.
            WidgetConfigStore.removeWidget(context, id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super comes first so the standard widget broadcasts still reach onUpdate, onDeleted and
        // onAppWidgetOptionsChanged.
        super.onReceive(context, intent);
        if (intent == null) return;
        final String action = intent.getAction();

        if ("rf".equals(action)) {
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            // 0 is the default for a missing widget id, so such a broadcast is ignored.
            if (id == 0) return;

            AppWidgetManager mgr = AppWidgetManager.getInstance(context);

            // The loader is shown and its timed clear scheduled before the redraw and data reload,
            // so the spinner is cleared about 4000 ms later even if nothing else hides it.
            setLoadingState(context, mgr, id, true);
            scheduleClearLoading(context, id, 4000);

            buildWidgetViews(context, mgr, id, false, false);
            mgr.notifyAppWidgetViewDataChanged(id, R.id.aq_data_provider);
            MyApplication.scheduleTask(17);

        } else if ("cl".equals(action)) {
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (id == 0) return;
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // Hides the loader for this widget at once; it is the same change
            // WidgetClearLoadingWorker applies after the delay.
            setLoadingState(context, mgr, id, false);
        }
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            buildWidgetViews(ctx, mgr, appWidgetId, true, true);
            // Each widget is redrawn and then told its list data changed, so the rows reload as
            // well as the frame.
            mgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.aq_data_provider);
        }
    }
}
