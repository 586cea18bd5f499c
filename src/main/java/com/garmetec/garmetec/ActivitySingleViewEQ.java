/*
 * Shows one earthquake on an embedded Google map, with a details panel, markers for nearby quakes
 * and markers for felt reports. onCreate builds the quake from a parcelable snapshot or an encoded
 * string extra, fills the panel, and defers initMap until the activity has started. initMap places
 * the camera and attaches the map controller with this activity as listener; onMapAttached then
 * installs the click handlers and loads markers through refreshMap. The marker arrays are keyed by
 * uid and are rebuilt from quakesById and reports, and zoom changes rerun both updates. On every
 * resume checkForUpdate reloads the quake by uid and either applies a small change or shows a
 * banner whose button action depends on the kind of change.
 */
package com.garmetec.garmetec;

import app.activity.AppInitializer;
import app.activity.LocationHelper2;

import app.data.DbManager;
import app.data.Fault;
import app.data.PlateBoundary;
import app.data.Quake;
import app.data.QuakeCache;
import app.data.QuakeReport;
import app.data.QuakeSnapshot;
import app.data.RecordParser;

import app.helpers.DiagnosticReport;

import app.marker.MapAttacher;
import app.marker.MapViewModel;
import app.marker.MarkerIcons;
import app.marker.MarkerStyle;
import app.marker.VolcanoMapController;

import app.theme.RatingColorizer;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * activity class that shows an earthquake on an embedded google map
 * also shows nearby earthquakes and quake reports
 */


public class ActivitySingleViewEQ extends BaseActivity implements VolcanoMapController.MapListener {

    /**
     * Guards the one-time wiring of click listeners in showQuakeDetails, so later calls only
     * rewrite texts and visibility.
     */
    private boolean detailsShown=false;
    private MapView mapView;
    /**
     * Quake uid to Marker. Entries are reused and only toggled visible or hidden by
     * updateQuakeMarkers until clearMarkers removes and empties them.
     */
    private final SparseArray quakeMarkers =new SparseArray();
    /**
     * Keyed by the report's userId, so reports sharing a userId share one marker.
     */
    private final SparseArray reportMarkers =new SparseArray( );//hold report markers in the map
    /**
     * Rebuilt by loadNearbyQuakes from the current quake plus up to 70 nearby ones; set to null in
     * onDestroy.
     */
    private SparseArray quakesById =new SparseArray();
    private Quake quake;
    private VolcanoMapController mapController;
    /**
     * Uid of the quake on display. It is excluded from the nearby query, marks the pinned marker,
     * and changes when another quake marker is tapped.
     */
    private int quakeUid;
    private QuakeReport[] reports;
    /**
     * Invisible marker that carries the info window for a tapped fault or plate polyline; removed
     * before each new selection.
     */
    private Marker selectedMarker =null;
    /**
     * Fault polyline currently drawn wide. polylineWidth keeps its earlier width so the next
     * polyline click can restore it.
     */
    private Polyline selectedPolyline =null;
    private float polylineWidth=1.5f;
    /**
     * Replaced only when updateMarkerStyle builds a style that differs from this one.
     */
    private MarkerStyle markerStyle=new MarkerStyle();
    /**
     * Kept from onCreate because the map is created later, in initMap.
     */
    private Bundle savedState =null;
    private boolean satelliteMap=false;
    private MapViewModel viewModel;
    private View messageView;
    private TextView messageText;
    private Button messageButton;
    /**
     * Latest stored copy of the quake, loaded by uid. acceptUpdate adopts it after the
     * significant-change banner is confirmed.
     */
    private Quake pendingQuake;

    private final View.OnClickListener clickListener=(view -> onActionClick(view));//a generic listener for all views in this screen

    /**
     * Button action of the removed-quake banner: the quake can no longer be shown, so the screen
     * closes.
     */
    private void onBannerDismissClick(View view) {
        hideBanner();
        returnToMain();
    }

    /**
     * A null action only hides the banner.
     */
    private void onSignificantButtonClick(Runnable action, View view) {
        hideBanner();
        if (action != null) action.run();
    }

