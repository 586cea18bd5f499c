/*
 * Picks 4 May 2018 in the main menu's date range dialog and follows the result. The archive table
 * gets that day's two quakes, the server log shows that day's archive file fetched, and the screen
 * shows a quake time from that day. texts walks the whole view tree and gathers the text of shown
 * TextViews, so the list can be searched without relying on its layout.
 */
package com.garmetec.garmetec.HTTP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import app.activity.RangePickerDialog;
import com.garmetec.garmetec.AppHost;
import com.garmetec.garmetec.MainActivity;
import com.garmetec.garmetec.R;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** J10: the menu's date range picks a past day; task 8 loads that day's archive, which the list shows. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveWorkTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void pastDayFromTheMenuFillsTheArchiveAndTheList() throws Exception {
        MainActivity main = AppHost.mainScreen();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_update_time_range));
        RangePickerDialog picker = (RangePickerDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.pick_dialog_date_picker)).updateDate(2018, 4, 4);
        // The date picker counts months from zero, so the month index 4 set above is May; the
        // request checked below names the day 2018-5-4.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // archive.dat: two quakes off Hawaii on 4 May 2018 (UTC)
        assertTrue(AppHost.runUntil(() -> AppHost.count("earthquakes_archive", "uid IN (21000011,21000018)") == 2, Duration.ofSeconds(30)));
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.contains("/quakesArchive-2018-5-4.dat 200")));
        // The archive table holds only those two rows, so nothing else was archived.
        assertEquals(2, AppHost.count("earthquakes_archive", null));
        assertTrue("list shows the archive", AppHost.runUntil(() -> texts(main.getWindow().getDecorView(), new StringBuilder()).toString().contains("Fri, 4 May 2018 23:10:00 UTC"), Duration.ofSeconds(20)));
    }

    /**
     * Depth first, in child order, each shown TextView appends its text followed by " | ". Every
     * ViewGroup is descended into, but isShown is false under a hidden ancestor, so text inside
     * hidden groups is skipped.
     */
    private static StringBuilder texts(View v, StringBuilder sb) {
        if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        return sb;
    }
}
