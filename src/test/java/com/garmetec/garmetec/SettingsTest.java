package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.DrawerItem;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import app.data.Location2;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25: the settings screen from the drawer: units, news, database check, clear cache, settings backup, reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void settingsFromTheDrawer() throws Exception {
        MainActivity main = AppHost.mainScreen();
        ListView drawer = main.drawerList;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((DrawerItem) drawer.getAdapter().getItem(i)).getTitle().equals(main.getString(R.string.menuSettings))) drawer.performItemClick(null, i, i);
        }
        org.robolectric.android.controller.ActivityController<? extends Activity> c = AppHost.startNext();
        Activity s = c.get();

        // notifications on, their permission skipped on the welcome screen: the hint to the system settings shows
        assertTrue(s.findViewById(R.id.settings_notifications_button).isShown());
        // the news languages link shows its text and opens its picker
        TextView langs = s.findViewById(R.id.s_current_news_langs_tw);
        assertEquals(s.getString(R.string.st_news_languages_pick), langs.getText().toString());
        langs.performClick();
        AlertDialog picker = AppHost.openDialog();
        assertEquals(12, picker.getListView().getCount());
        picker.dismiss();
        // the font sample keeps its size across resumes
        TextView sample = s.findViewById(R.id.settings_font_size_example);
        float size = sample.getTextSize();
        s.findViewById(R.id.radio_font_size_l).performClick();
        c.pause().resume();
        assertEquals(size, sample.getTextSize(), 0.01f);
        // another app language: the restart is asked for
        ((Spinner) s.findViewById(R.id.spinner_language)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s.getString(R.string.language_restart_message), shadowOf(AppHost.openDialog()).getMessage().toString());
        AppHost.openDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        s.findViewById(R.id.radio_units_2).performClick();
        s.findViewById(R.id.radio_eq_0).performClick();
        assertTrue(MyApplication.getBoolPref("unitsMiles"));
        assertFalse(MyApplication.getBoolPref("showEqNews"));

        // database check: the badge says the data is fine
        s.findViewById(R.id.settings_btn_update).performClick();
        TextView status = s.findViewById(R.id.settings_data_status);
        assertTrue(AppHost.runUntil(() -> status.getText().toString().equals(s.getString(R.string.data_status_ok)), Duration.ofSeconds(10)));

        // download again, confirmed, with the server out of reach: the check right after it does not take the
        // new database, whose quake load has started and brought nothing yet, for damaged
        AppHost.server.stop();
        s.findViewById(R.id.settings_btn_redownload).performClick();
        AppHost.openDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> s.findViewById(R.id.settings_btn_redownload).isEnabled(), Duration.ofSeconds(60)));
        assertTrue(AppHost.runUntil(() -> status.getText().toString().equals(s.getString(R.string.data_status_ok)), Duration.ofSeconds(10)));
        AppHost.server = null;
        AppHost.startServer();

        // download again, confirmed: quakes and volcanoes are loaded into the new database, which the check finds sound
        s.findViewById(R.id.settings_btn_redownload).performClick();
        AppHost.openDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> s.findViewById(R.id.settings_btn_redownload).isEnabled(), Duration.ofSeconds(60)));
        assertTrue(AppHost.runUntil(() -> AppHost.count("earthquakes", "deleted=0") > 10 && AppHost.count("volcanoes", null) > 2500, Duration.ofSeconds(60)));
        s.findViewById(R.id.settings_btn_update).performClick();
        assertTrue(AppHost.runUntil(() -> status.getText().toString().equals(s.getString(R.string.data_status_ok)), Duration.ofSeconds(10)));

        // clear cache, confirmed
        s.findViewById(R.id.settings_btn_clear_cache).performClick();
        AppHost.openDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s.getString(R.string.settings_cache_size, 0L), ((TextView) s.findViewById(R.id.settings_cache_size)).getText().toString());

        // settings backup into a document the user picks: the preferences with the saved locations
        Location2 home = new Location2();
        home.name = "Backup home";
        app.activity.LocationDialogs.onLocationSaved(s, home); // as the location editor saves it
        s.findViewById(R.id.settings_btn_backup).performClick();
        Intent create = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File doc = File.createTempFile("settings", ".xml");
        shadowOf(s).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        String backup = new String(Files.readAllBytes(doc.toPath()), "UTF-8");
        assertTrue(backup, backup.contains("name=\"unitsMiles\" value=\"true\""));
        assertTrue(backup, backup.contains("Backup home"));

        // reset to defaults, confirmed: earthquake news on again, and shown so
        s.findViewById(R.id.s_reset_btn).performClick();
        AppHost.openDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyApplication.getBoolPref("showEqNews"));
        assertTrue(((RadioButton) s.findViewById(R.id.radio_eq_1)).isChecked());
    }
}
