/*
 * Opens the notification settings screen through the drawer item whose title matches the
 * notifySettings string. It checks that each control writes its preference and updates its label:
 * vibration, the max-distance dialog and slider, display in miles, quiet hours set through
 * spinners, the premium push option refused for a free user, and a test notification. The main
 * looper is idled where spinner callbacks or the posted notification wait in its queue.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.DrawerItem;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J26: notification settings from the drawer; a free user. */
@RunWith(RobolectricTestRunner.class)
public class NotifySettingsTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void notificationSettingsFromTheDrawer() throws Exception {
        MainActivity main = AppHost.mainScreen();
        ListView drawer = main.drawerList;
        // Every item with a matching title is clicked, with a null view, and the loop does not
        // stop early.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((DrawerItem) drawer.getAdapter().getItem(i)).getTitle().equals(main.getString(R.string.notifySettings))) drawer.performItemClick(null, i, i);
        }
        // Builds the activity that the drawer click asked to start.
        Activity s = AppHost.startNext().get();

        s.findViewById(R.id.rb_notifyVibrate_off).performClick();
        assertFalse(MyApplication.getBoolPref("notifyVibrate"));

        // max distance typed in its dialog, stored as notifyMaxDist
        s.findViewById(R.id.tv_maxDistance).performClick();
        AlertDialog d = AppHost.openDialog();
        ((EditText) d.findViewById(R.id.et_mag_min)).setText("800");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The typed 800 is stored as a number of km.
        assertEquals(800, MyApplication.getIntPref("notifyMaxDist"));
        assertEquals("800 km", ((TextView) s.findViewById(R.id.tv_maxDistance)).getText().toString());

        // the slider dragged to its end: 3000 km, as its end label says
        SeekBar bar = s.findViewById(R.id.seekbar_maxdistance);
        // setProgress does not call onStopTrackingTouch, so the listener is called by hand, as on
        // the end of a drag.
        bar.setProgress(bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(3000, MyApplication.getIntPref("notifyMaxDist"));
        assertEquals("3000 km", ((TextView) s.findViewById(R.id.tv_maxDistance)).getText().toString());

        // with miles chosen in the settings, the dialog shows the distance in miles and an unchanged OK keeps it
        AppHost.start(new Intent(main, ActivitySettings.class)).get().findViewById(R.id.radio_units_2).performClick();
        // A new instance of the screen, built from the same intent, reads the units choice: 3000
        // km shows as 1864 miles.
        Activity mi = AppHost.start(s.getIntent()).get();
        mi.findViewById(R.id.tv_maxDistance).performClick();
        d = AppHost.openDialog();
        assertEquals("1864", ((EditText) d.findViewById(R.id.et_mag_min)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the unchanged 1864 keeps the stored 3000; it is not set to a value converted
        // back from miles.
        assertEquals(3000, MyApplication.getIntPref("notifyMaxDist"));

        // quiet hours from 22 until 7
        s.findViewById(R.id.rb_quietzone_on).performClick();
        ((Spinner) s.findViewById(R.id.spinnerSleepUntil)).setSelection(7);
        ((Spinner) s.findViewById(R.id.spinnerSleepAfter)).setSelection(10);
        // Spinner selections report through queued callbacks, so the looper runs them before the
        // preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyApplication.getBoolPref("quietMode"));
        assertEquals(7, MyApplication.getIntPref("sleepUntil"));
        // Position 10 of the sleep-after spinner is stored as hour 22, while position 7 of the
        // other spinner is stored as 7.
        assertEquals(22, MyApplication.getIntPref("sleepAfter"));

        // the premium push option is not for a free user: it stays off and the premium alerts screen opens
        s.findViewById(R.id.rb_pushy_yes).performClick();
        // The click is undone, and the "no" button stays checked.
        assertTrue(((RadioButton) s.findViewById(R.id.rb_pushy_no)).isChecked());
        Intent premium = shadowOf(s).getNextStartedActivity();
        assertEquals(ActivityPremiumAlerts.class.getName(), premium.getComponent().getClassName());

        // test notification
        s.findViewById(R.id.but_test).performClick();
        // Idling lets the posted test notification reach the manager before the count.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
