/*
 * Opens detail cards from the map on the main screen. These are a volcano's card, reached through
 * its marker and then its info window, and a felt report's card, reached the same way. A fault's
 * card and a plate boundary's card are opened through MainActivity's own show methods. Every card
 * renders into the same singleQuake view, so each check looks for that item's text there. A
 * volcano's checks also cover server requests for its data and images, the follow button's
 * database write, and the pages its links start.
 */
package com.garmetec.garmetec;

import static com.garmetec.garmetec.AppHost.count;
import static com.garmetec.garmetec.AppHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import app.data.Fault;
import app.data.PlateBoundary;
import app.marker.VolcanoMapController.MarkerTag;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: the detail cards of a volcano, a felt report, a fault and a plate boundary, opened from the map. */
@RunWith(RobolectricTestRunner.class)
public class DetailCardTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void volcanoNoteFaultAndPlateCards() throws Exception {
        // This makes sure quakes are stored, and refreshes once when the first run left none,
        // before the map is used.
        MainActivity main = AppHost.mainScreenWithQuakes();
        View root = main.getWindow().getDecorView();
        // Selecting the tab at index 1 brings up the screen that contains the MapView.
        main.getActionBar().getTabAt(1).select();
        assertTrue(runUntil(() -> AppHost.find(root, MapView.class, m -> true) != null, Duration.ofSeconds(10)));
        MapView mv = AppHost.find(root, MapView.class, m -> true);
        GoogleMap[] box = {null};
        // The callback stores the map in a one-element array, because a lambda cannot assign a
        // local variable.
        mv.getMapAsync(m -> box[0] = m);
        // The wait covers the map itself, a visible Etna marker of kind 1, a felt report marker of
        // kind 2, and a polyline tagged with a positive Integer, whose tag serves as the plate uid
        // below.
        assertTrue(runUntil(() -> box[0] != null && marker(box[0], 1, "Etna") != null && marker(box[0], 2, "Light shaking") != null
                && box[0].standInPolylines().stream().anyMatch(p -> p.getTag() instanceof Integer && (Integer) p.getTag() > 0), Duration.ofSeconds(30)));
        GoogleMap map = box[0];
        View card = main.findViewById(R.id.singleQuake);
        // The earlier wait ensured such a polyline exists, so get() finds a value.
        int plateUid = map.standInPolylines().stream().filter(p -> p.getTag() instanceof Integer && (Integer) p.getTag() > 0).map(p -> (Integer) p.getTag()).findFirst().get();
        // The report's position is kept so that the camera can be brought back to it after the
        // volcano card is closed.
        com.google.android.gms.maps.model.LatLng report = marker(map, 2, "Light shaking").getPosition();

