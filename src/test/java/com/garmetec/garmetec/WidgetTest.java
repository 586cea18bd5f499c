package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.garmetec.garmetec.aq_widget.AQWidgetProvider;
import com.garmetec.garmetec.aq_widget.AQWidgetRemoteViewsService;
import com.garmetec.garmetec.aq_widget.ActivityWidgetConfigure;
import com.garmetec.garmetec.aq_widget.ActivityWidgets;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** J32: a widget placed and configured, its rows from the stored quakes, tap refresh, and the widgets screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void placedWidgetListsQuakesAndRefreshesOnTap() throws Exception {
        MainActivity main = AppHost.mainScreen();
        AppWidgetManager mgr = AppWidgetManager.getInstance(main);
        ShadowAppWidgetManager host = shadowOf(mgr);
        // the home screen places the widget (110 dp high) and starts its configure activity; the user saves
        int id = host.createWidget(AQWidgetProvider.class, R.layout.widget);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        mgr.updateAppWidgetOptions(id, size);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(main.getPackageName());
        configure.setClassName(main, main.getPackageManager().resolveActivity(configure, 0).activityInfo.name)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity add = AppHost.start(configure).get();
        // below the free limit the add screen opens the settings form, whose result it hands back to the home screen
        org.robolectric.shadows.ShadowActivity.IntentForResult form = shadowOf(add).getNextStartedActivityForResult();
        Activity conf = AppHost.start(form.intent).get();
        // the user names it and sorts by magnitude; the form's labels read as labels
        TextView label = conf.findViewById(R.id.edit_label);
        label.setText("");
        for (char key : "My quakes".toCharArray()) label.append(String.valueOf(key)); // typed key by key
        conf.findViewById(R.id.sort_by_magnitude).performClick();
        assertFalse(AppHost.texts(conf.getWindow().getDecorView()).contains("%1$d"));
        conf.findViewById(R.id.buttonSave).performClick();
        shadowOf(add).receiveResult(form.intent, shadowOf(conf).getResultCode(), shadowOf(conf).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(id, shadowOf(add).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // the list: the host binds the widget's RemoteViewsService and asks its factory for rows
        Intent svc = new Intent(main, AQWidgetRemoteViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("max_items", 8);
        android.widget.RemoteViewsService.RemoteViewsFactory rows =
                Robolectric.buildService(AQWidgetRemoteViewsService.class, svc).create().get().onGetViewFactory(svc);
        rows.onDataSetChanged();
        long since = System.currentTimeMillis() / 1000 - 86400;
        int stored = AppHost.count("earthquakes", "deleted=0 AND parentid=0 AND mag>=3 AND time>=" + since);
        assertEquals(Math.min(8, stored), rows.getCount());
        View row = rows.getViewAt(0).apply(main, new ListView(main));
        String mag = ((TextView) row.findViewById(R.id.tvMag)).getText().toString() + ((TextView) row.findViewById(R.id.tvMagRound)).getText();
        assertTrue(mag, mag.startsWith("M"));
        // strongest first
        String m0 = ((TextView) row.findViewById(R.id.tvMag)).getText().toString().substring(1);
        assertEquals(0, AppHost.count("earthquakes", "deleted=0 AND parentid=0 AND time>=" + since + " AND mag>" + (Double.parseDouble(m0) + 0.05)));
        String updated = ((TextView) host.getViewFor(id).findViewById(R.id.tv_lastUpdate)).getText().toString();
        assertTrue(updated, updated.startsWith(main.getString(R.string.lastUpdated) + ": "));
        // the user's time range stays as set (the factory reads it with the type it is stored as)
        assertEquals(86400, MyApplication.getIntPref("maxAge"));

        // tap: the provider shows its loader, fetches quakes (task 17) and clears the loader after 4 s
        host.getViewFor(id).findViewById(R.id.widget_root).performClick();
        assertEquals(androidx.work.WorkInfo.State.SUCCEEDED, AppHost.workDone("t17", Duration.ofSeconds(20)));
        assertEquals(androidx.work.WorkInfo.State.SUCCEEDED, AppHost.workDone("clear_loading_" + id, Duration.ofSeconds(15)));

        // the widgets screen lists it; a free user can't add a second one
        ActivityWidgets list = (ActivityWidgets) AppHost.start(new Intent(main, ActivityWidgets.class)).get();
        String shown = AppHost.texts(list.getWindow().getDecorView());
        assertTrue(shown, shown.contains(list.getString(R.string.ve_all_quakes)) && shown.contains("My quakes"));
        assertEquals(View.GONE, list.findViewById(R.id.empty_container).getVisibility());
        list.findViewById(R.id.btn_add).performClick();
        assertTrue(AppHost.openDialog() != null);
        // its settings opened again keep the user's name
        Activity again = AppHost.start(new Intent(main, ActivityWidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).get();
        assertEquals("My quakes", ((TextView) again.findViewById(R.id.edit_label)).getText().toString());
    }
}
