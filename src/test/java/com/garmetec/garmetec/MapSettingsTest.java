/*
 * Sets map choices on the short map settings screen, moves on to the full screen and sets more
 * there. It then checks the stored preferences, the screen's state when reopened, and the map tab.
 * Each radio click must write its preference at once. The circle scale bar pushed to 100 must
 * store only QuakeConfig.scaleHigh. Reopening with the same intent must show every chosen radio
 * checked, including the two chosen on the short screen. Last, the map tab's MapView is asked for
 * its map, and markers counts the visible volcano and quake markers by their MarkerTag key.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import app.activity.QuakeConfig;
import app.marker.VolcanoMapController.MarkerTag;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J27: the short map settings (the map tab's button), on to the full ones; choices kept and shown again. */
@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void mapSettingsShortThenFull() throws Exception {
        MainActivity main = AppHost.mainScreen();
        // Starts the short screen over the main screen; the test keeps the main screen to use its
        // map tab later.
        Activity sh = AppHost.start(new Intent(main, ActivityMapSettingsShort.class)).get();
        sh.findViewById(R.id.radioMapTypeSatellite).performClick();
        sh.findViewById(R.id.rbShowVolcanoesOnMap).performClick();
        assertNotNull(((ImageView) sh.findViewById(R.id.imageViewMapCircleShallow)).getDrawable());
        // More options must finish the short screen and start the full one, which startNext then
        // returns.
        sh.findViewById(R.id.button_moreoptions).performClick();
        assertTrue(sh.isFinishing());
        ActivityController<?> c = AppHost.startNext();
        Activity full = c.get();

        // The same ids are checked again after reopening, where each radio must still be checked.
        int[] choices = {R.id.radioMapTypeControlsMode2, R.id.radioLabelsHide, R.id.rbEqCircleStyleRingOnlyBolder,
                R.id.radioCirclesMode1, R.id.radioIncludeSmallQuakesYes, R.id.radioScaleHide, R.id.rbAdjustableWeightVeryLight, R.id.radioReportsHide};
        for (int id : choices) full.findViewById(id).performClick();
        assertEquals(2, MyApplication.getIntPref("showMapTypeControls"));
        assertFalse(MyApplication.getBoolPref("showLabels"));
        assertEquals(2, MyApplication.getIntPref("quakeMarkerStyle"));
        assertEquals(1, MyApplication.getIntPref("showCircles"));
        assertEquals(0, MyApplication.getIntPref("smallQuakesOnZoomOnly"));
        assertEquals(1, MyApplication.getIntPref("showReports")); // the value the maps read as "no felt reports"
        // the largest circles are for upgraded users: a free choice is clipped to the free band
        SeekBar scale = full.findViewById(R.id.scale_circles);
        scale.setProgress(100);
        // The drag is finished by hand because setProgress alone does not call
        // onStopTrackingTouch.
        shadowOf(scale).getOnSeekBarChangeListener().onStopTrackingTouch(scale);
        // The stored scale must equal QuakeConfig.scaleHigh, not whatever value progress 100 would
        // give above it.
        assertEquals(QuakeConfig.scaleHigh, MyApplication.getDoublePref("scaleOfEQCircles"), 0.001);

        // opened again, the screen shows what was chosen
        c.pause().stop().destroy();
        full = AppHost.start(c.getIntent()).get();
        // The radio's resource entry name is the failure message, naming the choice that was not
        // kept.
        for (int id : choices) assertTrue(full.getResources().getResourceEntryName(id), ((RadioButton) full.findViewById(id)).isChecked());
        assertTrue(((RadioButton) full.findViewById(R.id.radioMapTypeSatellite)).isChecked());
        assertTrue(((RadioButton) full.findViewById(R.id.rbShowVolcanoesOnMap)).isChecked());

        // the map tab shows what was chosen: a satellite map (labels hidden) with volcanoes only
        main.getActionBar().getTabAt(1).select();
        View root = main.getWindow().getDecorView();
        AppHost.runUntil(() -> AppHost.find(root, MapView.class, m -> true) != null, Duration.ofSeconds(10));
        // A one-element array lets the callback lambda hand out the map; getMapAsync may call back
        // later, so the wait below also covers a null map.
        GoogleMap[] map = {null};
        AppHost.find(root, MapView.class, m -> true).getMapAsync(m -> map[0] = m);
        assertTrue("volcano markers", AppHost.runUntil(() -> map[0] != null && markers(map[0], 1) > 0, Duration.ofSeconds(30)));
        // Key 0 is quake markers; none may be visible when only volcanoes were chosen.
        assertEquals(0, markers(map[0], 0));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map[0].getMapType());
    }

    /** The shown markers of one kind (MarkerTag.key: 0 quake, 1 volcano). */
    private static long markers(GoogleMap map, int kind) {
        // Counts only visible markers whose tag is a MarkerTag with the given key; markers with no
        // tag or another tag are left out.
        return map.standInMarkers().stream().filter(m -> m.isVisible() && m.getTag() instanceof MarkerTag && ((MarkerTag) m.getTag()).key == kind).count();
    }
}