        // Etna (not followed): its marker's window loads its data (vlData-1001), then shows the card with its images
        open(mv, map, marker(map, 1, "Etna"));
        assertTrue("volcano card", runUntil(() -> AppHost.texts(card).contains("Etna"), Duration.ofSeconds(10)));
        // The server's request log must show the volcano's own data file being fetched when the
        // card opens.
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.contains("/vlData-1001.dat")));
        assertTrue("images from the server", runUntil(() -> AppHost.server.requests().stream().anyMatch(r -> r.contains("/uploads/tx_volcanoes/"))
                && AppHost.server.requests().stream().anyMatch(r -> r.contains("/uploads/pics/")), Duration.ofSeconds(10)));
        card.findViewById(R.id.buttonFollowVolcano).performClick();
        // The count is checked without a wait, so the follow click must write notify=1 for uid
        // 1001 before it returns.
        assertEquals(1, count("volcanoes", "uid=1001 AND notify=1"));
        card.findViewById(R.id.textUrl).performClick(); // the volcano's source page
        // next yields the started intent as a URI string, so the check looks for the page address
        // inside it.
        String page = next();
        assertTrue(page, page.contains("lavaportal.example/volcanoes/etna.html"));
        card.findViewById(R.id.textUrlLateset).performClick(); // its latest news
        page = next();
        assertTrue(page, page.contains("lavaportal.example/news/5501.html"));
        card.findViewById(R.id.iconClose).performClick();
        // Closing the card removes its fragment from the singleQuake container.
        assertTrue(runUntil(() -> main.getFragmentManager().findFragmentById(R.id.singleQuake) == null, Duration.ofSeconds(3)));

        // a felt report's marker window: the note card
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(report, 12));
        // After zooming to level 12 on the report, the test waits for its marker to be visible
        // before tapping it.
        assertTrue(runUntil(() -> marker(map, 2, "Light shaking") != null, Duration.ofSeconds(10)));
        open(mv, map, marker(map, 2, "Light shaking"));
        // Both conditions are needed: the fragment exists, and the shared card already shows the
        // report's text.
        assertTrue("note card", runUntil(() -> main.getFragmentManager().findFragmentById(R.id.singleQuake) != null
                && AppHost.texts(card).contains("Light shaking"), Duration.ofSeconds(5)));

        // a fault (the Messina Strait Fault from the server) and a plate boundary line, as the map's line taps show them
        assertTrue(runUntil(() -> Fault.loadByUid(90001) != null, Duration.ofSeconds(20)));
        // The fault is passed to showQuakeDetail directly, as a tap on its line would, instead of
        // tapping the map.
        Fault fault = Fault.loadByUid(90001);
        main.showQuakeDetail(fault);
        // A fault's card is recognised by "ID " followed by the fault's uid.
        assertTrue("fault card", runUntil(() -> AppHost.texts(card).contains("ID " + fault.uid), Duration.ofSeconds(5)));
        PlateBoundary plate = PlateBoundary.getByUid(plateUid);
        assertNotNull(plate);
        main.showDetail(plate);
        // A plate boundary's card is recognised by the short name PlateBoundary derives for it.
        assertTrue("plate card", runUntil(() -> AppHost.texts(card).contains(PlateBoundary.getShortName(plate)), Duration.ofSeconds(5)));
    }

    private static String next() {
        Intent i = shadowOf(AppHost.app()).getNextStartedActivity();
        // String.valueOf turns a missing intent into "null", so a failed check still prints a
        // message instead of throwing.
        return String.valueOf(i == null ? null : i.toUri(0));
    }

    private static Marker marker(GoogleMap map, int kind, String title) {
        // A marker counts only if it is visible, carries a MarkerTag whose key equals kind, and
        // has a title containing the given text. String.valueOf keeps a null title from throwing.
        return map.standInMarkers().stream().filter(m -> m.isVisible() && m.getTag() instanceof MarkerTag && ((MarkerTag) m.getTag()).key == kind
                && String.valueOf(m.getTitle()).contains(title)).findFirst().orElse(null);
    }

    /** The user zooms in on a marker, taps it, then taps its info window. */
    private static void open(MapView mv, GoogleMap map, Marker m) {
        // The first tap lands 5 px above the marker's point, on the marker itself. The second
        // lands 30 px above it, on the info window that opens over the marker.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), 12));
        // 400 ms let the camera move settle before the marker's screen position is computed.
        AppHost.runUntil(() -> false, Duration.ofMillis(400));
        tap(mv, map, m, -5);
        assertTrue("info window", AppHost.runUntil(() -> map.isInfoWindowShown(m), Duration.ofSeconds(5)));
        tap(mv, map, m, -30);
    }

    private static void tap(MapView mv, GoogleMap map, Marker m, int dy) {
        // The projection turns the marker's position into screen pixels. A DOWN and an UP at the
        // same point, 50 ms apart, make a tap there.
        Point p = map.getProjection().toScreenLocation(m.getPosition());
        long t = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y + dy, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y + dy, 0));
        // The pause gives the map time to handle the tap before the caller checks its effect.
        AppHost.runUntil(() -> false, Duration.ofMillis(400));
    }
}
