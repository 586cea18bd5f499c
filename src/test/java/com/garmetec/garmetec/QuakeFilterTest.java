package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpecDao;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** J23: the quake filter screen, opened from the main screen's menu; a free user. */
@RunWith(RobolectricTestRunner.class)
public class QuakeFilterTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void filterChoicesAreStoredAndShownAgain() throws Exception {
        ActivityController<?> mc = AppHost.follow(AppHost.launch(), MainActivity.class, Duration.ofSeconds(60));
        AppHost.runUntil(() -> AppHost.count("earthquakes", "deleted=0") > 0, Duration.ofSeconds(30));
        MainActivity main = (MainActivity) mc.get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.plus_filter));
        ActivityController<?> c = AppHost.startNext();
        ActivityEQFilter f = (ActivityEQFilter) c.get();

        // a week of quakes: a free user's world minimum rises to M3, and a lower slider choice snaps back to it
        f.findViewById(R.id.radio1w).performClick();
        assertEquals(7 * 86400, MyApplication.getIntPref("maxAge"));
        SeekBar world = f.findViewById(R.id.minMagnitudeWorldSlider);
        world.setProgress(10);
        shadowOf(world).getOnSeekBarChangeListener().onStopTrackingTouch(world);
        assertEquals(3.0, MyApplication.getDoublePref("defaultMinMagWorld"), 0.001);
        assertEquals(30, world.getProgress());

        // the max-distance slider dragged to its end: 3000 km, as its end label says
        SeekBar dist = f.findViewById(R.id.seekBarMaxDistance);
        dist.setProgress(dist.getMax());
        shadowOf(dist).getOnSeekBarChangeListener().onStopTrackingTouch(dist);
        assertEquals(3000, MyApplication.getIntPref("maxDistance"));
        assertEquals("3000 km", ((TextView) f.findViewById(R.id.textViewMaxDistance)).getText().toString());

        // max distance typed in its dialog
        f.findViewById(R.id.textViewMaxDistance).performClick();
        AlertDialog d = AppHost.openDialog();
        ((EditText) d.findViewById(R.id.input)).setText("500");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(500, MyApplication.getIntPref("maxDistance"));
        assertEquals("500 km", ((TextView) f.findViewById(R.id.textViewMaxDistance)).getText().toString());

        // deeper quakes need the upgrade: the choice falls back to 10 km
        f.findViewById(R.id.radio60km).performClick();
        assertTrue(((RadioButton) f.findViewById(R.id.radio10km)).isChecked());
        assertEquals(0, MyApplication.getIntPref("maxDepth"));

        // area filter by country, picked in the country dialog
        f.findViewById(R.id.radioFilterByCountry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) f.getFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ((EditText) picker.getView().findViewById(R.id.searchBox)).setText("Italy");
        ListView countries = picker.getView().findViewById(R.id.countryList);
        countries.performItemClick(null, 0, 0);
        assertEquals("IT", MyApplication.getStringPref("filterByCountry"));
        assertEquals(2, MyApplication.getIntPref("filterMode"));
        assertEquals("Italy", ((TextView) f.findViewById(R.id.textFilterCountry)).getText().toString());

        // toggles, the time display and the background update interval (periodic task 9)
        f.findViewById(R.id.radioShowFlags).performClick();
        f.findViewById(R.id.radioTimeUTC).performClick();
        f.findViewById(R.id.radioUpdate1h).performClick();
        assertTrue(MyApplication.getBoolPref("showFlags"));
        WorkSpecDao dao = WorkManagerImpl.getInstance(AppHost.app()).getWorkDatabase().workSpecDao();
        Callable<Long> interval = () -> dao.getWorkSpec(dao.getWorkSpecIdAndStatesForName("upd").get(0).id).intervalDuration;
        assertTrue("task 9 every 90 min", AppHost.runUntil(() -> {
            try {
                return Executors.newSingleThreadExecutor().submit(interval).get() == TimeUnit.MINUTES.toMillis(90);
            } catch (Exception e) {
                return false;
            }
        }, Duration.ofSeconds(10)));

        // felt quakes not always shown (location granted), kept when the list reloads
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        f.findViewById(R.id.radioAlwaysFeltDisabled).performClick();
        main.getActionBar().getTabAt(1).select(); // to the map and back to the list, which reloads
        AppHost.runUntil(() -> false, Duration.ofSeconds(1));
        main.getActionBar().getTabAt(0).select();
        AppHost.runUntil(() -> false, Duration.ofSeconds(1));

        // a saved location shown in the list beside the main list: two lists when the main screen comes back;
        // the list linked to the map instead of the main list leaves one
        app.data.Location2 home = new app.data.Location2();
        home.name = "Home";
        app.activity.LocationDialogs.onLocationSaved(f, home);
        mc.pause().resume();
        assertEquals(main.getString(R.string.tabList) + " 1/2", main.getActionBar().getTabAt(0).getText().toString());
        f.findViewById(R.id.radioLinkMapWithList).performClick();
        mc.pause().resume();
        assertEquals(main.getString(R.string.tabList), main.getActionBar().getTabAt(0).getText().toString());

        // opened again, the screen shows what was chosen
        c.pause().stop().destroy();
        f = (ActivityEQFilter) AppHost.start(c.getIntent()).get();
        for (int id : new int[]{R.id.radio1w, R.id.radioFilterByCountry, R.id.radioShowFlags, R.id.radioTimeUTC, R.id.radioUpdate1h, R.id.radioAlwaysFeltDisabled}) {
            assertTrue(f.getResources().getResourceEntryName(id), ((RadioButton) f.findViewById(id)).isChecked());
        }
        assertEquals("500 km", ((TextView) f.findViewById(R.id.textViewMaxDistance)).getText().toString());
    }
}