    /**
     * If only a uid arrived (no snapshot, or the decode failed), the quake is loaded with
     * Quake.getByUid. A null result or uid 0 leaves quake null, and the screen returns to main.
     * Otherwise the camera is centred on the quake at zoom 6, the map type and plate and fault
     * adapters are set, and the map is created from the saved state and attached with this
     * activity as its listener.
     */
    private void initMap()//called when app activity is initialized
    {
        if (quake == null && quakeUid > 0) {
            pendingQuake = Quake.getByUid(quakeUid);
            if (pendingQuake != null && pendingQuake.uid != 0) {
                quake = pendingQuake;
                quakeUid = pendingQuake.uid;
                showQuakeDetails();
            }
        }
        if (quake == null) {
            DiagnosticReport.log("SVwEQ: no quake f uid " + quakeUid);
            returnToMain();
            return;
        }
        LatLng latLng = new LatLng(quake.lat, quake.lon);
        mapController.setCamera(latLng, 6f);
        mapController.setMapTypeIfChanged(MyApplication.getIntPref("mapType"));
        mapView = findViewById(R.id.mapView);
        mapController.setOverlayContainer(findViewById(R.id.map_overlay_container));
        mapController.setPlateAdapter(viewModel.plateAdapter);
        mapController.setFaultAdapter(viewModel.faultAdapter);
        mapController.create(mapView, savedState);
        mapController.attach(this, mapView);
    }

