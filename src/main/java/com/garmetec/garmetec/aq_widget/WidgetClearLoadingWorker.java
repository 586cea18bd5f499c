/*
 * Performs the delayed clear that AQWidgetProvider schedules after a refresh tap. It hides both
 * loaders and shows the sync button and sync_updating view through a partial update, leaving the
 * rest of the widget as it was.
 */
package com.garmetec.garmetec.aq_widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garmetec.garmetec.R;

public class WidgetClearLoadingWorker extends Worker {
    public WidgetClearLoadingWorker(Context ctx, WorkerParameters params){ super(ctx, params); }

    @Override
    public ListenableWorker.Result doWork() {
        // 0 marks a missing id and is skipped, yet the work still reports success, so WorkManager
        // does not retry it.
        int id = this.getInputData().getInt("appWidgetId", 0);
        if (id != 0) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(this.getApplicationContext());
            RemoteViews rv = new RemoteViews(this.getApplicationContext().getPackageName(), R.layout.widget);
            rv.setViewVisibility(R.id.aqLoader, View.GONE);
            rv.setViewVisibility(R.id.btn_sync, View.VISIBLE);
            rv.setViewVisibility(R.id.loader1, View.GONE);
            rv.setViewVisibility(R.id.sync_updating, View.VISIBLE);
            mgr.partiallyUpdateAppWidget(id, rv);
        }

        return ListenableWorker.Result.success();
    }
}
