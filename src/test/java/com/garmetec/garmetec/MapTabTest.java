package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import app.activity.LocationHelper2;
import app.marker.VolcanoMapController.MarkerTag;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J16: the map tab on the server's data: markers and lines, the magnitude quick filter, map types, taps, buttons. */
@RunWith(RobolectricTestRunner.class)
public class MapTabTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void markersFilterTypesTapsAndButtons() throws Exception {
        MainActivity main = AppHost.mainScreenWithQuakes();
        View root = main.getWindow().getDecorView();
        main.getActionBar().getTabAt(1).select();
        AppHost.runUntil(() -> AppHost.find(root, MapView.class, m -> true) != null, Duration.ofSeconds(10));
        MapView mv = AppHost.find(root, MapView.class, m -> true);
        GoogleMap[] box = {null};
        mv.getMapAsync(m -> box[0] = m);
        assertTrue("markers of quakes, volcanoes and felt reports, plate lines", AppHost.runUntil(() -> box[0] != null
                && !of(box[0], 0).isEmpty() && !of(box[0], 1).isEmpty() && !of(box[0], 2).isEmpty() && !box[0].standInPolylines().isEmpty(), Duration.ofSeconds(30)));
        GoogleMap map = box[0];
        assertTrue(titles(of(map, 1)), titles(of(map, 1)).contains("Etna"));
        assertTrue(titles(of(map, 2)), titles(of(map, 2)).contains("Light shaking"));

        // the quick filter M5+: only quakes of magnitude 5 and more keep markers
        main.findViewById(R.id.imgbtn_showless).performClick();
        main.findViewById(R.id.ratingFour).performClick();
        assertTrue(titles(of(map, 0)), AppHost.runUntil(() -> !of(map, 0).isEmpty() && of(map, 0).stream().allMatch(m -> quakeMag(m) >= 5), Duration.ofSeconds(10)));

        // map types
        main.findViewById(R.id.iv_ms).performClick();
        assertEquals(MyApplication.getBoolPref("showLabels") ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        main.findViewById(R.id.iv_mt).performClick();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());

        // a tap on a quake marker opens its info window, a tap on the window its detail card
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, map.getCameraPosition().zoom - 1)); // the free user's upgrade line takes some of the map's height
        AppHost.runUntil(() -> of(map, 0).stream().anyMatch(m -> m.getTitle().contains("hours ago")), Duration.ofSeconds(5));
        Marker quake = of(map, 0).stream().filter(m -> m.getTitle().contains("hours ago")).findFirst().get(); // not under the latest quake's marker
        tap(mv, map, quake);
        assertTrue("info window", AppHost.runUntil(() -> map.isInfoWindowShown(quake), Duration.ofSeconds(5)));
        Marker open = quake;
        tap(mv, map, open, -30);
        assertTrue("detail card", AppHost.runUntil(() -> main.getFragmentManager().findFragmentById(R.id.singleQuake) != null
                && AppHost.texts(main.findViewById(R.id.singleQuake)).contains(((Marker) open).getTitle().substring(1, 4)), Duration.ofSeconds(5)));

        // the saved-locations and map-settings buttons
        main.findViewById(R.id.imgbtn_location).performClick();
        assertEquals(ActivityLocations.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.imgbtn_map_settings).performClick();
        assertEquals(ActivityMapSettingsShort.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());

        // saved-location markers and circles: location granted (the system's answer) and a fix from the location service, through LocationHelper2
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        AppHost.locationFix(LocationManager.NETWORK_PROVIDER, 46.5, 8.25);
        assertTrue("fix taken", AppHost.runUntil(() -> LocationHelper2.hasGoogleFix, Duration.ofSeconds(5)));
        // local quakes on (quake filter screen), circles as the app's defaults have them; a saved location through the editor
        AppHost.start(new Intent(main, ActivityEQFilter.class)).get().findViewById(R.id.radioLocalQuakesEnabled).performClick();
        MyApplication.putIntPref("showCircles", 2);
        ActivityController<?> ed = AppHost.start(new Intent(main, ActivityEditLocation.class)
                .putExtra("id", 0L).putExtra("name", "Messina").putExtra("lat", 38.19).putExtra("lon", 15.55));
        ed.get().findViewById(R.id.btnSave).performClick();
        ed.pause().stop().destroy();
        main.findViewById(R.id.iv_mn).performClick(); // a map type change redraws the map
        assertTrue("the saved location's marker", AppHost.runUntil(() -> titles(of(map, 3)).contains("Messina"), Duration.ofSeconds(10)));
        assertTrue("circle at the fix", map.standInCircles().stream().anyMatch(c -> c.getCenter().latitude == 46.5 && c.getCenter().longitude == 8.25));
        assertTrue("circle at Messina", map.standInCircles().stream().anyMatch(c -> Math.abs(c.getCenter().latitude - 38.19) < 1e-6 && Math.abs(c.getCenter().longitude - 15.55) < 1e-6));
    }

    /** The shown markers of one kind (MarkerTag.key: 0 quake, 1 volcano, 2 felt report, 3 saved location). */
    private static List<Marker> of(GoogleMap map, int kind) {
        return map.standInMarkers().stream().filter(m -> m.isVisible() && m.getTag() instanceof MarkerTag && ((MarkerTag) m.getTag()).key == kind
                && !String.valueOf(m.getTitle()).startsWith("Latest")).collect(Collectors.toList());
    }

    private static String titles(List<Marker> ms) {
        return ms.stream().map(Marker::getTitle).collect(Collectors.joining(", "));
    }

    private static double quakeMag(Marker m) {
        return app.data.Quake.getByUid(((MarkerTag) m.getTag()).kind).mag;
    }

    /** A finger's tap on the map, dy pixels above the marker's point. */
    private static void tap(MapView mv, GoogleMap map, Marker m, int... dy) {
        Point p = map.getProjection().toScreenLocation(m.getPosition());
        long t = SystemClock.uptimeMillis();
        float y = p.y + (dy.length > 0 ? dy[0] : -5);
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, y, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, y, 0));
        AppHost.runUntil(() -> false, Duration.ofMillis(400));
    }
}
