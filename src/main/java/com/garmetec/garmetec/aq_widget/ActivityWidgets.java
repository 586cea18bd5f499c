/*
 * Lists the user's placed quake widgets and lets them add one. loadWidgetItems reads every placed
 * widget id from AppWidgetManager, loads its settings from WidgetConfigStore and turns them into a
 * title and a one-line summary; refreshList feeds these to a WidgetListAdapter on each resume and
 * whenever a dialog reporting to this activity is dismissed. The add button goes through
 * requestPinWidget, which enforces the free-user limit and then asks the launcher to pin a widget,
 * with AQWidgetPinnedReceiver as the success callback.
 */
package com.garmetec.garmetec.aq_widget;

import app.activity.BaseActivity;

import earthquake.list.WidgetListAdapter;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityWidgets extends BaseActivity implements DialogInterface.OnDismissListener{
    private WidgetListAdapter widgetAdapter;

    /**
     * Builds "type • magnitude • hours • max count": types 1 and 2 get fixed labels, and any other
     * type is labelled by filterMode (1 favourites, 2 or 3 regions, else all quakes). Hours are
     * truncated, so 5400 seconds shows as 1h.
     */
    private String describeWidget(WidgetConfigStore.WidgetSettings s) {
        if (s == null) return "";
        String type;
        if (s.type == 1) type = getString(R.string.ve_recent_quakes);
        else if (s.type == 2) type = getString(R.string.ve_earthquakes);
        else {
            if (s.filterMode == 1) type = getString(R.string.ve_favorites);
            else if (s.filterMode == 2 || s.filterMode == 3) type = getString(R.string.ve_regions);
            else type = getString(R.string.ve_all_quakes);
        }
        String minMag = "M" + AppUtils.formatFixed(s.minMag, 1) + "+";
        String maxAge = (int)(s.maxAgeSec / 3600L) + "h";
        String maxNum = getString(R.string.ve_max_number, s.maxNum);
        return type + " \u2022 " + minMag + " \u2022 " + maxAge + " \u2022 " + maxNum;
    }

    private String widgetTitle(WidgetConfigStore.WidgetSettings s, int widgetId) {
        // A saved non-empty name wins; otherwise the generic widget label is followed by the id,
        // so widget 42 gets that label plus " 42".
        if (s != null && !TextUtils.isEmpty(s.name)) return s.name;
        return getString(R.string.ve_earthquake_widget) + " " + widgetId;
    }

    private void onBackClicked(View view) {
        finish();
    }


    private void onAddClicked(View view) {
        requestPinWidget();
    }

    /**
     * Returns a raw list of WidgetEntry, one per placed widget in the order AppWidgetManager
     * gives; a null id array yields an empty list.
     */
    private List loadWidgetItems() {
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        int[] widgetIds = mgr.getAppWidgetIds(new ComponentName(this, AQWidgetProvider.class));
        long maxAge = MyApplication.getIntPref("maxAge");

        List items = new ArrayList();
        if (widgetIds == null) return items;

        for (int widgetId : widgetIds) {
            WidgetConfigStore.WidgetSettings s = WidgetConfigStore.loadSettings(this, widgetId, maxAge);
            WidgetEntry entry = new WidgetEntry();
            entry.widgetId = widgetId;
            entry.settings = s;
            entry.key = widgetTitle(s, widgetId);
            entry.label = describeWidget(s);

            items.add(entry);
        }
        return items;
    }

    private void requestPinWidget() {
        int maxAvailableWidget = MyApplication.isEntitled() ? AQWidgetProvider.proWidgetLimit : AQWidgetProvider.freeWidgetLimit;
        // Counting loads every widget's settings only to get the list size.
        int count = loadWidgetItems().size();

        // Entitled users skip the count check; only free users are stopped at freeWidgetLimit.
        if (!MyApplication.isEntitled() && count >= maxAvailableWidget) {
            MyApplication.showMessage(this, getString(R.string.ve_pro_required));
            return;
        }

        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        // Pinning needs API 26 and a launcher that supports it; otherwise only an informational
        // dialog is shown.
        if (Build.VERSION.SDK_INT >= 26 && mgr.isRequestPinAppWidgetSupported()) {
            Intent protect = new Intent(this, AQWidgetPinnedReceiver.class);
            PendingIntent successCallback = PendingIntent.getBroadcast(
                    this, 0, protect, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            mgr.requestPinAppWidget(new ComponentName(this, AQWidgetProvider.class), null, successCallback);
        } else {
            new AlertDialog.Builder(this, MyApplication.getDialogTheme(this))
                    .setTitle(R.string.ve_add_widget_title)
                    .setMessage(getString(R.string.ve_widget_add_widget_warning))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    // Loads the widget entries into the list adapter
    private void refreshList() {
        ListView lv = findViewById(R.id.widget_list);
        List data = loadWidgetItems();

        // The adapter is created once and afterwards only has its items swapped, so the ListView
        // keeps the same adapter.
        if (widgetAdapter == null) {
            widgetAdapter = new WidgetListAdapter(this, data);
            lv.setAdapter(widgetAdapter);
        } else {
            widgetAdapter.replaceItems(data);
        }

        View empty = findViewById(R.id.empty_container);
        if (empty != null) {
            MyApplication.isEntitled();
            int count = data.size();
            // The empty placeholder shows only when no widget is placed.
            empty.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Result code 1 opens the configure screen for that widget and 0 shows a notice dialog; any
     * other code does nothing.
     */
    public void onConfigureResult(int appWidgetId, int resultCode) {
        if (resultCode == 1) {
            Intent i = new Intent(this, ActivityWidgetConfigure.class);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            startActivity(i, null);
        } else if (resultCode == 0) {
            new AlertDialog.Builder(this, MyApplication.getDialogTheme(this))
                    .setTitle(R.string.ve_attention)
                    .setMessage(R.string.ve_pro_cancel_pro)
                    .setPositiveButton(R.string.ve_got_it, null)
                    .create().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_widgets);
        setTitle(R.string.ve_widget_title_widgets);

        findViewById(R.id.btn_back).setOnClickListener(v -> ActivityWidgets.this.onBackClicked(v));
        findViewById(R.id.btn_add).setOnClickListener(v -> ActivityWidgets.this.onAddClicked(v));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing a dialog that reports here reloads the list, so changes made there show
        // without leaving the screen.
        refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so widgets added or removed on the home screen show up here.
        refreshList();
    }
}
