package com.garmetec.garmetec.HTTP;

import static com.garmetec.garmetec.AppHost.count;
import static com.garmetec.garmetec.AppHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmetec.garmetec.AppHost;
import com.garmetec.garmetec.MainActivity;
import com.garmetec.garmetec.MyApplication;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Polyline;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: faults and plate boundaries (task 19: bundled files and the server's faults), drawn on the map tab. */
@RunWith(RobolectricTestRunner.class)
public class FaultsWorkTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void faultsAndPlatesStoredAndDrawn() throws Exception {
        MainActivity main = AppHost.mainScreen();
        // 33 bundled faults plus the server's 3, the 36 bundled plate boundaries
        assertTrue("faults and plates stored", runUntil(() -> count("faults", null) == 36 && count("pboundaries", null) == 36, Duration.ofSeconds(60)));
        assertEquals("server's fault stored", 1, count("faults", "uid=90002"));

        MyApplication.putBooleanPref("showFaults", true); // the map settings' "show faults"
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        GoogleMap[] map = {null};
        MapView[] view = {null};
        runUntil(() -> (view[0] = AppHost.find(main.getWindow().getDecorView(), MapView.class, v -> true)) != null, Duration.ofSeconds(10));
        view[0].getMapAsync(m -> map[0] = m);
        assertTrue("plate and fault lines drawn", runUntil(() -> map[0] != null && lines(map[0], true) > 0 && lines(map[0], false) > 0, Duration.ofSeconds(20)));
        // the map settings' "show smaller faults": shorter faults join at the same zoom
        int drawn = lines(map[0], true);
        MyApplication.putBooleanPref("showSmallerFaults", true);
        map[0].moveCamera(CameraUpdateFactory.newLatLng(map[0].getCameraPosition().target));
        assertTrue("smaller faults drawn", runUntil(() -> lines(map[0], true) > drawn, Duration.ofSeconds(10)));
    }

    /** Lines the overlay loader drew: faults are tagged -uid, plate boundaries uid. */
    private static int lines(GoogleMap map, boolean faults) {
        int n = 0;
        for (Polyline p : map.standInPolylines()) if (p.getTag() instanceof Integer && ((Integer) p.getTag() < 0) == faults) n++;
        return n;
    }
}