    /**
     * Runs on each resume once the app is initialized. It refreshes the data-age text and checks
     * whether the stored quake has changed.
     */
    private void onResumeMap()
    {
        updateDataAge("");
        checkForUpdate();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops the activities above it;
     * finish closes this screen as well.
     */
    private void returnToMain() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    /**
     * quakeMarkerStyle 2 gives a bold ring, 0 gives a ring only, and any other value gives
     * neither. satelliteMap is set before the sameAs check, so it follows the map type even when
     * the style is unchanged.
     */
    private void updateMarkerStyle() {
        MarkerStyle s = new MarkerStyle();
        s.boldRing = MyApplication.getIntPref("quakeMarkerStyle") == 2;
        s.ringOnly = MyApplication.getIntPref("quakeMarkerStyle") == 0;
        s.scale = MyApplication.getDoublePref("scaleOfEQCircles");
        int mapType = MyApplication.getIntPref("mapType");
        satelliteMap = (mapType == 2 || mapType == 4);
        s.mode = 1;
        if (s.sameAs(markerStyle)) return;
        markerStyle = s;
    }

    private void clearQuakeMarkers() {
        clearMarkers(quakeMarkers);
    }

    /**
     * Does nothing while the map is not ready, which leaves the array intact. Otherwise it removes
     * every non-null marker from the map and empties the array, so the next update creates the
     * markers again.
     */
    private void clearMarkers(SparseArray array)
    {
        if (mapController.getMap() == null) return;
        for(int i = 0; i < array.size(); i++)
            if (array.get(array.keyAt(i)) != null)
                ((Marker) array.get(array.keyAt(i))).remove();
        array.clear();
    }

    private void clearReportMarkers()//clear report markers from the map
    {
        clearMarkers(reportMarkers);
    }


    /**
     * Reloads the nearby quakes and the reports from the database before redrawing; nothing
     * happens until the map exists.
     */
    private void refreshMap() {
        if (mapController.getMap() == null) return;
        mapController.setMapTypeIfChanged(MyApplication.getIntPref("mapType"));
        loadQuakes();
        refreshMarkers();
    }

    /**
     * Full rebuild: both marker sets are removed and then created again. Report markers are
     * skipped when showReports is 1.
     */
    private void refreshMarkers() {
        if (mapController.getMap() == null) return;
        clearQuakeMarkers();
        clearReportMarkers();
        updateQuakeMarkers();
        if (MyApplication.getIntPref("showReports") != 1)
            updateReportMarkers(false, true);
    }

    /**
     * All three banners share one view and one button, and each show replaces the button's
     * listener. Here the button opens the quake this one was merged into.
     */
    private void showMergedBanner(int newUid) {
        if (messageView == null) return;
        messageText.setText(R.string.single_view_banner_msg_merged);
        messageButton.setText(R.string.single_view_banner_open);
        messageButton.setOnClickListener(v -> openQuake(newUid, v));
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Here the button hides the banner and returns to the main screen.
     */
    private void showRemovedBanner() {
        if (messageView == null) return;
        messageText.setText(R.string.single_view_banner_msg_removed);
        messageButton.setText(R.string.single_view_banner_close);
        messageButton.setOnClickListener(v -> onBannerDismissClick(v));
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Here the button runs onOk, which acceptUpdate supplies for significant changes.
     */
    private void showSignificantBanner(Runnable onOk) {
        if (messageView == null) return;
        messageText.setText(R.string.single_view_banner_msg_significant);
        messageButton.setText(R.string.single_view_banner_ok);
        messageButton.setOnClickListener(v -> onSignificantButtonClick(onOk, v));
        messageView.setVisibility(View.VISIBLE);
    }


    /**
     * Fills the panel from the quake field. It is called again after a marker tap or an accepted
     * update, so every view's text and visibility is set on each call; only the listener wiring is
     * skipped once detailsShown is set.
     */
    private void showQuakeDetails() {
        if (quake == null) return;
        updateMarkerStyle();
        if (!detailsShown) {
            detailsShown = true;//not again every time
            findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonClose).setOnClickListener(clickListener);
            findViewById(R.id.separator1).setVisibility(View.VISIBLE);
            findViewById(R.id.quakeViewTitle).setOnClickListener(clickListener);
            findViewById(R.id.buttonWhatHappened).setOnClickListener(clickListener);
            findViewById(R.id.buttonDyfi).setOnClickListener(clickListener);
            findViewById(R.id.buttonListV).setOnClickListener(clickListener);
            findViewById(R.id.buttonList).setOnClickListener(clickListener);
            findViewById(R.id.buttonShare).setOnClickListener(clickListener);
            findViewById(R.id.buttonSomeDuplicates).setOnClickListener(clickListener);
            findViewById(R.id.buttonDyfi2).setOnClickListener(clickListener);
            findViewById(R.id.buttonMerged).setOnClickListener(clickListener);
        }
        TextView tv = findViewById(R.id.quakeMag);
        TextView magType = findViewById(R.id.quakeMagType);
        TextView quakeId = findViewById(R.id.quakeId);
        TextView quakeAge = findViewById(R.id.quakeAge);
        TextView time = findViewById(R.id.quakeTime);
        TextView quakeDescr = findViewById(R.id.quakeDescr);
        TextView distanceTV = findViewById(R.id.quakeDistance);
        TextView tsunamiView = findViewById(R.id.textViewTsunami);
        TextView title = findViewById(R.id.quakeViewTitle);
        View statusView = findViewById(R.id.newsStatusBar);
        TextView statusTW = findViewById(R.id.newsStatusText);
        ImageView imageFlag = findViewById(R.id.flagImageView);
        double mag = quake.mag;
        double distKm = quake.volcanoDist;
        //image flag
        Drawable flag = AppUtils.getFlagDrawable(quake.country != null ? quake.country : "", this);
        if (flag != null) imageFlag.setImageDrawable(flag);
        // quake.time holds seconds and is scaled to milliseconds for Date and DateUtils.
        long tm = quake.time * 1000L;//in unix epoc milliseconds
        Date date = new Date();
        date.setTime(tm);
        quakeAge.setText((String) DateUtils.getRelativeTimeSpanString(tm, System.currentTimeMillis(), 0));

        title.setText(Quake.getTitle(this, quake, true));
        title.setOnClickListener(clickListener);
        // Title background alpha grows with magnitude: mag 3 gives round(300/6)=50, and mag 6 or
        // more is capped at 100.
        title.getBackground().setAlpha(Math.min(100, (int)Math.round(quake.mag * 100.0 / 6.0)));
        //set time: UTC followed by local time
        SimpleDateFormat sdfLocal = new SimpleDateFormat("HH:mm z");
        Date localDate = new Date();
        localDate.setTime(tm);
        SimpleDateFormat sdf2=new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
        String txt = "";
        txt+=sdf2.format(date)+" ("+sdfLocal.format(localDate)+")";
        time.setText(txt);
        String coordStr = getString(R.string.EqTableViewCoordinates) + ": " + (AppUtils.formatCoordinates(quake.lat, quake.lon));
        quakeDescr.setText(coordStr);
        tv.setText(Double.toString(mag));
        quakeId.setText(String.valueOf(quake.sourceId));//id from the source
        RatingColorizer.getInstance().applyLevelStyles(this, tv, null, mag, mag,
                MyApplication.isDarkMode(this), MyApplication.getBoolPref("showMagCircles"), false);

        // Show magnitude type if enabled and user is Pro
        if (MyApplication.getBoolPrefWithDefault("showMagType", false) && MyApplication.isEntitled()) {
            String magTypeStr = AppUtils.toMagnitudeLabel(quake.magType);
            magType.setText(magTypeStr);
            magType.setVisibility(View.VISIBLE);
        } else {
            magType.setVisibility(View.GONE);
        }
        // With no location fix a no-location text is shown instead of a distance; the unitsMiles
        // preference selects the distance units.
        if (MyApplication.getBoolPref("showDistance")) {//show distance from here
            String distToUserStr;
            if (!LocationHelper2.hasGoogleFix) distToUserStr = getString(R.string.EqTableViewNoLocation);
            else {
                double distToUser = AppUtils.calculateDistance(LocationHelper2.getLatitude(), LocationHelper2.getLongitude(), quake.lat, quake.lon);
                distToUserStr = getString(R.string.EqTableViewDistance) + ": " + AppUtils.formatDistance(distToUser, MyApplication.getBoolPref("unitsMiles"));
            }
            distanceTV.setText(distToUserStr);
        } else distanceTV.setVisibility(View.GONE);//distance is not enabled in setting
        String dist = getString(R.string.eq_description_distance_from_volcanoes) + ": " + AppUtils.formatDistance(distKm, MyApplication.getBoolPref("unitsMiles"));//to nearest volcano
        tsunamiView.setText(dist);
        // The volcano distance shares the tsunami text view, which is hidden when the distance is
        // zero or negative.
        if (quake.volcanoDist <= 0) tsunamiView.setVisibility(View.GONE);
        //set info bar
        String statusNowTxt = "";
        boolean showStatus = false, showInfo = false;//we have nothing to write
        // A nonzero felt intensity means the user reported this quake. In that case the status
        // text is set from it and the intensity and age checks below are skipped.
        int qfi = QuakeCache.feltIntensity(quake.uid);

        if (qfi != 0) {
            statusNowTxt = qfi > 1 ? getString(R.string.fi_description_you_felt_quake_1) : getString(R.string.fi_description_you_felt_quake_2);
            showStatus = true;
        } else {
            // Only for mag above 2.5 with a location fix. Intensity picks the text: above 6 very
            // dangerous, above 5 dangerous, above 4 warning, above 2.5 safe, above 1 very safe; 1
            // or less leaves the bar off. Age then gates it: under two days, the info button shows
            // when intensity is above 1. From two days to a week, both stay only above intensity
            // 4. A week or older hides both. Example: intensity 3.0 at three days sets "safe", and
            // then both flags are cleared.
            if (mag > 2.5 && LocationHelper2.hasGoogleFix) {//only if major quake
                long now = System.currentTimeMillis();
                long oneWeek = 1000L * 3600 * 24 * 7;
                long ageTM = now - quake.time * 1000L;
                if (quake.intensity > 6.0) {
                    showStatus = true;
                    statusNowTxt = getString(R.string.speedometer_title_very_dangerous);
                } else if (quake.intensity > 5.0) {
                    showStatus = true;
                    statusNowTxt = getString(R.string.speedometer_title_dangerous);
                } else if (quake.intensity > 4.0) {
                    showStatus = true;
                    statusNowTxt = getString(R.string.speedometer_title_warning);
                } else if (quake.intensity > 2.5) {//no warning
                    showStatus = true;
                    statusNowTxt = getString(R.string.speedometer_title_safe);
                } else if (quake.intensity > 1.0) {//low warning
                    statusNowTxt = getString(R.string.speedometer_title_very_safe);
                    showStatus = true;
                }
                if (ageTM < oneWeek) {
                    if (ageTM < (2 * oneWeek / 7)) {//recent report
                        if (quake.intensity > 1.0) showInfo = true;
                    } else {//older report
                        if (ageTM < oneWeek) {
                            if (quake.intensity > 4.0) {
                                showInfo = true;
                            } else {
                                showInfo = false;
                                showStatus = false;
                            }
                        }
                    }
                } else {//way old report
                    showInfo = false;
                    showStatus = false;
                }
            }
        }
        // buttonListH appears only together with the status bar and only when showInfo is set.
        if (!showStatus) {
            statusView.setVisibility(View.GONE);
            findViewById(R.id.buttonListH).setVisibility(View.GONE);
        } else {
            statusView.setVisibility(View.VISIBLE);
            if (showInfo) {
                findViewById(R.id.buttonListH).setVisibility(View.VISIBLE);
            } else findViewById(R.id.buttonListH).setVisibility(View.GONE);
        }
        statusTW.setText(statusNowTxt);
        TextView buttonList = findViewById(R.id.buttonList);
        View buttonListV = findViewById(R.id.buttonListV);
        buttonList.setText(getString(R.string.quake_info_data_provider) + ": " +
                Quake.getSourcesText(quake, MyApplication.getBoolPref("unitsMiles"), true));
        View dyfiButton = findViewById(R.id.buttonDyfi);
        TextView dyfiText = findViewById(R.id.textViewDyfiInfo);
        // number of felt reports
        if (quake.reports > 0) {
            dyfiButton.setVisibility(View.VISIBLE);
            if (quake.reports > 1) {
                dyfiText.setText(new StringBuilder(Integer.toString(quake.reports)).append(' ').append(getString(R.string.eq_description_peoples_reports)));
                dyfiText.setVisibility(View.VISIBLE);
            } else {
                dyfiText.setText(new StringBuilder(Integer.toString(1)).append(' ').append(getString(R.string.eq_description_peoples_reports)));
                dyfiText.setVisibility(View.VISIBLE);
            }
        } else
            dyfiButton.setVisibility(View.GONE);
        // This method only hides buttonDyfi2 when the quake was not felt; it never makes it
        // visible again.
        if (qfi == 0)//not felt
            findViewById(R.id.buttonDyfi2).setVisibility(View.GONE);//remove this button
    }


    /**
     * Nearby quakes first, then the reports for the current quakeUid.
     */
    private void loadQuakes() {
        loadNearbyQuakes();
        loadReports(quakeUid);
    }

    private void loadNearbyQuakes() {
        java.util.List<Quake> list;
        // Excludes the current quake and adds the QuakeCache.buildQuery(-3, true, true) clause.
        // The 70 largest quakes are kept, and the current quake is then put back in first, so it
        // has a marker even though the query excludes it. A second select with the same condition
        // follows: a null cursor empties quakesById, including the current quake; otherwise the
        // cursor is closed right away.
        String sqlCond = "uid!=" + quakeUid + " AND (" + QuakeCache.buildQuery(-3, true, true) + ")";
        list = DbManager.loadList("earthquakes", sqlCond, "mag DESC", 70, Quake::fromCursor);
        quakesById = new SparseArray();
        if (quake != null) quakesById.put(quake.uid, quake);
        for (Quake q : list) quakesById.put(q.uid, q);
        Cursor cursor = DbManager.safeSelect("*", "earthquakes", sqlCond, "time DESC",
                0, 0, false);
        if (cursor == null) quakesById.clear();
        else DbManager.closeCursor(cursor);
    }

    private void loadReports(int skipId) {
        // showReports 1 (no felt reports, as on the maps) loads no reports. A skipId of 0 or less
        // uses "1=0", which matches no row and gives an empty array. At most 300 reports load.
        if (MyApplication.getIntPref("showReports") == 1) reports = new QuakeReport[0];
        else {
            String sqlCond = skipId > 0 ? "quakeid=" + skipId : "1=0";
            java.util.List<QuakeReport> list = DbManager.loadList("quake_reports", sqlCond, "",
                    300, QuakeReport::readQuakeReport);
            reports = (QuakeReport[]) list.toArray(new QuakeReport[0]);
        }
    }


    /**
     * The map is used without a null check, so callers must make sure it exists. With force,
     * existing markers are removed first. Below zoom 3 with respectMinZoom the method returns
     * before adding anything, so existing markers keep their state. Reports with userId 0 are
     * skipped. Reports inside the visible bounds get a new marker tagged kind 2, or have their
     * hidden marker shown again; those outside are hidden unless their info window is open.
     */
    private void updateReportMarkers(boolean force, boolean respectMinZoom) {
        GoogleMap map = mapController.getMap();
        float cameraZoom = map.getCameraPosition().zoom;
        if (force) clearReportMarkers();
        if (respectMinZoom && cameraZoom < 3) return;//do not show markers at very low zoom
        long now = System.currentTimeMillis();
        LatLngBounds bounds = mapController.getVisibleBounds();
        double lat1 = bounds.southwest.latitude;
        double lat2 = bounds.northeast.latitude;
        double lng1 = bounds.southwest.longitude;
        double lng2 = bounds.northeast.longitude;
        for (QuakeReport qr : reports) {
            if (qr.userId == 0) continue;//this report has no valid uid
            boolean exist = AppUtils.isWithinBounds(qr.latitude, qr.longitude, lat1, lat2, lng1, lng2);
            Marker oldMarker = (Marker) reportMarkers.get(qr.userId);
            if (exist) {
                if (oldMarker == null) {
                    oldMarker = map.addMarker(MarkerIcons.createVolcanoMarkerOptions(this, qr, false));
                    oldMarker.setTag(new VolcanoMapController.MarkerTag(2, qr.userId, 0));
                    reportMarkers.put(qr.userId, oldMarker);
                } else if (!oldMarker.isVisible())
                    oldMarker.setVisible(true);
            } else {
                if (oldMarker != null && !oldMarker.isInfoWindowShown())
                    oldMarker.setVisible(false);
            }
        }
    }

    /**
     * With smallQuakesOnZoomOnly above 0, the current quake and quakes of mag 3.3 or more always
     * pass. Smaller ones need zoom 4 or more at mag 2.7 or more, zoom 6 or more at mag 2.2 or
     * more, or any mag at zoom 7 or more. Example: mag 2.5 is hidden at zoom 5 and shown at zoom
     * 6. Passing quakes must also lie inside the visible bounds. Markers are created once and then
     * only shown or hidden.
     */
    private void updateQuakeMarkers() {
        final GoogleMap map = mapController.getMap();
        if (map == null) return;
        float zoom = mapController.getZoom();
        boolean onlyForCurrentZoom = MyApplication.getIntPref("smallQuakesOnZoomOnly") > 0;
        final boolean useIncrementalTime = MyApplication.getBoolPref("showQuakesByAge");
        long nowTm = System.currentTimeMillis() / 1000;
        // True when the displayed quake is more than 7 days old (times in seconds); this changes
        // how every marker is drawn.
        final boolean isOldMap = quake != null && quake.time < (nowTm - 3600 * 24 * 7);
        Marker oldMarker;
        LatLngBounds bounds = mapController.getVisibleBounds();
        double lat1 = bounds.southwest.latitude;
        double lat2 = bounds.northeast.latitude;
        double lng1 = bounds.southwest.longitude;
        double lng2 = bounds.northeast.longitude;
        for (int i = 0; i < quakesById.size(); i++)
        {
            int uid = quakesById.keyAt(i);
            // This local quake shadows the field inside the loop and refers to the entry being
            // drawn.
            Quake quake = (Quake) quakesById.get(uid);
            if (quake == null) continue;
            boolean exist = true;
            if (onlyForCurrentZoom) {
                if (quake.uid != quakeUid && quake.mag < 3.3) {
                    exist = false;
                    if ((zoom >= 4 && quake.mag >= 2.7))
                        exist = true;
                    if ((zoom >= 6 && quake.mag >= 2.2))
                        exist = true;
                    if (zoom >= 7)
                        exist = true;
                }
            }
            if (exist)
                exist = AppUtils.isWithinBounds(quake.lat, quake.lon, lat1, lat2, lng1, lng2);
            oldMarker = (Marker) quakeMarkers.get(quake.uid);
            if (exist) {
                if (oldMarker == null) {
                    oldMarker = map.addMarker(MarkerIcons.createMarkerOptions(
                            this, quake, false, useIncrementalTime, markerStyle, zoom, satelliteMap, isOldMap));
                    // Tag holds kind 0, the uid and the whole-number magnitude. The current
                    // quake's marker is pinned, and its info window opens when it is created.
                    VolcanoMapController.MarkerTag mt = new VolcanoMapController.MarkerTag(0, quake.uid, (int) Math.floor(quake.mag));
                    if (quake.uid == quakeUid) mt.setPinned(true);
                    oldMarker.setTag(mt);
                    if (quake.uid == quakeUid) oldMarker.showInfoWindow();
                    quakeMarkers.put(quake.uid, oldMarker);
                } else if (!oldMarker.isVisible())
                    oldMarker.setVisible(true);
            } else {
                if (oldMarker != null) oldMarker.setVisible(false);
            }
        }//end of uid enumeration
    }

    /**
     * Adopts the new copy but rewrites only the felt-report count and the data-provider line; all
     * other fields on screen keep their earlier values.
     */
    private void showMinorUpdate(Quake newQuake) {
        if (newQuake == null) return;
        quake = newQuake;
        final TextView dyfiText = findViewById(R.id.textViewDyfiInfo);
        final View dyfiView = findViewById(R.id.buttonDyfi);
        if (quake.reports > 0) {
            dyfiView.setVisibility(View.VISIBLE);
            dyfiText.setVisibility(View.VISIBLE);
            dyfiText.setText(quake.reports == 1 ? "1 " + getString(R.string.eq_description_peoples_reports) :
                    quake.reports + " " + getString(R.string.eq_description_peoples_reports));
        } else dyfiView.setVisibility(View.GONE);
        TextView usgs = findViewById(R.id.buttonList);
        usgs.setText(getString(R.string.quake_info_data_provider) + ": " +
                Quake.getSourcesText(quake, MyApplication.getBoolPref("unitsMiles"), true));
    }

    /**
     * A missing copy, uid 0 or a deleted flag goes straight to the removed banner without a
     * comparison. Otherwise Quake.compareQuakes chooses the path: NONE hides the banner, MINOR
     * updates quietly, SIGNIFICANT waits for the user, and MERGED offers the parent quake.
     */
    private void checkForUpdate() {
        if (quake == null) return;
        pendingQuake = Quake.getByUid(quake.uid);
        if (pendingQuake == null || pendingQuake.uid == 0 || pendingQuake.deleted) {
            showRemovedBanner();
            return;
        }
        Quake.ChangeKind kind = Quake.compareQuakes(quake, pendingQuake);
        switch (kind) {
            case NONE:
                hideBanner();
                break;
            case MINOR:
                showMinorUpdate(pendingQuake);
                hideBanner();
                break;
            case SIGNIFICANT:
                showSignificantBanner(() -> acceptUpdate());
                break;
            case MERGED:
                showMergedBanner(pendingQuake.parentId);
                break;
            case REMOVED:
                showRemovedBanner();
                break;
        }
    }

    /**
     * Clearing the listener keeps a hidden banner's earlier action from firing.
     */
    private void hideBanner() {
        if (messageView != null) {
            messageView.setVisibility(View.GONE);
            messageButton.setOnClickListener(null);
        }
    }

    /**
     * Replaces the shown quake with the pending copy and redraws the whole panel, unlike
     * showMinorUpdate.
     */
    private void acceptUpdate() {
        quake = pendingQuake;
        showQuakeDetails();
        hideBanner();
    }


    /**
     * The title and the what-happened button toggle the close button and separator together, based
     * on the close button's current visibility. The close button has no case of its own and falls
     * to default, which starts MainActivity without flags and leaves this screen open.
     */
    private void onActionClick(View view) {
        Intent i;
        switch (view.getId()) {
            case R.id.buttonWhatHappened:
            case R.id.quakeViewTitle:
                int toShow = findViewById(R.id.buttonClose).getVisibility();
                findViewById(R.id.buttonClose).setVisibility(toShow != View.VISIBLE ? View.VISIBLE : View.GONE);
                findViewById(R.id.separator1).setVisibility(toShow != View.VISIBLE ? View.VISIBLE : View.GONE);
                break;
            case R.id.buttonDyfi:
                openReport(true, quakeUid, false);
                break;
            case R.id.buttonList:
            case R.id.buttonListV:
                if (quake != null) openWebPage(Quake.getInfoUrl(quake, false));
                break;
            case R.id.buttonDyfi2:
            case R.id.buttonSomeDuplicates:
                openReport(false, quakeUid, false);
                break;
            case R.id.buttonShare:
                shareQuake(quake);
                break;
            case R.id.buttonMerged:
                openReport(false, quakeUid, true);
                break;
            default:
                i = new Intent(this, MainActivity.class);
                startActivity(i);
                break;
        }
    }

    /**
     * A uid above 0 starts a new instance of this screen with only the uid extra, so its initMap
     * loads that quake by uid; this instance then finishes. A uid of 0 or less returns to main.
     */
    private void openQuake(int uid, View view)
    {
        hideBanner();
        if (uid>0) {
            Intent i = new Intent(this, ActivitySingleViewEQ.class);
            i.putExtra("uid",uid);
            startActivity(i);
            finish();
        }
        else this.returnToMain();
    }

    /**
     * Marker taps read the type from mt.key and the uid from mt.kind. A type-0 tap on a quake
     * other than the current one makes it current and redraws the panel. Returning false keeps the
     * map's default tap handling.
     */
    @Override
    public void onMapAttached(GoogleMap map, VolcanoMapController controller) {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker m) {
                Object o = m.getTag();
                if (!(o instanceof VolcanoMapController.MarkerTag)) return false;
                VolcanoMapController.MarkerTag mt = (VolcanoMapController.MarkerTag) o;
                int type = mt.key, remoteDbId = mt.kind;
                if (type == 0) {//tapped on quake
                    if (remoteDbId != quakeUid)//not current open quake
                    {
                        quakeUid = remoteDbId;
                        quake = Quake.getByUid(quakeUid);
                        showQuakeDetails();
                    }
                }
                return false;
            }
        });
        // Polyline tags are Integers: 0 is ignored, a negative value is a fault with uid -id, and
        // a positive value is a plate-boundary uid. The previous selection marker is removed and
        // any widened polyline restored first. An invisible marker at the path point nearest the
        // camera target then carries the info window.
        map.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
            @Override
            public void onPolylineClick(Polyline polyline) {
                Object dataO = polyline.getTag();
                if (!(dataO instanceof Integer)) return;
                int id = (Integer) dataO;
                if (id == 0) return;
                if (selectedMarker != null) selectedMarker.remove();
                if (selectedPolyline != null) {
                    selectedPolyline.setWidth(polylineWidth);
                    selectedPolyline = null;
                }
                MarkerOptions marker;
                if (id < 0) {//we have a fault
                    Fault ft = Fault.loadByUid(-id);
                    if (ft == null) return;
                    selectedPolyline = polyline;
                    // The width is saved before widening to 8 density units, so the next polyline
                    // tap can restore it; plate boundaries are not widened.
                    polylineWidth = polyline.getWidth();
                    polyline.setWidth(8 * MyApplication.density);
                    String title = ft.name;
                    String descr = Fault.describeFull(ft, true);
                    @SuppressWarnings("unchecked")
                    List<LatLng> path = (List<LatLng>) polyline.getPoints();
                    LatLng nearestPoint = Fault.nearestPoint(path, map.getCameraPosition().target);
                    marker = new MarkerOptions().position(nearestPoint).flat(true)
                            .title(title)
                            .snippet(descr);
                } else {//plate boundary explanation
                    PlateBoundary pb = PlateBoundary.getByUid(id);
                    if (pb == null) return;
                    if (selectedMarker != null) selectedMarker.remove();
                    String title = PlateBoundary.getShortName(pb);
                    String descr = PlateBoundary.describe(pb);
                    @SuppressWarnings("unchecked")
                    List<LatLng> path = (List<LatLng>) polyline.getPoints();
                    LatLng nearestPoint = Fault.nearestPoint(path, map.getCameraPosition().target);
                    marker = new MarkerOptions().position(nearestPoint).flat(true)
                            .title(title)
                            .snippet(descr);
                }
                if (selectedMarker != null) selectedMarker.remove();
                selectedMarker = map.addMarker(marker);
                selectedMarker.setAlpha(0);
                selectedMarker.setInfoWindowAnchor(0.5f, 1);
                selectedMarker.showInfoWindow();
            }
        });
        // Runs after the listeners are set, so markers loaded here are tappable straight away.
        refreshMap();//initialize map with content
    }

    /**
     * Reevaluates visibility without clearing. Quakes that now pass the zoom filter get new
     * markers, and report markers follow the zoom-3 minimum.
     */
    @Override
    public void onZoomChanged(float zoom, boolean inserting, boolean deleting) {
        updateQuakeMarkers();
        if (MyApplication.getIntPref("showReports") != 1)
            updateReportMarkers(false, true);//update on zoom level only
    }

    @Override
    public void onDetached(VolcanoMapController controller) {
        MapAttacher.detach(this, controller);
    }

    /**
     * On API 33 and later the typed getParcelableExtra is used; earlier versions set the extras'
     * class loader before reading. A BadParcelableException leaves snap null, so the uid and
     * encoded-data path runs instead. Snapshot fields are copied into a new Quake.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        savedState = savedInstance;
        QuakeSnapshot snap = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                snap = getIntent().getParcelableExtra("snapshot", QuakeSnapshot.class);
            else {
                Bundle b = getIntent().getExtras();
                if (b != null) b.setClassLoader(QuakeSnapshot.class.getClassLoader());
                snap = (QuakeSnapshot) getIntent().getParcelableExtra("snapshot");
            }
        } catch (BadParcelableException e) {
            snap = null;
        }
        if (snap != null) {
            quake = new Quake();
            quake.uid = snap.uid;
            quake.time = snap.time;
            quake.mod = snap.updated;
            quake.reports = snap.feltReports;
            quake.parentId = snap.mergedUid;
            quake.mag = snap.mag;
            quake.lat = snap.lat;
            quake.lon = snap.lon;
            quake.volcanoDist = snap.volcanoDistance;
            quake.deleted = snap.removed;
            quake.sourceId = snap.sourceId;
            quake.country = snap.countryCode;
            quakeUid = snap.uid;
        } else {
            // Fallback path: uid defaults to 0. encodedData is parsed with the last stored
            // position, and any Throwable is logged and leaves quake null, so initMap will try
            // loading by uid.
            quakeUid = getIntent().getIntExtra("uid", 0);
            double lastLat = MyApplication.getDoublePref("lastLat");
            double lastLon = MyApplication.getDoublePref("lastLon");
            String qEnc = getIntent().getStringExtra("encodedData");
            if (!TextUtils.isEmpty(qEnc)) {
                try {
                    quake = RecordParser.parseRecord(qEnc, false, 0, 0, 0, true, lastLat, lastLon);
                } catch (Throwable t) {
                    DiagnosticReport.log("decode failed for uid=" + quakeUid + " " + t);
                    quake = null;
                }
            }
        }
        // The layout must be set before showQuakeDetails, which looks up its views.
        setContentView(R.layout.activity_map_eq);
        if (quake != null) showQuakeDetails();
        viewModel = new ViewModelProvider(this).get(MapViewModel.class);
        // initMap reads mapController, which is assigned on the next line, so this callback must
        // not run before that assignment.
        AppInitializer.runWhenStarted(this, () -> initMap());
        mapController = new VolcanoMapController(this);
        // The banner views may be absent from the layout; every banner method checks messageView
        // for null.
        messageView = findViewById(R.id.singleViewMessage);
        messageText = findViewById(R.id.singleViewMessageText);
        messageButton = findViewById(R.id.singleViewMessageButton);
        if (messageView != null) messageView.setVisibility(View.GONE);
    }

    /**
     * Releases the controller and clears the QuakeCache listener and callback. The marker arrays
     * are emptied without calling remove on the markers.
     */
    @Override
    protected void onDestroy() {
        mapController.release();
        QuakeCache.clearListener(0);
        QuakeCache.clearCallback();
        quakeMarkers.clear();
        reportMarkers.clear();
        quakesById = null;
        mapView = null;
        super.onDestroy();
    }

    /**
     * Besides the controller, the cached marker icons are dropped; later markers create their
     * icons again.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapController.onLowMemory();
        MarkerIcons.clearCache();//clear the cache to free memory
    }

    /**
     * MapView needs its host's lifecycle events, so each lifecycle method forwards to the
     * controller.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapController.onPause();
    }

    /**
     * After forwarding, the resume work is deferred until the app is initialized.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapController.onResume();
        AppInitializer.runWhenInitialized(this, () -> onResumeMap());
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapController.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapController.onStop();
    }
}
