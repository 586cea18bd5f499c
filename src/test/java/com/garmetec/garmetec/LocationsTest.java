/*
 * Opens the saved locations screen from the drawer and works it through ActivityLocations and
 * ActivityEditLocation. The first location gets a typed radius, typed coordinates and a magnitude
 * slider set to zero, and the stored row must keep the free minimum magnitude. A second location
 * is saved as placed. After that, a third add must start no editor and leave two rows in the
 * table. Deleting a row through its confirm dialog leaves one row in both the table and the list.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.DrawerItem;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import app.data.Location2;
import app.data.LocationCache;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J24: saved locations from the drawer: add and edit two, a free user's third is refused, delete one. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void addEditAndDeleteSavedLocations() throws Exception {
        MainActivity main = AppHost.mainScreen();
        ListView drawer = main.drawerList;
        // Checks every drawer row and clicks each one titled with the saved-locations string.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((DrawerItem) drawer.getAdapter().getItem(i)).getTitle().equals(main.getString(R.string.savedLoc))) drawer.performItemClick(null, i, i);
        }
        // startNext returns the controller of the activity the drawer click started.
        ActivityController<?> list = AppHost.startNext();
        ActivityLocations locations = (ActivityLocations) list.get();

        // first location: named, radius typed in its dialog, coordinates typed in theirs, min magnitude below the free floor
        ActivityEditLocation edit = (ActivityEditLocation) addLocation(locations, "Messina").get();
        edit.findViewById(R.id.lblDistance).performClick();
        AlertDialog radius = AppHost.openDialog();
        ((EditText) radius.findViewById(R.id.txtNumber)).setText("200");
        radius.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("200 km", ((TextView) edit.findViewById(R.id.lblDistance)).getText().toString());
        edit.findViewById(R.id.btnCoordinates).performClick();
        Dialog coords = ShadowDialog.getLatestDialog();
        ((EditText) coords.findViewById(R.id.txtLatitude)).setText("38.19");
        ((EditText) coords.findViewById(R.id.txtLongitude)).setText("15.55");
        coords.findViewById(R.id.btnSave).performClick();
        SeekBar mag = edit.findViewById(R.id.magBar);
        // setProgress does not call onStopTrackingTouch, so the test calls the listener by hand to
        // finish the drag at progress 0, the lowest magnitude.
        mag.setProgress(0);
        shadowOf(mag).getOnSeekBarChangeListener().onStopTrackingTouch(mag);
        edit.findViewById(R.id.btnSave).performClick();
        assertTrue(edit.isFinishing());
        // Reads the first location back from storage by id 1.
        Location2 saved = Location2.loadById(1);
        assertEquals("Messina", saved.name);
        assertEquals(38.19, saved.lat, 0.001);
        // effectiveMaxDist(false) must give back the typed 200 km, within 0.5.
        assertEquals(200, saved.effectiveMaxDist(false), 0.5);
        // The bar was set to 0, yet the stored minimum magnitude must not fall below
        // QuakeConfig.freeMinMagThreshold.
        assertTrue("free floor kept", saved.effectiveMinMag() >= app.activity.QuakeConfig.freeMinMagThreshold);

        // second location saved as placed; the list and the cache show both
        ((Activity) addLocation(locations, "Home").get()).findViewById(R.id.btnSave).performClick();
        // Pauses and resumes the list activity, then idles the looper, before counting, so rows
        // saved while the editors were open are included.
        list.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = locations.findViewById(R.id.listView);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(2, LocationCache.readCachedLocations(locations).length);

        // a free user keeps two: a third add shows the limit and opens no editor
        ShadowDialog.reset();
        locations.findViewById(R.id.addLocationButton).performClick();
        // A null controller means the add press started no activity.
        assertNull(AppHost.startNext());
        assertEquals(2, AppHost.count("locations", null));

        // delete one from its row
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.lDelete).performClick();
        // Delete asks for confirmation first; the row is gone only after the positive button and
        // an idle of the looper.
        AppHost.openDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppHost.count("locations", null));
        assertEquals(1, rows.getAdapter().getCount());
    }

    /**
     * Presses add, types the name into the prompt dialog's EditText and confirms. It then idles
     * the main looper so the editor's start is recorded, and returns that start's controller, or
     * null if nothing was started.
     */
    private static ActivityController<?> addLocation(ActivityLocations locations, String name) throws Exception {
        locations.findViewById(R.id.addLocationButton).performClick();
        AlertDialog ask = AppHost.openDialog();
        ((EditText) shadowOf(ask).getView()).setText(name);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return AppHost.startNext();
    }
}
