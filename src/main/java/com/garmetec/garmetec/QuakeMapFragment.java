/*
 * Shows earthquakes, volcanoes, user reports, saved locations, plate-motion arrows and distance
 * circles on a Google map, and lets the user page between several quake lists. Loading is split
 * between threads: startUpdate takes a snapshot of the settings on the main thread and, when its
 * cache keys change, hands a LoadQuakesTask to a single-thread executor; loadQuakesFor,
 * loadquakesGuarded and loadquakes read the database in pages, store the result in the shared
 * MapViewModel, and post applyLoadedQuakes back to the main thread. Marker work is merged through
 * scheduleRefresh, processMapUpdate, doUpdate and refreshMap. Those add, show and hide markers for
 * the viewport and filters, keep each marker kind in a SparseArray keyed by id, and track shown
 * markers in visibleMarkers for tap hit-testing. The requestId counter and the active flag let
 * loads that are stale or that finish after pausing drop their results.
 */
package com.garmetec.garmetec;

import activity.LoadQuakesTask;
import app.activity.LocationHelper2;
import app.activity.QuakeConfig;
import app.activity.SafeClickListener;
import app.activity.AppInitializer;

import app.data.DbManager;
import app.data.Fault;
import app.data.Location2;
import app.data.ParsedQuake;
import app.data.PlateBoundary;
import app.data.Quake;
import app.data.QuakeCache;
import app.data.QuakeReport;
import app.data.Volcano;

import app.helpers.DiagnosticReport;
import app.helpers.EventViews;

import app.marker.MapAttacher;
import app.marker.MapViewModel;
import app.marker.MarkerIconCache;
import app.marker.MarkerIcons;
import app.marker.MarkerStyle;
import app.marker.VolcanoMapController;
import app.marker.VolcanoMapController.MarkerTag;

import app.ui.SelectionCallback;
import app.ui.SelectionGroup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.loopj.android.image.SmartImageView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Earthquake and volcano map fragment.
 *
 * Shows quake, volcano, report, location and plate markers plus distance
 * circles on a Google Map. Quakes are loaded from the database on a
 * background executor.
 */
public final class QuakeMapFragment extends Fragment implements VolcanoMapController.MapListener, TabSelectionListener.TabFragment, QuakeCache.OnRefreshListener, SelectionCallback
{

    /**
     * Static, so every instance shares it; while true, updateQuakeMarkers redraws the icon of
     * existing markers of magnitude 4 or more during a zoom.
     */
    private static boolean updateIcons = true;
    /**
     * Read from the "showVolcanoesFirst" preference in refreshFromSettings and passed to
     * MarkerIconCache.buildMarkerOptions for every volcano marker.
     */
    private static boolean volcanoesFirst;
    /**
     * Joined with commas into the column list of each paged query in loadquakes;
     * ParsedQuake.fromCursor reads the rows through a ColumnIndexes built from the same cursor.
     */
    private final static String[] queryColumns = new String[]
            {
                    "uid", "time", "lat", "lon", "mag", "d", "reports"
            };
    /**
     * True while the map-type buttons are faded in; updateMapTypeHint will not fade them in again
     * until updateMapButtonRunnable resets it.
     */
    private boolean buttonsShown = false;
    /**
     * Extra highlighted marker that goToQuake adds for the chosen quake; it is removed whenever
     * another selection or a reload happens.
     */
    private Marker focusMarker = null;
    /**
     * Set by onReturnToMap when the view does not exist yet, so onViewCreated can run the deferred
     * refreshData.
     */
    private boolean needsReload;
    private View rootView;
    private MapView mapView;
    private MapViewModel viewModel;
    /**
     * Number of entries in listModes; prepare wraps listIndex within 1..listCount.
     */
    private int listCount = 1;
    /**
     * Maps a 1-based position to a boxed Long list mode; updateListModes fills keys 1..listCount
     * without gaps.
     */
    private final SparseArray listModes = new SparseArray();
    /**
     * 1-based position of listMode inside listModes, shown in the tab title by activate.
     */
    private int listIndex = 1;
    // listMode: -1 = local, -2 = worldwide, >0 = location row id, otherwise the main list
    private long listMode = -3;
    /**
     * Time of the last hint for a list other than the worldwide one; showMapHint uses it for its
     * ten-minute pause.
     */
    private long infoShowTime = 0;
    /**
     * Count of hints shown; once it passes three times listCount, showMapHint goes quiet until the
     * pause ends.
     */
    private int infoShowMax = 0;
    /**
     * Last zooming flag from onZoomChanged; updateQuakeMarkers refreshes icons only while it is
     * true.
     */
    private boolean zooming = false;
    private float maxVolcanoScale = QuakeConfig.textSizeLarge;
    /**
     * Time the map-type buttons were last faded in; updateMapTypeHint waits 12 seconds before
     * showing them again.
     */
    private long mapButtonLastShowTime = 0;
    /**
     * Whether the magnitude bar shows the info view instead of the filter; stored as
     * "magbarCollapsed" in onPause.
     */
    private boolean magBarCollapsed = false;
    private SelectionGroup magSelection;
    /**
     * True for map types 2 and 4; passed to every marker icon builder.
     */
    private boolean is_Satellite_Mode = false;
    /**
     * Replaced only when updateMarkerStyle builds a style that differs, so callers holding this
     * one keep a stable value.
     */
    private MarkerStyle markerStyles = new MarkerStyle();
    /**
     * Quake markers keyed by quake uid; the same key lets removeStaleQuakeMarkers compare them
     * against the loaded set.
     */
    private final SparseArray<Marker> quakeMarkers = new SparseArray<>();
    /**
     * Comma-separated uids collected by the last load; queryReports puts them into an IN clause
     * when reports are shown for all loaded quakes.
     */
    private String quakeIds = "";
    private final SparseArray<Marker> plateMarkers = new SparseArray<>();
    private final SparseArray<Marker> volcanoMarkers = new SparseArray<>();
    private volatile SparseArray pendingRemovals = new SparseArray<>();
    private final SparseArray<Marker> reportMarkers = new SparseArray<>();
    private final SparseArray<Marker> locationMarkers = new SparseArray<>();
    /**
     * Maps a circle's id to its title text; rebuilt together with circles in updateCircles.
     */
    private final HashMap circleTitles = new HashMap();
    /**
     * Circles keyed 1, 2, 3, ... in the order updateCircles adds them.
     */
    private final SparseArray<Circle> circles = new SparseArray<>();
    /**
     * Concurrent set of every shown marker of any kind; findNearestMarker hit-tests taps against
     * it, and the trimMarkers calls receive it.
     */
    private final Set<Marker> visibleMarkers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * -1 until initTapRadius converts 18 dp to pixels on the first tap that needs it.
     */
    private float tapRadius = -1;
    private final Handler mapHandler = new Handler(Looper.getMainLooper());
    /**
     * Fades the map-type buttons out over 800 ms; each early return still clears buttonsShown, so
     * the next hint is not blocked after the view goes away.
     */
    private final Runnable updateMapButtonRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (!isAdded()) return;
            View frag = getView();
            if (frag == null)
            {
                buttonsShown = false;
                return;
            }
            View btns = frag.findViewById(R.id.buttons_layout);
            if (btns == null)
            {
                buttonsShown = false;
                return;
            }
            EventViews.animateAlpha(btns, 1f, 0f, 800);
            buttonsShown = false;
        }
    };
    /**
     * 0 means no selection; the selected quake passes every filter in updateQuakeMarkers and is
     * spared by removeStaleQuakeMarkers.
     */
    private int selectedQuakeId = 0;
    /**
     * Zoom per list mode, keyed by the boxed long listMode; onPause and prepare write it, and
     * adjustCamera reads it when switching back.
     */
    private final HashMap zoomLevels = new HashMap();
    /**
     * Camera center per list mode, with the same keys and lifecycle as zoomLevels.
     */
    private final HashMap mapCenters = new HashMap();
    /**
     * Fallback camera center when no saved position, location fix or per-mode center exists.
     */
    private final LatLng initialPosition = new LatLng(37.75, 14.99);
    /**
     * goToQuake and selectVolcano set this to false so the next adjustCamera skips once and does
     * not move the camera away from the item just shown.
     */
    private boolean MapZoomHasChanged = true;
    private boolean showLatest = true;
    /**
     * Pinned marker for the newest accepted quake, recreated on each updateQuakeMarkers pass
     * unless its info window is open.
     */
    private Marker latestQuakeMarker = null;
    /**
     * Fault line widened after a tap; clearSelection and the next line tap restore it to
     * srcLine_Width.
     */
    private Polyline activeLine = null;
    private float srcLine_Width = 0;
    /**
     * -1 means none; quake whose report selection produced selectedMarker, used to avoid focusing
     * the same quake twice.
     */
    private int prevSelectedQuakeId = -1;
    /**
     * True between refreshFromSettings and onPause or onDestroyView; the background load checks it
     * and stops or discards its result once it turns false.
     */
    private final AtomicBoolean active = new AtomicBoolean(false);
    /**
     * Whether the magnitude bar is enabled; false in volcano-only mode (showOnMap 2) even if the
     * preference is on.
     */
    private boolean showMagBar = true;

    /**
     * Guards scheduled, inProgress, needFull and needRefresh, which both scheduleRefresh and
     * processMapUpdate touch.
     */
    private final Object mapLock = new Object();
    private boolean scheduled = false;
    private boolean inProgress = false;
    /**
     * Flags collect requests by OR until processMapUpdate takes and clears them, so a burst of
     * calls needs only one pass.
     */
    private boolean needFull = false;
    private boolean needRefresh = false;
    /**
     * Kept as one instance so scheduleRefresh can remove a pending post of it before posting
     * again.
     */
    private final Runnable mapCallback = () -> processMapUpdate();

    /**
     * Runs on the executor thread and pages through the table ordered by magnitude descending,
     * 5000 rows at a time. Rows go into a SparseArray keyed by uid, so a repeated uid keeps only
     * its last row. Outside compact mode it also collects the uids of quakes above magnitude 2.6,
     * or with a parentId above 0, into a comma list for report queries. Results are published only
     * if the request is still the newest one.
     */
    private void loadquakes(int id_, boolean firstLoad, boolean compactMode, boolean useMultipleMaps_, boolean limitToGlobalMag,
                            long listMode_, int quakeId, int timeRangeType, int year_, int month_, int day_,
                            int maxAge_, boolean useMiles_, double defaultMinMagWorld_, double minMagLocal_, boolean useMainList_,
                            boolean showLocalQuakes_, double maxDistance_, Location2 localLoc_, Location2[] listLocs_)
    {

        if (!active.get()) return;

        String columns = TextUtils.join(",", queryColumns);
        // Compact mode reads the archive with a query that also carries the time-range type and
        // date; otherwise the shorter query for the current list mode is used.
        String where = compactMode ? QuakeCache.buildQueryFull(listMode_, true, limitToGlobalMag, true,
                timeRangeType, year_, month_, day_) : QuakeCache.buildQuery(listMode_, true, limitToGlobalMag);
        String table = compactMode ? "earthquakes_archive" : "earthquakes";
        int batch = 5000;
        int offset = 0;

        SparseArray<ParsedQuake> parsed = new SparseArray<>();
        StringBuilder sb = new StringBuilder();

        // A newer startUpdate raises requestId, which ends this loop for a non-first load before
        // the next page is read.
        while (active.get() && (firstLoad || id_ == requestId.get()))
        {
            Cursor c = DbManager.safeSelect(columns, table, where, "mag DESC", batch, offset, false);

            if (c != null)
            {
                DbManager.ColumnIndexes ci = new DbManager.ColumnIndexes(c);
                int count = 0;
                try
                {
                    while (c.moveToNext())
                    {
                        count++;
                        // (count & 63) is zero at rows 64, 128, 192 and so on, so cancellation is
                        // checked every 64 rows; returning here posts nothing, and the partial set
                        // is discarded.
                        if ((count & 63) == 0 && (!active.get() || id_ != requestId.get())) return;
                        ParsedQuake p = ParsedQuake.fromCursor(c, ci, compactMode);
                        // Rows that fail to parse are skipped but were already counted, so paging
                        // still compares against the number of raw rows.
                        if (p == null) continue;
                        parsed.put(p.uid, p);
                        if (!compactMode && ((p.mag > 2.6) || p.parentId > 0))
                        {
                            if (sb.length() > 0) sb.append(',');
                            sb.append(p.uid);
                        }
                    }
                } finally
                {
                    // The finally block also closes the cursor on the early return inside the
                    // loop.
                    DbManager.closeCursor(c);
                }
                // A full page means more rows may follow: the offset goes 0, 5000, 10000 and so
                // on. A short page, or a null cursor, ends the paging and falls through to
                // publishing.
                if (count >= batch)
                {
                    offset += batch;
                    continue;
                }
            }

            // A second check, because requestId may have moved while the last page was read.
            if (active.get() && id_ == requestId.get())
            {
                String collectedIds = sb.toString();
                MapViewModel vm = viewModel;
                // The view model receives the full set before the main thread applies it, so
                // applyLoadedQuakes and updateQuakeMarkers read it through viewModel.getQuakes().
                if (vm != null) vm.setQuakes(parsed);
                if (!active.get()) return;
                handler.post(() -> applyLoadedQuakes(id_, collectedIds, compactMode, quakeId));
            }
            // Any pass that does not continue to the next page leaves the loop here, whether it
            // published or not.
            return;
        }
    }

    /**
     * Merges map update requests into one post of mapCallback: flags are combined by OR, and a
     * post that is still waiting is removed before posting again. While the map is hidden the
     * request is dropped entirely, flags included.
     */
    private void scheduleRefresh(boolean fullUpdate, boolean shouldZoom)
    {
        if (isMapHidden()) return;

        synchronized (mapLock)
        {
            needFull |= fullUpdate;
            needRefresh |= shouldZoom;
            if (scheduled) mapView.removeCallbacks(mapCallback);
            scheduled = true;
            mapView.post(mapCallback);
        }
    }


    /**
     * Fails fast unless the host can own view models; the MapViewModel comes from the activity's
     * store, so it is shared with the activity and already set when onCreateView reads its
     * adapters.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (!(activity instanceof ViewModelStoreOwner))
        {
            throw new IllegalStateException("Host activity must be a ViewModelStoreOwner");
        }
        viewModel = new ViewModelProvider((ViewModelStoreOwner) activity).get(MapViewModel.class);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        final MainActivity activity = (MainActivity) getActivity();
        View v = inflater.inflate(R.layout.quake_map_content, container, false);

        // The saved list mode wins; otherwise the proximity list (-1) is used when the user
        // prefers it first, else the main mode -3.
        if (MyApplication.hasPref("lastListModeMap")) listMode = MyApplication.getIntPref("lastListModeMap");
        else if (MyApplication.getBoolPref("useProximityListFirst")) listMode = -1;
        else listMode = -3;

        updateMarkerStyle();

        v.findViewById(R.id.imgbtn_showmore).setOnClickListener(v1 -> onExpandClick(activity, v1));

        v.findViewById(R.id.imgbtn_showless).setOnClickListener(v12 -> onCollapseClick(activity, v12));

        rootView = v.findViewById(R.id.element_map);
        mapView = v.findViewById(R.id.map);

        mapManager = new VolcanoMapController(getActivity());
        mapManager.setMapTypeIfChanged(MyApplication.getIntPref("mapType"));
        ViewGroup overlay = v.findViewById(R.id.info_panel_overlay);
        mapManager.setOverlayContainer(overlay);
        mapManager.setPlateAdapter(viewModel.plateAdapter);
        mapManager.setFaultAdapter(viewModel.faultAdapter);

        LatLng camera_pos = initialPosition;
        float zoom;

        // Uses the last camera saved by onPause; on first use it starts at zoom 4 on the last
        // device fix, or at initialPosition when there is no fix.
        if (MyApplication.getBoolPrefWithDefault("mapWasUsed", false))
        {
            double lat = MyApplication.getDoublePref("lastMapLat");
            double lon = MyApplication.getDoublePref("lastMapLon");
            zoom = (float) MyApplication.getDoublePref("lastMapZoom");
            camera_pos = new LatLng(lat, lon);
        }
        else
        {
            zoom = 4f;
            if (LocationHelper2.hasGoogleFix)
            {
                double lat = MyApplication.getDoublePref("lastLat");
                double lon = MyApplication.getDoublePref("lastLon");
                camera_pos = new LatLng(lat, lon);
            }
        }

        // Stored under the starting mode so adjustCamera can return to this view after the user
        // pages away and back.
        mapCenters.put(listMode, camera_pos);
        zoomLevels.put(listMode, zoom);
        // The camera is handed to the controller before create and attach, so the map opens at
        // this position.
        mapManager.setCamera(camera_pos, zoom);
        mapManager.create(mapView, savedInstanceState);
        mapManager.attach(this, mapView);

        // heightIdxWide is still 0 here; onSelected updates the header again once the user picks a
        // magnitude.
        activity.updateFilterHeader(listMode, true, heightIdxWide);

        // Choices from the selection group come back through onSelected, which this fragment
        // implements as SelectionCallback.
        magSelection = new SelectionGroup(v, this);

        return v;
    }

    /**
     * Refreshes at once if the view exists; otherwise it sets needsReload so onViewCreated does
     * the refresh.
     */
    public void onReturnToMap()
    {
        if (isAdded() && getView() != null)
        {
            refreshData();
            needsReload = false;
        }
        else
        {
            needsReload = true;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (needsReload)
        {
            refreshData();
            needsReload = false;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        mapManager.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        mapManager.onStop();
    }

    private void onExpandClick(MainActivity activity, View view)
    {
        setControlsVisible(true, true, activity.compactMode, activity.timeRangeType);
    }

    private void onCollapseClick(MainActivity activity, View view)
    {
        setControlsVisible(false, true, activity.compactMode, activity.timeRangeType);
    }

    /**
     * When enabled is false, all four views are hidden and magBarCollapsed keeps its value.
     * collapsed false shows the magnitude filter with a button set chosen for the mode, while true
     * slides the filter out and then shows the info view. onExpandClick passes true and
     * onCollapseClick passes false. getView() must be non-null.
     */
    private void setControlsVisible(boolean collapsed, boolean enabled, boolean compactMode, int timeRangeType)
    {
        View mag1 = getView().findViewById(R.id.magbar);
        View mag2 = getView().findViewById(R.id.magfilter);
        View mapInfos = getView().findViewById(R.id.mapinfos);
        View placeholderLayout = getView().findViewById(R.id.layout_placeholder_minimized);
        // Cancelling drops a slide-out still running, and its end action with it, so a filter just
        // shown again is not hidden afterwards by swapInfoViews.
        mag2.animate().cancel();
        mapInfos.animate().cancel();
        if (!enabled) { mag1.setVisibility(View.GONE); mag2.setVisibility(View.GONE); mapInfos.setVisibility(View.GONE); placeholderLayout.setVisibility(View.GONE); return;}
        magBarCollapsed = collapsed;
        mag1.setVisibility(View.VISIBLE); placeholderLayout.setVisibility(View.VISIBLE);
        if (!collapsed)
        {
            // Button sets: compact with time range 2 gives 0,5,6,7,8; compact with 1 gives
            // 0,4,5,6,7; other compact gives 0,3,4,5,6. Outside compact, a maxAgeDays above 31
            // gives 0,5,6,7, and a minimum below 2.0 gives 0,2,3,4,5,6. For example, a non-compact
            // 7-day list with minimum 1.5 shows 0,2,3,4,5,6.
            double minMag = getValue();
            if (compactMode && timeRangeType == 2) magSelection.setVisibleButtonValues(0, 5, 6, 7, 8);
            else if (compactMode && timeRangeType == 1) magSelection.setVisibleButtonValues(0, 4, 5, 6, 7);
            else if (compactMode) magSelection.setVisibleButtonValues(0, 3, 4, 5, 6);
            else if (markerStyles.maxAgeDays > 31) magSelection.setVisibleButtonValues(0, 5, 6, 7);
            else if (minMag < 2.0) magSelection.setVisibleButtonValues(0, 2, 3, 4, 5, 6);
            else magSelection.setVisibleButtonValues(0, 3, 4, 5, 6);
            mapInfos.setVisibility(View.GONE);
            // Alpha and translation are reset because a cancelled slide-out can leave them partway
            // through.
            mag2.setVisibility(View.VISIBLE); mag2.setAlpha(1f); mag2.setTranslationY(0f);

        }
        else
        {
            // Slides the filter up by 60 percent of its height over 160 ms, then swaps the views
            // in the end action.
            mag2.animate().alpha(0f).translationY(-mag2.getHeight() * 0.6f).setDuration(160)
                    .withEndAction(() -> swapInfoViews(mag2, mapInfos)).start();
        }
    }

    /**
     * Restores the hidden view's alpha and offset so it appears normally the next time it is
     * shown; bringToFront draws the shown view above its siblings.
     */
    private static void swapInfoViews(View hidden, View shown)
    {
        hidden.setVisibility(View.GONE);
        hidden.setAlpha(1f);
        hidden.setTranslationY(0f);

        shown.setVisibility(View.VISIBLE);
        shown.setAlpha(1f);
        shown.setTranslationY(0f);
        shown.bringToFront();
    }

    /**
     * Main-thread target that removeStaleQuakeMarkers posts itself back through.
     */
    private void refreshMapNow()
    {
        removeStaleQuakeMarkers();
    }

    /**
     * Removes quake markers that are no longer in the loaded data, except the selected one.
     * Reposts itself to the main thread when called from elsewhere.
     */
    private void removeStaleQuakeMarkers()
    {
        // Marker calls are made on the main thread, so a call from another thread is reposted
        // through handler and returns at once.
        boolean isOnUiThread = (Looper.myLooper() == Looper.getMainLooper());
        if (!isOnUiThread)
        {
            handler.post(() -> refreshMapNow());
            return;
        }
        if (!active.get()) return;
        if (!isAdded()) return;
        SparseArray<ParsedQuake> parsedEarthquakes = viewModel.getQuakes();
        // Walks backwards because removeAt shifts the entries after the removed index.
        for (int i = quakeMarkers.size() - 1; i >= 0; i--)
        {
            int uid = quakeMarkers.keyAt(i);
            if (parsedEarthquakes.get(uid) != null) continue;
            if (uid == selectedQuakeId) continue;
            Marker m = quakeMarkers.valueAt(i);
            if (m != null)
            {
                visibleMarkers.remove(m);
                m.remove();
            }
            quakeMarkers.removeAt(i);
        }
    }

    /**
     * Reapplies the settings to the controls and refreshes the map.
     */
    public void reload(boolean clearTimestamps, boolean force_reload_map)
    {
        if (!AppInitializer.isInitialized()) return;
        // Any selection is dropped before the controls and markers are rebuilt.
        selectedQuakeId = 0; if (focusMarker != null)  focusMarker.remove();
        final MainActivity a = (MainActivity) getActivity();
        if (a == null) return;
        // Applies the stored collapse state again with the current mode and time range.
        setControlsVisible(magBarCollapsed, showMagBar, a.compactMode, a.timeRangeType);
        // The selection is set from heightIdxWide in compact mode and from heightIdx otherwise,
        // matching where onSelected stores the value.
        if (showMagBar) magSelection.initSelection(a.compactMode ? heightIdxWide : heightIdx);
        int showOnMap = MyApplication.getIntPref("showOnMap");
        // Quakes are reloaded unless the map is volcano-only (showOnMap 2) outside compact mode
        // with volcano data present; volcanoes are refreshed unless the map is quake-only (1).
        if (!MyApplication.hasVolcanoes() || a.compactMode || showOnMap != 2) requestUpdate();
        if (MyApplication.hasVolcanoes() && showOnMap != 1) QuakeCache.refreshVolcanoes();
        if (a.compactMode) a.updateFilterHeader(listMode, true, heightIdxWide);
        updateMarkerStyle();
        showLatest = !(a.compactMode) && MyApplication.getBoolPref("showLatestQuake");
        // Steps that need the map wait until the controller is ready; onMapAttached later calls
        // focusSelectedQuake and scheduleFullUpdate itself.
        if (mapManager == null || !mapManager.ready) return;
        // Clearing the shown set goes with the full update requested next, which removes the
        // markers themselves.
        if (clearTimestamps) visibleMarkers.clear();
        scheduleRefresh(clearTimestamps, force_reload_map);
        focusSelectedQuake();
    }

    /**
     * Builds the ordered list modes that prepare pages through. Volcano-only mode (showOnMap 2)
     * gives mode 0, and a single-map setting gives -3. Otherwise it adds the local list (-1) and
     * the main list (0) in the preferred order, then each location marked showInList by rowId. For
     * example, main on, local on, not proximity-first, locations 7 and 9 gives {1:0, 2:-1, 3:7,
     * 4:9} with listCount 4.
     */
    public void updateListModes()
    {
        listCount = 0; listModes.clear();
        int showOnMap = MyApplication.getIntPref("showOnMap");
        int index = 1;
        if (showOnMap == 2) { listMode = 0; listIndex = index; return;}
        boolean multipleFragments = MyApplication.getBoolPref("useMultipleMaps");
        if (!multipleFragments) {listMode = -3; listIndex = index; return;}
        boolean useMain = MyApplication.getBoolPref("useMainList");
        boolean fixLocalFirst = MyApplication.getBoolPref("useProximityListFirst") && LocationHelper2.hasGoogleFix && MyApplication.getBoolPref("showLocalQuakes");
        // The single-map case returned above, so this is 0 whenever it is reached.
        long mainFragId = multipleFragments ?  0 : -3;
        // Proximity first needs the preference, a location fix and local quakes turned on;
        // otherwise the main list comes first and local follows if enabled.
        if (fixLocalFirst) { listModes.put(index, -1L);  listCount = index; if (useMain) listModes.put(++listCount, mainFragId);}
        else { if (useMain) { listCount = index; listModes.put(index, mainFragId); } if (MyApplication.getBoolPref("showLocalQuakes")) listModes.put(++listCount, -1L); }

        Location2[] locations = Location2.loadAll();
        for (Location2 listLocation : locations)
        {
            if (listLocation.showInList)
            {
                int fixedId = ++listCount;
                listModes.put(fixedId, listLocation.rowId);
                // A location passed in by the activity becomes the current mode and position.
                if (((MainActivity) getActivity()).pendingLocation != null)
                {
                    if (((MainActivity) getActivity()).pendingLocation.rowId  == listLocation.rowId) { this.listMode = listLocation.rowId; listIndex = listCount; }
                }
            }
        }

        // With nothing enabled, a single entry for the main mode -3 keeps paging and lookups
        // working.
        if (listCount == 0) { listCount = index; listModes.put(index, -3L);
        }

        // The search gives an array position, not a key. Position 0 holds key 1, so in that case
        // the else branch below picks the same mode. A mode that is not found falls back to entry
        // 1.
        listIndex = -1;
        // Values are boxed Longs, so the comparison uses Long.equals on the current mode.
        for (int i = 0; i < listModes.size(); i++) { if (Long.valueOf(listMode).equals(listModes.valueAt(i))) { listIndex = i; break; } }

        if (listIndex > 0)
        {
            // Keys run 1..listCount without gaps, so looking up the key of the found position sets
            // listIndex to it; for example, mode 9 in the example above is found at position 3 and
            // gives listIndex 4.
            for (int i = 1; i <= listModes.size(); i++) {if (listMode == (long) (Long) listModes.get(i)) { listIndex = i; break; } }
        }
        else {listIndex = index; listMode = (Long) listModes.get(index); }
    }

    public void requestUpdate()
    {
        startUpdate(false);
    }

    /**
     * Centers on the quake and makes sure its marker exists and is visible. With marker true it
     * also adds a highlighted focus marker, jumps to zoom 7 and opens the info window unless
     * ignoreScroll is set. Unknown uids are logged and ignored.
     */
    public void goToQuake(int id, boolean marker, boolean init)
    {
        if (!mapManager.ready) return;
        GoogleMap map = mapManager.getMap();
        // Choosing again the quake whose report selection is showing keeps that selection through
        // clearSelection(true).
        boolean preferNewestRep = id > 0 && prevSelectedQuakeId == id;
        clearSelection(preferNewestRep);
        Quake eq = Quake.getByUid(id);
        if (eq == null)
        {
            DiagnosticReport.log("goToEQSelected, but quake null");
            return;
        }

        selectedQuakeId = eq.uid;
        LatLng loc = new LatLng(eq.lat, eq.lon);
        mapManager.animateTo(loc);

        // Makes the next adjustCamera skip once, so paging right after this does not move the
        // camera away.
        MapZoomHasChanged = false;
        Marker marker1 = (Marker) quakeMarkers.get(id);
        boolean sortbyAge = MyApplication.getBoolPref("showQuakesByAge");
        MainActivity a = (MainActivity) getActivity();
        if (a == null) return;
        float zoom = mapManager.getZoom();
        MarkerOptions options = MarkerIcons.createMarkerOptions(a, eq, false, sortbyAge, markerStyles, zoom, is_Satellite_Mode, a.compactMode);

        if (marker1 == null)
        {
            // Recorded as viewed only when its marker has to be created here.
            ParsedQuake.recordViewed(eq);
            marker1 = map.addMarker(options);
            // The tag holds role 0, the uid and the floor of the magnitude; magnitude 4.7 gives 4.
            marker1.setTag(new MarkerTag(0, id, (int) Math.floor(eq.mag)));
            quakeMarkers.put(id, marker1);
        }
        marker1.setVisible(true);
        if (focusMarker != null) focusMarker.remove();
        if (marker)
        {
            focusMarker = map.addMarker(MarkerIcons.createMarkerOptions(a, eq, true, MyApplication.getBoolPref("showQuakesByAge"), markerStyles, zoom, is_Satellite_Mode, false));
            focusMarker.setTag(new MarkerTag(0, id, 6));
            // This jump to zoom 7 follows the animateTo above when a focus marker is shown.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(eq.lat, eq.lon), 7));
            if (!ignoreScroll) focusMarker.showInfoWindow();
        }
    }

    /**
     * Called once the map is ready; installs the marker, map and polyline listeners and the map controls.
     */
    @Override
    public void onMapAttached(GoogleMap map, VolcanoMapController mapController)
    {
        // The map area stays hidden until the map is ready.
        rootView.setVisibility(View.VISIBLE);
        focusSelectedQuake();
        // The adapter holds this fragment only through a WeakReference.
        infoAdapter = new QuakeInfoAdapter(this);
        map.setInfoWindowAdapter(infoAdapter);
        // onMarkerClick's return value decides whether the map also runs its default marker click
        // handling.
        map.setOnMarkerClickListener(marker -> onMarkerClick(map, marker));
        map.setOnInfoWindowClickListener(marker -> onInfoClick(marker));
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng arg0)
            {
                // A tap on empty map clears the whole selection, including the report-selection
                // marker.
                clearSelection(false);
            }
        });

        map.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener()
        {
            @Override
            public void onPolylineClick(Polyline pl)
            {

                // Polyline tags carry an Integer uid: a negative value is a fault loaded by its
                // absolute value, a positive value is a plate boundary, and 0 or any other tag is
                // ignored.
                Object data = pl.getTag();
                if (!(data instanceof Integer)) return;
                int uid = (Integer) data;
                if (uid == 0) return;
                if (hoverMarker != null) hoverMarker.remove();
                // The previously highlighted line is restored before another one is handled.
                if (activeLine != null) { activeLine.setWidth(srcLine_Width); activeLine = null; }

                MainActivity a = (MainActivity) getActivity();

                if (uid < 0)
                {
                    Fault volcanolineDetail = Fault.loadByUid(-uid);
                    if (volcanolineDetail == null) return;
                    activeLine = pl;
                    srcLine_Width = pl.getWidth();
                    // Width 8 scaled by display density marks the chosen fault while its detail is
                    // shown.
                    pl.setWidth(MyApplication.density * 8);
                    if (a != null) a.showQuakeDetail(volcanolineDetail);
                }

                else
                {
                    PlateBoundary p = PlateBoundary.getByUid(uid);
                    if (p == null) return;
                    if (a != null) a.hideSingleFragment();
                    if (hoverMarker != null) hoverMarker.remove();
                    // The plate marker goes at the point Fault.nearestPoint picks from the line
                    // for the camera target, and it opens its info window at once.
                    LatLng topPointOfPlate = Fault.nearestPoint(pl.getPoints(), map.getCameraPosition().target);
                    MarkerOptions options = createPlateOptions(topPointOfPlate, p, map.getCameraPosition().zoom,  map.getCameraPosition().bearing);
                    Marker marker = map.addMarker(options);
                    marker.setTag(new MarkerTag(8, p.uid, 1));
                    plateMarkers.put(p.uid, marker);
                    marker.showInfoWindow();
                }
            }
        });


        View locationButton = (View) rootView.findViewById(R.id.imgbtn_location);
        if (locationButton != null)
            locationButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    if (map != null)
                    {
                        // Opens the locations screen with the current camera center as lat and lon
                        // extras.
                        Intent intent = new Intent(getActivity(), ActivityLocations.class);
                        intent.putExtra("lat", map.getCameraPosition().target.latitude);
                        intent.putExtra("lon", map.getCameraPosition().target.longitude);
                        getActivity().startActivity(intent);
                    }
                }
            });
        View settingsButton = (View) rootView.findViewById(R.id.imgbtn_map_settings);
        if (settingsButton != null)
            settingsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    if (map != null)
                    {
                        Intent intent = new Intent(getActivity(), ActivityMapSettingsShort.class);
                        getActivity().startActivity(intent);
                    }
                }
            });

        View btnTopo = (View) rootView.findViewById(R.id.iv_mt);
        if (btnTopo != null)
            btnTopo.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    // The preference is saved either way; markers are refreshed only when the
                    // controller reports that the type actually changed.
                    MyApplication.putIntPref("mapType", 3);
                    if (mapManager.setMapTypeIfChanged(3))
                    {
                        is_Satellite_Mode = false;
                        scheduleRefresh(true, false);
                    }
                }
            });

        View btnNormal = (View) rootView.findViewById(R.id.iv_mn);
        if (btnNormal != null)
            btnNormal.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    MyApplication.putIntPref("mapType", 1);
                    if (mapManager.setMapTypeIfChanged(1))
                    {
                        is_Satellite_Mode = false;
                        scheduleFullUpdate();
                    }
                }
            });

        View btnSat = (View) rootView.findViewById(R.id.iv_ms);
        if (btnSat != null)
            btnSat.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    boolean changed;
                    // Satellite uses type 4 when labels are on and 2 otherwise; the satellite flag
                    // is set even when the type did not change.
                    if (MyApplication.getBoolPref("showLabels")) { MyApplication.putIntPref("mapType", 4); changed = mapManager.setMapTypeIfChanged(4);}
                    else { MyApplication.putIntPref("mapType", 2); changed = mapManager.setMapTypeIfChanged(2); }
                    is_Satellite_Mode = true;
                    if (changed) scheduleFullUpdate();
                }
            });

        // First full pass once the map exists: plates, circles and all markers.
        scheduleFullUpdate();
    }

    @Override
    public void refreshData()
    {
        reload(true, true);
    }


    @Override
    public double getValue()
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            final boolean compactMode = (activity).compactMode;
            if (compactMode) return QuakeCache.minMagnitude(listMode, compactMode);
        }

        if (MyApplication.getBoolPref("useMultipleMaps")) { if (!MyApplication.getBoolPrefWithDefault("limitToGlobalMag", false)) return MyApplication.getMinMagShown();
            return QuakeCache.minMagnitude(listMode, activity.compactMode);
        }
        return MyApplication.getMinMagShown();
    }

    @Override
    public boolean prepare(boolean forward)
    {
        if (!MyApplication.getBoolPref("useMultipleMaps")) return false;
        long oldListId = listMode;
        if (forward) listIndex++;
        else listIndex--;
        if (listIndex > listCount) listIndex = 1;
        else if (listIndex < 1) listIndex = listCount;
        // A position missing from listModes falls back to the main mode -3.
        if (listModes.get(listIndex) != null) { this.listMode = (Long)listModes.get(listIndex);}
        else this.listMode = -3;
        if (oldListId == listMode) return false;
        GoogleMap map = mapManager.getMap();
        if (map != null)
        {
            mapCenters.put(oldListId, map.getCameraPosition().target);
            zoomLevels.put(oldListId, map.getCameraPosition().zoom);
        }

        if (oldListId != listMode) adjustCamera();
        showMapHint();
        return true;
    }

    @Override
    public void onRefresh()
    {
        if (!MyApplication.hasVolcanoes()) return;
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                int showOnMap = MyApplication.getIntPref("showOnMap");
                if (showOnMap == 0 || showOnMap == 2) updateVolcanoMarkers();
            }
        });
    }

    /**
     * Pending items are handled in order: a quake uid first, then a volcano id, then a location.
     */
    private void focusSelectedQuake()
    {
        final MainActivity a = (MainActivity) getActivity();
        int id;
        if ((id = a.pendingQuakeUid) > 0) { goToQuake(id, true, false); a.showQuakeDetail(id, 0); } // the card once the map is on the quake
        else if ((id = a.pendingVolcanoId) > 0) selectVolcano(id);
        else if (a.pendingLocation != null) moveToLocation(a.pendingLocation);
    }

    @Override
    public void onSelected(int mag)
    {
        final MainActivity a = ((MainActivity) getActivity());
        if (a == null) return;
        if (a.compactMode) { heightIdxWide = mag; a.updateFilterHeader(listMode, true, heightIdxWide); }
        else { heightIdx = mag; MyApplication.putIntPref("mapQuickfilter", mag); }
        updateQuakeMarkers();
        removeReportMarkers();
        if (MyApplication.getIntPref("showReports") != 1) addReportMarkers(false, true);
    }

    /**
     * Shows a toast with the current list's filter while paging between several lists. After
     * infoShowMax passes three times listCount, hints stop until ten minutes (600 * 1000 ms) after
     * the last one, then the counter restarts at listCount. With three lists, the tenth hint is
     * the last before the pause.
     */
    private void showMapHint()
    {
        if (listCount <= 1) return;
        if (!MyApplication.getBoolPref("showMapHint")) return;
        if (infoShowMax > listCount * 3) { if (System.currentTimeMillis() - infoShowTime < (600 * 1000L))
                return; else infoShowMax = listCount;
        }
        boolean miles = MyApplication.getBoolPref("unitsMiles");
        String hint = ""; String locName = ""; boolean isAll = false; double minMag = 0; double maxDist = 0;
        // Each mode fills the placeholders from its own settings: local uses the local minimum and
        // maxDistance, a location uses its own limits, and the main list uses the app minimum,
        // with 0.7 when that is negative.
        if (listMode == -1) { hint = getString(2131886548); minMag = MyApplication.getDoublePref("minMagLoc"); maxDist = MyApplication.getIntPref("maxDistance");}
        else if (listMode == -2) { hint = getString(2131886550); minMag = MyApplication.getDoublePref("defaultMinMagWorld"); isAll = true; }
        else if (listMode > 0)
        {
            Location2 loc = Location2.loadById(listMode); if (loc == null) return;
            hint = getString(2131886549);
            minMag = loc.effectiveMinMagList(); maxDist = loc.effectiveMaxDist(miles); locName = loc.name;
        }
        else
        {
            hint = getString(2131886551);
            minMag = MyApplication.getMinMagShown();
            if (minMag < 0) minMag = 0.7;
        }

        String distUnit = maxDist + " " + AppUtils.getDistanceUnit();
        hint = hint.replace("###MINMAG###", Double.toString(minMag)).replace("###DIST###", distUnit).replace("###LOCNAME###", locName);
        MyApplication.showToast(hint, 5000);
        // Worldwide hints do not refresh infoShowTime, so they do not extend the pause.
        if (!isAll) infoShowTime = System.currentTimeMillis();
        infoShowMax++;
    }


    /**
     * Adds a flat arrow marker, tagged role 8, at the midpoint of each encoded plate boundary that
     * has no marker yet; existing ones are left as they are.
     */
    private void addPlateMarkers()
    {
        GoogleMap map = mapManager.getMap();
        if (map == null) return;

        for (int pid : PlateBoundary.encodedIds)
        {
            Marker existing = plateMarkers.get(pid);
            if (existing == null) {

                PlateBoundary p = PlateBoundary.getByUid(pid);
                if (p == null) continue;
                float zoom = map.getCameraPosition().zoom;
                float mapHeading = map.getCameraPosition().bearing;
                LatLng topPoint = Fault.midpointOf(p.lineString);
                MarkerOptions options = createPlateOptions(topPoint, p, zoom, mapHeading);
                Marker m = map.addMarker(options);

                m.setTag(new MarkerTag(8, pid, 1));
                plateMarkers.put(pid, m);
            }
        }
    }

    /**
     * Sets the location button from its preference, then handles the map-type buttons by
     * "showMapTypeControls": 1 keeps them invisible, 2 keeps them visible, and 0 fades them in
     * over 250 ms and out again after 4 s. In mode 0 this happens at most once per 12 s and not
     * while they are already shown; other values change nothing.
     */
    private void updateMapTypeHint()
    {
        if (MyApplication.getBoolPref("showLocationButton")) rootView.findViewById(R.id.imgbtn_location).setVisibility(View.VISIBLE);
        else rootView.findViewById(R.id.imgbtn_location).setVisibility(View.GONE);

        View v_ = rootView.findViewById(R.id.buttons_layout);

        if (MyApplication.getIntPref("showMapTypeControls") == 1) { v_.setVisibility(View.INVISIBLE); return;}
        if (MyApplication.getIntPref("showMapTypeControls") == 2) { v_.setVisibility(View.VISIBLE);  return;}
        if (MyApplication.getIntPref("showMapTypeControls") != 0) return;
        if (buttonsShown) return;
        if ((System.currentTimeMillis() - mapButtonLastShowTime) <= 12000) return;
        v_.setVisibility(View.VISIBLE);
        EventViews.animateAlpha(v_, 0f, 1f, 250);
        buttonsShown = true;
        mapHandler.postDelayed(updateMapButtonRunnable, 4000);
        mapButtonLastShowTime = System.currentTimeMillis();
    }

    /**
     * Shows the location's alert settings; the positive button opens the edit screen with its row
     * id, name and coordinates.
     */
    private void showLocationDialog(final Location2 h)
    {
        final SafeClickListener listener = SafeClickListener.of(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (whichButton == Dialog.BUTTON_POSITIVE)
                {
                    Intent intent = new Intent(getActivity(), ActivityEditLocation.class);
                    intent.putExtra("id", h.rowId);
                    intent.putExtra("name", h.name);
                    intent.putExtra("lat", h.lat);
                    intent.putExtra("lon", h.lon);
                    startActivity(intent, null);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), MyApplication.getDialogTheme(getActivity()));
        builder.setTitle(h.name);
        // Without alerts a fixed message is shown; with alerts, the alert text and the
        // list-minimum text are filled from the location's effective values in the chosen units.
        if (!h.alertOn) builder.setMessage(2131886697);
        else
        {
            boolean miles = MyApplication.getBoolPref("unitsMiles");
            String text = getString(2131886142);
            text = text.replace("###MINMAG###", Double.toString(h.effectiveMinMag())).replace("###MAXDIST###", Double.toString(h.effectiveMaxDist(miles))).replace("###UNIT###",  AppUtils.getDistanceUnit());
            builder.setMessage(text + "\n" + getString(2131886501).replace("###MINMAG###", Double.toString(h.effectiveMinMagList())));

        }

        builder.setPositiveButton(2131886334, listener);
        builder.setNegativeButton(2131886204, null);

        Dialog d = builder.create();
        d.show();

        // The wrapper is attached only after show, once the dialog exists.
        listener.attachTo(d);
    }


    /**
     * Hit-tests in screen pixels, comparing squared distances with the squared radius so no square
     * root is needed. The closest visible marker within the radius wins, and distances within 1 px
     * squared go to the higher z-index. With a 36 px radius the limit is 1296, so a marker 20 px
     * across and 30 px down (1300) is out. Returns null for an empty set.
     */
    private Marker findNearestMarker(Point pointClicked, GoogleMap map, Set<Marker> marks, float tapRadius)
    {
        boolean isEmpty = marks.isEmpty();
        if (isEmpty) return null;
        float radiusPx = tapRadius;
        float rs = radiusPx * radiusPx;
        Marker best = null; float bestd = Float.MAX_VALUE; float bestZ = Float.NEGATIVE_INFINITY;
        Projection p = map.getProjection();
        for (Marker m : marks)
        {
            if (m == null || !m.isVisible()) continue;
            Point pm = p.toScreenLocation(m.getPosition());
            float dx = pm.x - pointClicked.x, dy = pm.y - pointClicked.y; float d = dx * dx + dy * dy;
            if (d > rs) continue;  float z = m.getZIndex(); if (d < bestd || (Math.abs(d - bestd) < 1.0f && z > bestZ)) { bestd = d; bestZ = z; best = m; }
        }
        return best;
    }

    private void scheduleFullUpdate() { scheduleRefresh(true, true); }


    private final Marker hoverMarker = null;
    /**
     * Pinned highlighted marker added by focusQuake when a report is chosen; removed by
     * clearSelection unless report selection is being kept.
     */
    private Marker selectedMarker;

    /**
     * Reads the tag's key field as the role and its kind field as the id. Role 0 selects the
     * quake, loads its reports in mode 2, refreshes the marker text and centers without a focus
     * marker. Role 2 focuses the quake a report belongs to. Role 3 shows a toast; other roles do
     * nothing.
     */
    private void onMarkerSelected(Marker marker)
    {
        MainActivity a = (MainActivity) getActivity();
        if (a == null) return;
        Object data = marker.getTag();
        if (!(data instanceof MarkerTag)) return;
        MarkerTag tag = (MarkerTag) data;
        int role = tag.key;
        int id = tag.kind;

        if (role == 0)
        {
            Quake q = Quake.getByUid(id);
            // Seconds times 1000 compared with now minus 86400000 ms: quakes with more than five
            // children, older than a day and not yet opened get task 3 scheduled for their uid.
            if (q != null) { selectedQuakeId = q.uid; if (MyApplication.getIntPref("showReports") == 2) queryReports(selectedQuakeId, true, false); 		}
            // quake times are in seconds
            if (q != null && q.childCount > 5 && q.time * 1000L < System.currentTimeMillis() - 86400000L && !a.openedUids.get(id, false))
            {
                MyApplication.scheduleTaskWithUid(3, id);
            }
            MarkerIcons.setMarkerText(a, marker, q);
            // An info window that is already open is closed and opened again so it picks up the
            // new text.
            if (marker.isInfoWindowShown())  { marker.hideInfoWindow(); marker.showInfoWindow(); }
            else marker.showInfoWindow();
            a.pendingVolcanoId = 0;
            goToQuake(id, false, false);
        }
        else if (role == 2)
        {
            QuakeReport r = QuakeReport.findByUid(id, "quake_reports");
            if (r != null && r.quakeId > 0)
            {
                Quake q = Quake.getByUid(r.quakeId);
                // Skips focusing when the report's quake already has the selection marker.
                if (q != null && (selectedMarker == null || prevSelectedQuakeId != q.uid))
                {
                    focusQuake(r, q); prevSelectedQuakeId = q.uid;
                }
            }
        }
        else if (role == 3)
        {
            MyApplication.showToast(getString(2131887004), 2000);
        }
    }

    /**
     * A location marker (role 3) opens the location dialog and closes its info window; any other
     * marker opens its detail.
     */
    private void onInfoClick(Marker marker)
    {
        Object data = marker.getTag();
        if (data instanceof MarkerTag)
        {
            MarkerTag tag = (MarkerTag) data;
            if (tag.key == 3) { Location2 l = Location2.loadById(tag.kind); if (l != null) showLocationDialog(l); marker.hideInfoWindow(); return; }
        }
        openMarkerDetail(marker);
    }

    /**
     * Replaces selectedMarker with a pinned highlighted marker for the quake, drawn above the rest
     * at z-index 10,000,000. If the quake lies in the middle half of the screen on both axes, the
     * camera stays put. Otherwise it animates to bounds holding both report and quake, padded by
     * 10 percent of the smaller screen side but at least 48 dp. For example, 1080x2280 px at
     * density 2.75 gives 108, raised to 132.
     */
    private void focusQuake(QuakeReport report, Quake eq)
    {
        GoogleMap map = mapManager.getMap();
        if (map == null) return;
        MainActivity a = (MainActivity) getActivity();
        if (a == null) return;
        if (selectedMarker != null) { selectedMarker.remove(); selectedMarker = null; }

        LatLng queLatLng_ = new LatLng(eq.lat, eq.lon);
        LatLng repLatLng = new LatLng(report.latitude, report.longitude);
        float zoom0 = mapManager.getZoom();

        MarkerOptions options = MarkerIcons.createMarkerOptions(a, eq, true, true, markerStyles, zoom0, is_Satellite_Mode, false);
        options.zIndex(10000000);
        selectedMarker = map.addMarker(options);
        MarkerTag markerTag3 = new MarkerTag(0, eq.uid, 6);
        markerTag3.setPinned(true);
        selectedMarker.setTag(markerTag3);

        Point p = map.getProjection().toScreenLocation(queLatLng_);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int W = dm.widthPixels, H = dm.heightPixels;
        int ML = (int) (0.25f * W), MR = (int) (0.75f * W), MT = (int) (0.25f * H), MB = (int) (0.75f * H);

        if (p.x >= ML && p.x <= MR && p.y >= MT && p.y <= MB)
        {
            return;
        }

        LatLngBounds bounds = new LatLngBounds.Builder().include(repLatLng).include(queLatLng_).build();
        int pad = (int) (Math.min(W, H) * 0.10f);
        int minPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, dm);
        if (pad < minPad) pad = minPad;

        mapManager.animateToBounds(bounds, pad);
    }

    /**
     * Resets selection: restores the highlighted line, closes the adapter's last info window when
     * another selection marker exists, hides the detail pane, clears pending ids and removes the
     * focus marker. If ignoreScroll is set, it is cleared and the rest is skipped. With preserve
     * true the report selection survives. Otherwise selectedMarker is removed and reports are
     * queried again unless they are off.
     */
    private void clearSelection(boolean preserve_for_report_selection)
    {
        if (hoverMarker != null) hoverMarker.remove();
        if (activeLine != null) { activeLine.setWidth(srcLine_Width); activeLine = null; }
        if (infoAdapter != null && infoAdapter.getLastMarker() != null && infoAdapter.getLastMarker().isInfoWindowShown() && selectedMarker != null &&
                infoAdapter.getLastMarker() != selectedMarker) infoAdapter.getLastMarker().hideInfoWindow();
        MainActivity a = (MainActivity) getActivity();
        if (a != null) { a.hideSingleFragment(); a.pendingQuakeUid = 0; a.pendingVolcanoId = 0;}
        selectedQuakeId = 0;
        if (focusMarker != null)  focusMarker.remove();

        if (ignoreScroll) { ignoreScroll = false; return; }
        if (preserve_for_report_selection) return;
        if (selectedMarker != null)
        {
            selectedMarker.remove();
            selectedMarker = null; prevSelectedQuakeId = -1;
            if (MyApplication.getIntPref("showReports") == 1  ) return;  queryReports(0, false, true);
        }
    }

    /**
     * Shows or creates a marker for each cached report with a non-zero userId inside the viewport,
     * and hides those outside unless their info window is open. Markers are keyed by userId, so
     * reports sharing one reuse the same marker. runlock removes all report markers first;
     * onceOnly below zoom 3 adds nothing. At most 800 are kept by trimMarkers.
     */
    private void addReportMarkers(boolean runlock, boolean onceOnly)
    {
        GoogleMap map = mapManager.getMap();
        if (map == null) return;
        if (getActivity() == null) return;
        float zoom = map.getCameraPosition().zoom;
        if (runlock) removeReportMarkers();
        if (onceOnly && zoom < 3) return;
        System.currentTimeMillis();
        LatLngBounds viewport = mapManager.getVisibleBounds();
        double minLat = viewport.southwest.latitude, maxLat = viewport.northeast.latitude, minLon = viewport.southwest.longitude, maxLon = viewport.northeast.longitude;

        for (QuakeReport qu_rep : QuakeCache.quakeReports)
        {
            if (qu_rep.userId == 0) continue;
            boolean onMap = AppUtils.isWithinBounds(qu_rep.latitude, qu_rep.longitude, minLat, maxLat, minLon, maxLon);

            if (onMap) {
                Marker marker = reportMarkers.get(qu_rep.userId);
                if (marker == null)
                {
                    MarkerOptions option = MarkerIcons.createVolcanoMarkerOptions(getContext(), qu_rep, false);
                    marker = map.addMarker(option);
                    MarkerTag markerTag6 = new MarkerTag(2, qu_rep.userId, 0);
                    marker.setTag(markerTag6);
                    reportMarkers.put(qu_rep.userId, marker);
                    visibleMarkers.add(marker);
                }
                else if (!marker.isVisible()) {marker.setVisible(true); visibleMarkers.add(marker);}
            }
            else
            {
                Marker m = reportMarkers.get(qu_rep.userId);
                if (m != null && !m.isInfoWindowShown()) { m.setVisible(false); visibleMarkers.remove(m); }
            }
        }
        VolcanoMapController.trimMarkers(reportMarkers, visibleMarkers, 800);
    }

    /**
     * Builds the report query: mode 1 empties the cache and stops; a positive id selects that
     * quake. Mode 2 falls back to the pending, previously selected, then selected quake, or
     * empties. Other modes use all loaded uids, for example "quakeid IN (12,15) AND deleted=0",
     * and empty when there are none. Results for other ids are ignored; for one quake with several
     * reports, a toast shows the count.
     */
    private void queryReports(final int id, boolean removeFirst, boolean selectIfOnlyOne)
    {
        if (MyApplication.getIntPref("showReports") == 1) { QuakeCache.quakeReports = new QuakeReport[0]; return; }
        String where;
        if (id > 0) where = "quakeid=" + id + " AND deleted=0";
        else if (MyApplication.getIntPref("showReports") == 2)
        {
            int id2;
            if ((id2 = ((MainActivity) getActivity()).pendingQuakeUid) > 0) where = "quakeid=" + id2 + " AND deleted=0";
            else if (prevSelectedQuakeId > 0) where = "quakeid=" + prevSelectedQuakeId + " AND deleted=0";
            else if (selectedQuakeId > 0) where = "quakeid=" + selectedQuakeId + " AND deleted=0";
            else { QuakeCache.quakeReports = new QuakeReport[0]; return; }
        } else
        {
            if (quakeIds.isEmpty()) { QuakeCache.quakeReports = new QuakeReport[0]; return;}
            where = "quakeid IN (" + quakeIds + ") AND deleted=0";
        }
        QuakeCache.setReportsCallback(new QuakeCache.OnReportsListener()
        {
            @Override
            public void onReports(boolean runlock, boolean onceOnly, int qID)
            {
                if (!active.get() || getActivity() == null || mapManager.getMap() == null) return;
                if (id != qID) return;
                addReportMarkers(runlock, onceOnly);
                if (qID > 0 && QuakeCache.quakeReports.length > 1) { String s = getString(2131886953); s = s.replace("###X###", Integer.toString(QuakeCache.quakeReports.length));
                    MyApplication.showToast(s, 1); }
            }
        });
        QuakeCache.loadQuakeReports(where, viewModel.getQuakes(), removeFirst, selectIfOnlyOne, id);
    }

    // === Earthquake Markers ===

    /**
     * Adds or shows the quake markers that pass the filters and lie in the viewport, hides the others,
     * and places the marker for the latest quake.
     */
    private void updateQuakeMarkers()
    {
        boolean sortbyAge;
        GoogleMap map;
        if (!mapManager.ready) return;
        MainActivity a = (MainActivity) getActivity();
        if (a == null) return;
        float zoom = mapManager.getZoom();
        boolean quakesOnZoomOnly = MyApplication.getIntPref("smallQuakesOnZoomOnly") > 0;
        sortbyAge = MyApplication.getBoolPref("showQuakesByAge");
        LatLngBounds viewport = mapManager.getVisibleBounds();
        double minLat = viewport.southwest.latitude, maxLat = viewport.northeast.latitude, minLon = viewport.southwest.longitude, maxLon = viewport.northeast.longitude;
        int markCount = 0;

        // The quick filter drops quakes below the chosen whole magnitude; 0 disables it.
        int quakesWeightMin = a.compactMode ? heightIdxWide : heightIdx;
        map = mapManager.getMap();
        SparseArray<ParsedQuake> EQs = viewModel.getQuakes();
        Quake mostRecent = null;

        // Iterates in SparseArray key order, by ascending uid rather than magnitude, so the 35 and
        // 400 caps below apply in uid order.
        for (int i = 0; i < EQs.size(); i++)
        {
            ParsedQuake q = EQs.valueAt(i);

            // The selected quake bypasses every filter so its marker stays shown.
            boolean accepted = selectedQuakeId == q.uid;
            if (!accepted)
            {
                double m = q.mag;
                // With "smallQuakesOnZoomOnly" off, everything passes here. With it on, a quake
                // passes at magnitude 3 or more, zoom 4 and 2.7, zoom 5 and 2.2, any magnitude at
                // zoom 6, or while fewer than 35 were accepted. At zoom 4.5 with 40 accepted,
                // magnitude 2.5 fails.
                if (!quakesOnZoomOnly || m >= 3 || zoom >= 4 && m >= 2.7 || zoom >= 5 && m >= 2.2 || zoom >= 6 || markCount < 35) accepted = true;
                if (accepted && quakesWeightMin > 0 && q.mag < quakesWeightMin) accepted = false;
                if (accepted) accepted = AppUtils.isWithinBounds(q.lat, q.lon, minLat, maxLat, minLon, maxLon);
                // After 400 accepted markers, only strong quakes pass: at least 5, or 5.5 in
                // compact range 1, or 6.0 in compact range 2.
                if (accepted && markCount > 400) { if (q.mag < 5 || (q.mag < 5.5 && a.compactMode && a.timeRangeType == 1) || (q.mag < 6.0 && a.compactMode && a.timeRangeType == 2)) accepted = false; }
            }

            // Rejected markers are hidden, not removed, unless their info window is open.
            if (!accepted || map == null) { Marker mark = quakeMarkers.get(q.uid); if (mark != null && !mark.isInfoWindowShown() && mark.isVisible()) { mark.setVisible(false); visibleMarkers.remove(mark); } }
            else
            {
                markCount++;
                if (showLatest)
                {
                    // Newest accepted quake, with ties broken by the higher magnitude; after the
                    // first candidate it stays fixed while the latest marker's info window is
                    // open.
                    if (mostRecent == null) { mostRecent = Quake.fromParsed(q, false); }
                    else if (latestQuakeMarker == null || !latestQuakeMarker.isInfoWindowShown()) { if (mostRecent.time < q.time) { mostRecent = Quake.fromParsed(q, false); } else if (mostRecent.time == q.time && mostRecent.mag < q.mag) {mostRecent = Quake.fromParsed(q, false); }
                    }
                }
                Marker m = quakeMarkers.get(q.uid);
                if (m == null)
                {
                    Quake quake = Quake.fromParsed(q, false); boolean inTv = a.compactMode; MarkerOptions options = MarkerIcons.createMarkerOptions(a, quake, false, sortbyAge, markerStyles, zoom, is_Satellite_Mode, inTv);
                    m = map.addMarker(options); quakeMarkers.put(q.uid, m);
                    m.setTag(new MarkerTag(0, q.uid, (int) Math.floor(q.mag))); visibleMarkers.add(m);
                }
                else
                {
                    // Icons are redrawn only for magnitude 4 and up during a zoom, and never while
                    // their info window is open.
                    if (updateIcons && q.mag >= 4 && zooming && m != null && !m.isInfoWindowShown()) { Quake quake = Quake.fromParsed(q, false); boolean inTv = a.compactMode; m.setIcon(MarkerIcons.createIconDescriptor(a, quake, false, sortbyAge, markerStyles, zoom, is_Satellite_Mode, inTv)); }
                    if (!m.isVisible()) { m.setVisible(true); visibleMarkers.add(m); }
                }
            }
        }

        // The latest marker is rebuilt on each pass; one whose info window is open is kept.
        if (latestQuakeMarker != null && !latestQuakeMarker.isInfoWindowShown()) latestQuakeMarker.remove();

        if (showLatest && mostRecent != null && (latestQuakeMarker == null || !latestQuakeMarker.isInfoWindowShown()))
        {
            latestQuakeMarker = map.addMarker(createQuakeOptions(mostRecent));
            MarkerTag markerTag7 = new MarkerTag(0, mostRecent.uid, 5);
            markerTag7.setPinned(true);
            latestQuakeMarker.setTag(markerTag7);
        }

        // While the activity is loading, the 400-marker trim is skipped.
        if (!a.loading) VolcanoMapController.trimMarkers(quakeMarkers, visibleMarkers, 400);
    }

    /**
     * Times are in seconds and become milliseconds here. The title is the latest label plus
     * magnitude and a relative time span such as "M4.2  -  5 minutes ago". A preliminary quake
     * from source "57" uses the automatic-alert label instead.
     */
    private MarkerOptions createQuakeOptions(Quake mostRecent)
    {
        double M = mostRecent.mag;
        String info = mostRecent.loc;
        double x = mostRecent.lat;
        double y = mostRecent.lon;
        long qTime = mostRecent.time * 1000;
        Date qDate = new Date();
        qDate.setTime(qTime);
        long currentTime = System.currentTimeMillis();
        CharSequence E = DateUtils.getRelativeTimeSpanString(qTime, currentTime, 0);
        String txt = getString(R.string.latest_val) + " M" + M + "  -  " + E;
        if (mostRecent.isPreliminary && mostRecent.src.equals("57")) txt = getString(R.string.lbl_automatic_eq_alert) + "  -  " + E;
       return new MarkerOptions()
                .title(txt)
                .snippet(info)
                .position(new LatLng(x, y))
                .alpha(0.7f)
                .zIndex(100000)
                .infoWindowAnchor(0.5f, 0.5f)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_latest));
    }

    /**
     * Arrow length is relVelocity times 2, clamped by zoom to [5,15] below 4, [8,20] below 5.5 and
     * [15,35] above; relVelocity 6 at zoom 5 gives 12. Type 28 draws a single arrow, turned 180
     * degrees for slash orientation; others draw a two-way bitmap. The flat marker turns with the
     * map.
     */
    private MarkerOptions createPlateOptions(LatLng topPoint, PlateBoundary p, float zoom, float mapHeading)
    {
        boolean lateralMotion = false;
        float arrowLength;
        if (zoom < 4) { arrowLength = Math.min(15, p.relVelocity * 2); if (arrowLength < 5) arrowLength = 5; }
        else if (zoom < 5.5)  {arrowLength = Math.min(20, p.relVelocity * 2); if (arrowLength < 8) arrowLength = 8; }
        else {arrowLength = Math.min(35, p.relVelocity * 2); if (arrowLength < 15) arrowLength = 15; }

        float bearing = p.relVelocityAzimuth ;
        if (p.type == 28) { lateralMotion = true; if (PlateBoundary.hasSlashOrientation(p)) bearing += 180; }

        GoogleMap map = mapManager.getMap();
        // False for map types 1 and 3, true for the others and when there is no map; the bitmap
        // builders receive it.
        boolean onStandardTerrain = map != null && map.getMapType() != 1 && map.getMapType() != 3;
        Bitmap icon;

        if (lateralMotion)
        { icon = AppUtils.createDirectionBitmap(arrowLength, bearing, onStandardTerrain);
        }
        else
        {
            // Strike-slip dominant, with rates 4 and -2 and length 12 at zoom 5: dx = min(9,
            // max(4, 3)) = 4, dy = 12 * -0.6 = -7.2. For convergence (negative spreading), dx
            // grows with three times the ratio of strike-slip to spreading rate. Otherwise dy is a
            // fixed 0.7 of the length.
            boolean strikeSlipDominant = Math.abs(p.strikeSlipRate) > Math.abs(p.spreadingRate);
            float sign = p.strikeSlipRate > 0 ? 1 : -1; float dx; float dy;
            if (strikeSlipDominant)  { dx = sign * Math.min(9 , Math.max(4, arrowLength * 0.25f)); if (zoom < 6) dy = p.spreadingRate > 0 ? arrowLength * 0.7f : arrowLength * -0.6f; else dy = (p.spreadingRate * 0.01f + (p.spreadingRate > 0 ? 0.6f : -0.5f)) * arrowLength; }
            else if (p.spreadingRate < 0) { dx = sign * 0.1f * arrowLength * (Math.abs(p.strikeSlipRate) * 3 / Math.abs(p.spreadingRate)); if (zoom  < 6) dy = arrowLength * -0.70f; else dy = (p.spreadingRate * 0.01f - 0.70f) * arrowLength;}
            else {dx = sign * 0.1f * arrowLength; if (p.spreadingRate > 0) dx *= Math.abs(p.strikeSlipRate) * 3 / Math.abs(p.spreadingRate); dy = arrowLength * 0.70f; }

            icon = AppUtils.createBidirectionalBitmap(arrowLength, bearing, dx, dy, p.isMinorType(), onStandardTerrain);
        }

        return new MarkerOptions()
                .title(PlateBoundary.getShortName(p))
                .snippet(PlateBoundary.describe(p))
                .position(topPoint)
                .flat(true)
                .zIndex(2)
                .infoWindowAnchor(0.5f, 0.2f)
                .anchor(0.5f,0.5f)
                .icon(BitmapDescriptorFactory.fromBitmap(icon));
    }

    /**
     * Returns null for a null location. The snippet is the no-alert text, or the alert text filled
     * with the effective minimum magnitude, distance and unit.
     */
    private MarkerOptions createLocationOptions(Location2 location)
    {
        if (location == null) return  null;
        String sub = getString(2131886697);
        if (location.alertOn)
        {
            boolean miles = MyApplication.getBoolPref("unitsMiles");
            sub = getString(2131886141);
            sub = sub.replace("###MINMAG###", Double.toString(location.effectiveMinMag())).replace("###MAXDIST###", Double.toString(location.effectiveMaxDist(miles))).replace("###UNIT###",  AppUtils.getDistanceUnit());
        }
        MarkerOptions options = new MarkerOptions().title(location.name).snippet(sub).position(new LatLng(location.lat, location.lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.schedule_w)).zIndex(10000000);
        return options;
    }

    /**
     * Consumes the activity's pending location and jumps to zoom 6 on it.
     */
    private void moveToLocation(Location2 location)
    {
        GoogleMap map = mapManager.getMap();
        if (map ==  null) return;
        MainActivity a = (MainActivity) getActivity();
        a.pendingLocation = null;
        LatLng latlng = new LatLng(location.lat, location.lon);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 6));
    }

    /**
     * Volcanoes below the "minLevel" status are never shown. Otherwise zoom 8 shows every status,
     * 7 status above 0, 5 above 1, 3 above 2, and lower zooms above 3. A volcano failing that but
     * with status above 0 still shows while the count is under 20 (zoom above 5), 10 (4) or 5 (3).
     * Status 2 at zoom 4.5 shows only among the first 10. The trim keeps 200.
     */
    private void updateVolcanoMarkers()
    {
        boolean volcanoesEnabled = MyApplication.hasVolcanoes();
        if (!volcanoesEnabled) return;
        GoogleMap map = mapManager.getMap();
        if (map == null) return;
        final Activity activity = getActivity();
        if (activity == null) return;
        float zoom = map.getCameraPosition().zoom;
        int minLevel = MyApplication.getIntPref("minLevel");
        LatLngBounds viewPort = map.getProjection().getVisibleRegion().latLngBounds;
        double minLat = viewPort.southwest.latitude, maxLat = viewPort.northeast.latitude, minLon = viewPort.southwest.longitude, maxLon = viewPort.northeast.longitude;
        int[] ids_ = QuakeCache.volcanoIds;
        SparseArray<Volcano> volcanoes = QuakeCache.volcanoesById;
        if (ids_ == null || ids_.length == 0 || volcanoes == null) return;

        int count = 0;

        for (int vID : ids_)
        {

            Volcano v = volcanoes.get(vID);

            boolean isNearby = false;

            if (v == null || v.uid == 0) continue;

            boolean hasEntry = v.status >= minLevel;
            if (hasEntry)
            {
                if (zoom >= 8) isNearby = true; else if (zoom >= 7) isNearby = v.status > 0; else if (zoom >= 5) isNearby = v.status > 1; else if (zoom >= 3) isNearby = v.status > 2; else isNearby = v.status > 3;

                if (!isNearby) { if (v.status > 0) isNearby = (zoom > 5 && count < 20) || (zoom >= 4 && count < 10) || (zoom >= 3 && count < 5); else isNearby = false; }
                if (isNearby) isNearby = AppUtils.isWithinBounds(v.latitude, v.longitude, minLat, maxLat, minLon, maxLon);
            }

            Marker mark = volcanoMarkers.get(vID);
            if (!isNearby) { if (mark != null && !mark.isInfoWindowShown() && mark.isVisible()) { mark.setVisible(false); visibleMarkers.remove(mark); } }
            else
            {
                count++;
                if (mark == null)
                {
                    MarkerOptions options = MarkerIconCache.buildMarkerOptions(activity, v, maxVolcanoScale, volcanoesFirst);
                    // Entries whose options or marker cannot be built are skipped without being
                    // counted.
                    if (options == null) continue;
                    mark = map.addMarker(options);
                    if (mark == null)
                    {
                        continue;
                    }
                    visibleMarkers.add(mark);
                    mark.setTag(new MarkerTag(1, vID, v.status));
                    volcanoMarkers.put(vID, mark);
                }
                else if (!mark.isVisible()) { mark.setVisible(true); visibleMarkers.add(mark); }

            }
        }
        VolcanoMapController.trimMarkers(volcanoMarkers, visibleMarkers, 200);
    }

    /**
     * Builds a marker style from preferences: style 2 gives a bold ring and 0 a ring only.
     * maxAgeDays is the cache age in days outside compact mode, where int division truncates
     * first, so 129600 s gives 1. In compact mode it is 366, 31 or 1 by time range.
     */
    public void updateMarkerStyle()
    {
        MarkerStyle style = new MarkerStyle();
        int settingAge = 1;
        style.boldRing =  MyApplication.getIntPref("quakeMarkerStyle") == 2;
        style.ringOnly = MyApplication.getIntPref("quakeMarkerStyle") == 0;
        style.scale = MyApplication.getDoublePref("scaleOfEQCircles");
        style.setWeight(MyApplication.getIntPref("weightOfQuakesOnMap"));
        MainActivity a = ((MainActivity) getActivity());
        if (a != null)
        {
            if (a.compactMode == false) settingAge = Math.round(QuakeCache.maxAge() / 86400);
            else settingAge = a.timeRangeType == 2 ? 366 : a.timeRangeType == 1 ? 31 : 1;
            if (MyApplication.getBoolPref("showQuakesByAge") && a.compactMode) MyApplication.showToastIfDue(a.getString(2131886376), 20000, true);
        }
        style.maxAgeDays = settingAge;
        if (style.sameAs(markerStyles)) return;
        markerStyles = style;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mapManager.onPause();

        active.set(false);
        MyApplication.putBooleanPref("magbarCollapsed", magBarCollapsed);

        MyApplication.putIntPref("lastListModeMap", (int) listMode);
        QuakeCache.setLoadListener(null, 0);
        GoogleMap map = mapManager.getMap();
        if (map != null)
        {
            mapCenters.put(listMode, map.getCameraPosition().target);
            zoomLevels.put(listMode, map.getCameraPosition().zoom);
            MyApplication.putBooleanPref("mapWasUsed", true);
            MyApplication.putDoublePref("lastMapLat", map.getCameraPosition().target.latitude);
            MyApplication.putDoublePref("lastMapLon", map.getCameraPosition().target.longitude);
            MyApplication.putDoublePref("lastMapZoom", map.getCameraPosition().zoom);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Hidden in a single-pane layout, the fragment stays inactive until onHiddenChanged shows
        // it.
        if (isMapHidden()) return;

        refreshFromSettings();
    }

    /**
     * active is set first so loads started below are accepted. Preferences are read before
     * updateListModes, activate shows the new position and count, and refreshData runs last with
     * everything set.
     */
    private void refreshFromSettings()
    {
        active.set(true);
        mapManager.onResume();
        LocationHelper2.startLocationUpdates();

        magBarCollapsed = MyApplication.getBoolPref("magbarCollapsed");
        showMagBar = MyApplication.getBoolPref("showMagBar") && MyApplication.getIntPref("showOnMap") != 2;
        heightIdx = MyApplication.getIntPref("mapQuickfilter");
        volcanoesFirst = MyApplication.getBoolPref("showVolcanoesFirst");
        maxVolcanoScale = (float) MyApplication.getDoublePref("scaleOfVolcanoIcons");
        int mapType = MyApplication.getIntPref("mapType");
        mapManager.setMapTypeIfChanged(mapType);
        // Types 2 and 4 count as satellite for marker icons.
        is_Satellite_Mode = mapType == 2 || mapType == 4;

        QuakeCache.setLoadListener(this, 0);
        updateListModes();
        activate();
        refreshData();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (!hidden)
        {
            refreshFromSettings();
        }
    }

    @Override
    public void onDestroy()
    {
        // After shutdown, startUpdate finds isShutdown and submits nothing.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        mapManager.onLowMemory();
        MarkerIcons.clearCache();
    }

    /**
     * With no activity the map counts as hidden; in a wide layout it counts as visible, otherwise
     * only when mapMode is 1.
     */
    private boolean isMapHidden()
    {
        MainActivity a = (MainActivity) getActivity();
        if (a == null) return true;
        if (a.wideLayout) return false;
        return a.mapMode != 1;
    }

    @Override
    public void activate()
    {
        MainActivity a = (MainActivity) getActivity();
        a.setTabTitle(1, getString(2131887002), listIndex, listCount);
    }

    @Override
    public void onDetached(VolcanoMapController mapController)
    {
        MapAttacher.detach(this, mapController);
    }


    /**
     * Makes sure the volcano's marker exists and is visible, opens its info window and jumps to
     * zoom 7; unknown ids or a missing map do nothing.
     */
    private void selectVolcano(int vID)
    {
        GoogleMap map = mapManager.getMap();
        if (map == null) return;
        final Activity activity = getActivity();
        if (activity == null) return;
        Volcano v = Volcano.loadVolcano(vID); if (v == null) return;
        // Makes the next adjustCamera skip once, as goToQuake does.
        MapZoomHasChanged = false;
        MarkerOptions options = MarkerIconCache.buildMarkerOptions(activity, v, maxVolcanoScale, volcanoesFirst);
        Marker mark = (Marker) volcanoMarkers.get(vID);
        if (mark == null) { mark = map.addMarker(options); mark.setTag(new MarkerTag(1, vID, v.status)); volcanoMarkers.put(vID, mark); }
        mark.setVisible(true); mark.showInfoWindow();
        if (focusMarker != null) focusMarker.remove();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(v.latitude, v.longitude), 7));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        mapManager.onSaveInstanceState(outState);
    }

    /**
     * Clears the contents of the map.
     * <p>
     * Does not reload.
     */
    @Override
    public void onDestroyView()
    {
        // Marks inactive and drops posted callbacks and listeners before releasing the controller,
        // so no late callback touches released markers; the arrays are then emptied without
        // calling remove on each marker.
        active.set(false);
        mapHandler.removeCallbacks(updateMapButtonRunnable);
        QuakeCache.clearListener(0);
        QuakeCache.clearCallback();
        mapManager.release();
        super.onDestroyView();
        quakeMarkers.clear();
        volcanoMarkers.clear();
        reportMarkers.clear();
        locationMarkers.clear();
        visibleMarkers.clear();
        plateMarkers.clear();
        circleTitles.clear();
        circles.clear();
        selectedMarker = null;
        prevSelectedQuakeId = -1;
        focusMarker = null;
        infoAdapter = null;
        MarkerIcons.clearCache();
    }

    /**
     * Updates the markers on the map according to the display settings.
     */
    private void refreshMap()
    {
        // The flag blocks re-entry, and the finally block resets it even if an update throws.
        if (refreshing) return;
        if (mapManager.getMap() == null) return;
        if (isMapHidden()) return;
        refreshing = true;
        try
        {
            updateLocationMarkers();

            int showOnMap = MyApplication.getIntPref("showOnMap");
            // showOnMap 2 with volcano data shows only volcanoes; 0 shows both; any other case
            // shows quakes and removes volcano markers.
            if (showOnMap == 2 && MyApplication.hasVolcanoes())
            {
                updateVolcanoMarkers();
                clearQuakeMarkers();
                removeReportMarkers();
            }
            else if (showOnMap == 0 && MyApplication.hasVolcanoes())
            {
                updateQuakeMarkers(); updateVolcanoMarkers();
                if (MyApplication.getIntPref("showReports") != 1) addReportMarkers(false, true); else removeReportMarkers();
            }
            else
            {
                updateQuakeMarkers();
                if (MyApplication.hasVolcanoes()) removeVolcanoMarkers();
                if (MyApplication.getIntPref("showReports") != 1) addReportMarkers(false, true); else removeReportMarkers();
            }
        }
        finally
        {
            refreshing = false;
        }
    }

    /**
     * Shows each location marked shown, or every location above zoom 6, when it is in the
     * viewport; others are removed unless their info window is open. Markers are keyed by rowId
     * cast to int and pinned, so taps on them are not sent to a nearer marker.
     */
    private void updateLocationMarkers()
    {
        final GoogleMap map = mapManager.getMap();
        if (map == null) return;
        final Activity activity = getActivity();
        if (activity == null) return;
        Location2[] list = Location2.loadAll();
        if (list == null || list.length == 0) return;

        float zoom = map.getCameraPosition().zoom;
        LatLngBounds viewport = map.getProjection().getVisibleRegion().latLngBounds;

        for (Location2 location : list)
        {
            final long rowId = location.rowId;
            Marker mark;
            if ((location.shown) || zoom > 6)
            {
                LatLng loc = new LatLng(location.lat, location.lon);
                if (viewport.contains(loc))
                {
                    if (locationMarkers.get((int) rowId) == null)
                    {
                        MarkerOptions options_ = createLocationOptions(location);
                        mark = map.addMarker(options_);
                        MarkerTag tag5 = new MarkerTag(3, (int) rowId, 10);
                        tag5.setPinned(true);
                        mark.setTag(tag5);
                        locationMarkers.put((int) rowId, mark);
                    }
                } else
                {
                    mark = (Marker) locationMarkers.get((int) rowId);
                    if (mark != null && !mark.isInfoWindowShown())
                    {
                        locationMarkers.remove((int) rowId);
                        mark.remove();
                    }
                }
            } else
            {
                mark = (Marker) locationMarkers.get((int) rowId);
                if (mark != null && !mark.isInfoWindowShown())
                {
                    locationMarkers.remove((int) rowId);
                    mark.remove();
                }
            }
        }
    }

    private void removeVolcanoMarkers()
    {
        removeMarkers(volcanoMarkers);
    }

    private void removeReportMarkers()
    {
        removeMarkers(reportMarkers);
    }

    private void removePlateMarkers()
    {
        for (int pid : PlateBoundary.encodedIds)
        {
            if (plateMarkers.get(pid) != null)
            {
                ((Marker) plateMarkers.get(pid)).remove();
                plateMarkers.remove(pid);
            }
        }
    }

    /**
     * Removes the markers whose info window is not shown.
     */
    private void removeMarkers(SparseArray markers)
    {
        GoogleMap map = mapManager.getMap();
        if (map == null) return;
        Marker mark;
        for (int index = markers.size() - 1; index >= 0 && index < markers.size(); index--)
        {
            int id = (int) markers.keyAt(index);
            if ((mark = (Marker) markers.get(id)) == null) continue;

            if (!mark.isInfoWindowShown())
            {
                visibleMarkers.remove(mark);
                markers.remove(id);
                mark.remove();
            }
        }
    }

    /**
     * Main-thread half of a load; results for any but the newest request are dropped. Stale
     * markers are removed before the rebuild, so the new set starts from markers still backed by
     * data. Outside compact mode (joined false), reports are queried again for the pending quake
     * id.
     */
    private void applyLoadedQuakes(int id, String ids, boolean joined, int quakeId)
    {
        if (!isAdded() || !active.get()) return;

        if (id != requestId.get()) return;

        removeStaleQuakeMarkers();
        quakeIds = ids;

        updateQuakeMarkers();

        if (!joined) queryReports(quakeId, true, true);
    }

    /**
     * One worker thread, so loads run one after another in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Raised for each submitted load and for settings changes during a busy load; loads and
     * applyLoadedQuakes compare their id against it.
     */
    private final AtomicInteger requestId = new AtomicInteger(0);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * busy is true while a load runs; queued records that a request came in meanwhile, so it can
     * run afterwards.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private final AtomicBoolean queued = new AtomicBoolean(false);

    private VolcanoMapController mapManager;
    /**
     * Minimum magnitude chosen in the quick filter for normal mode, loaded from "mapQuickfilter";
     * heightIdxWide holds the compact-mode value.
     */
    private int heightIdx = 0;
    private int heightIdxWide = 0;
    private QuakeInfoAdapter infoAdapter;
    private boolean ignoreScroll = false;
    /**
     * Cache keys of the last submitted load; startUpdate skips when both are unchanged.
     */
    private volatile long lastKey1 = 0, lastKey2 = 0;
    private boolean refreshing = false;

    private void scheduleMapUpdate()
    {
        startUpdate(false);
    }

    /**
     * The compare-and-set lets only one load run; a second call returns at once. When the load
     * ends, busy is cleared, and a request queued meanwhile is posted to the main thread as a new
     * startUpdate.
     */
    private void loadquakesGuarded(int id, boolean firstLoad, boolean compactMode, boolean useMultipleMaps, boolean limitToGlobalMag,
                                   long listMode, int quakeId, int timeRangeType, int year, int month, int day,
                                   int maxAge, boolean useMiles, double defaultMinMagWorld, double minMagLocal,
                                   boolean useMainList, boolean showLocalQuakes, double maxDistance,
                                   Location2 localLoc, Location2[] listLocs)
    {
        if (!active.get()) return;
        if (!busy.compareAndSet(false, true)) return;
        try { loadquakes(id, firstLoad, compactMode, useMultipleMaps, limitToGlobalMag, listMode, quakeId, timeRangeType, year, month, day, maxAge, useMiles, defaultMinMagWorld, minMagLocal, useMainList, showLocalQuakes, maxDistance, localLoc, listLocs); }
        finally { busy.set(false);
           if (queued.getAndSet(false)) { handler.post(() -> scheduleMapUpdate());}
        }
    }

    /**
     * Static entry that runs the guarded load on the given fragment with the settings snapshot
     * passed in.
     */
    public static void loadQuakesFor(QuakeMapFragment f, int id, boolean firstLoad, boolean compactMode, boolean useMultipleMaps, boolean limitToGlobalMag,
                                     long listMode, int quakeId, int timeRangeType, int year, int month, int day,
                                     int maxAge, boolean useMiles, double defaultMinMagWorld, double minMagLocal,
                                     boolean useMainList, boolean showLocalQuakes, double maxDistance,
                                     Location2 localLoc, Location2[] listLocs)
    { f.loadquakesGuarded(id, firstLoad, compactMode, useMultipleMaps, limitToGlobalMag, listMode, quakeId, timeRangeType, year, month, day, maxAge, useMiles, defaultMinMagWorld, minMagLocal, useMainList, showLocalQuakes, maxDistance, localLoc, listLocs); }

    /**
     * Starts loading quakes in the background unless the query settings are unchanged.
     */
    public void startUpdate(boolean firstLoad)
    {

        MainActivity a = (MainActivity) getActivity(); if (a == null) return;
        // Volcano-only mode (showOnMap 2) outside compact mode loads no quakes.
        boolean isTv = a.compactMode; int showOnMap = MyApplication.getIntPref("showOnMap");
        if (!isTv && showOnMap == 2) return;

        boolean useMultipleMaps = MyApplication.getBoolPref("useMultipleMaps");
        boolean limitToGlobalMag = useMultipleMaps && (MyApplication.getBoolPref("limitToGlobalMag"));
        long listMode_ = listMode;
        int quakeId = a.pendingQuakeUid;
        int code = a.timeRangeType;
        int year = a.year; int mo = a.month; int day = a.day; int maxAge = QuakeCache.maxAge();
        boolean useMiles = MyApplication.getBoolPref("unitsMiles");
        double defaultMinMagWorld = MyApplication.getDoublePref("defaultMinMagWorld");
        double minMagLocal = MyApplication.getDoublePref("minMagLoc");

        boolean useMainList = MyApplication.getBoolPref("useMainList");
        boolean showLocalQuakes_ = MyApplication.getBoolPref("showLocalQuakes");
        double maxDistance = MyApplication.getIntPref("maxDistance");

        // All settings are read here on the main thread, so the background load works from a fixed
        // snapshot.
        Location2 localLoc = listMode_ > 0 ? Location2.loadById(listMode_) : null;
        Location2[] listLocs = Location2.loadAll();

        // Keys are computed for firstLoad and for its opposite; when both match the last submitted
        // pair, nothing has changed and no load starts.
        long k1 = QuakeCache.computeCacheKey(firstLoad, isTv, useMultipleMaps, limitToGlobalMag, listMode_, code, year, mo, day, maxAge, useMiles, defaultMinMagWorld, minMagLocal, useMainList, showLocalQuakes_, maxDistance, localLoc, listLocs);
        long k2 = QuakeCache.computeCacheKey(!firstLoad, isTv, useMultipleMaps, limitToGlobalMag, listMode_, code, year, mo, day, maxAge, useMiles, defaultMinMagWorld, minMagLocal, useMainList, showLocalQuakes_, maxDistance, localLoc, listLocs);
        if (k1 == lastKey1 && k2 == lastKey2) return;
        boolean setArchive = (k2 != lastKey2);

        // During a busy load, the request is queued without updating the stored keys, so the rerun
        // sees a change. A change in the second key also raises requestId so the running load
        // stops early.
        if (busy.get())
        {
            queued.set(true); if (setArchive) requestId.incrementAndGet(); return;
        }

        lastKey1 = k1;
        lastKey2 = k2;
        if (executor.isShutdown()) return;

        // A fresh id marks this load as newest; the keys were stored above, so identical calls are
        // skipped until the settings change.
        int id = requestId.incrementAndGet();
        executor.execute( new LoadQuakesTask(this,
                id, firstLoad, isTv, useMultipleMaps, limitToGlobalMag, listMode_,
                quakeId, code, year, mo, day, maxAge, useMiles, defaultMinMagWorld,
                minMagLocal, useMainList, showLocalQuakes_, maxDistance, localLoc, listLocs
        ));
    }

    /**
     * Runs one scheduled map update and reschedules if new requests arrived meanwhile.
     */
    private void processMapUpdate()
    {
        // Flags are taken and cleared under the lock, and the update runs outside it; requests
        // that arrive during the update set new flags and lead to another pass.
        boolean full, refresh;
        synchronized(mapLock)
        {
            scheduled = false; inProgress = true;
            full = needFull; refresh = needRefresh; needFull = false; needRefresh = false;
        }
        try { doUpdate(full, refresh); }
        finally
        {
            synchronized(mapLock) { inProgress = false;
                if (needFull || needRefresh) { scheduleRefresh(false, false); } }
        }
    }

    /**
     * Works only when the map exists and the controller reports idle; otherwise it posts itself
     * again with the same flags until it is. Both flags reapply the map type and rebuild plate
     * arrows at zoom 3 or more with plates and arrows on. A full update also redraws the button
     * background and circles and removes quake, volcano and report markers so refreshMap recreates
     * them.
     */
    private void doUpdate(boolean full, boolean updateMap)
    {

        if (mapManager.getMap() != null && mapManager.isIdle())
        {
            if (full || updateMap)
            {
                mapManager.setMapTypeIfChanged(MyApplication.getIntPref("mapType"));
                clearPlates();
                if (mapManager.getZoom() >= 3  && MyApplication.getBoolPref("showPlates") && MyApplication.getBoolPref("showArrows")) { addPlateMarkers(); }
                else removePlateMarkers();

                if (full)
                {
                    updateControlBackground();
                    updateCircles();
                    clearQuakeMarkers();
                    removeVolcanoMarkers();
                    removeReportMarkers();
                    visibleMarkers.clear();
                }
            }
            refreshMap();
            return;
        }
        scheduleRefresh(full, updateMap);
    }




    /**
     * Does nothing with a single list, and skips once after goToQuake or selectVolcano. It uses
     * the saved center and zoom for the mode, else initialPosition and zoom 4. Local mode centers
     * on the device and a location mode on its position. Any positive distance sets the zoom:
     * above 1000 gives 4, above 250 gives 5, above 100 gives 6, above 50 gives 7, else 8; 300
     * gives 5.
     */
    private void adjustCamera()
    {
        GoogleMap map = mapManager.getMap();
        if (map == null) return;

        if (listCount == 1) return;
        if (!MapZoomHasChanged) { MapZoomHasChanged = true; return; }
        boolean useMiles = MyApplication.getBoolPref("unitsMiles");
        LatLng center = initialPosition;
        if (mapCenters.containsKey(listMode))
        {
            center = (LatLng) mapCenters.get(listMode);
        }
        float zoom = 4;
        if (zoomLevels.containsKey(listMode)) zoom = (Float) zoomLevels.get(listMode);
        double maxDist = 0;
        if (listMode == -1)  { center = new LatLng(LocationHelper2.getLatitude(), LocationHelper2.getLongitude()); maxDist = MyApplication.getIntPref("maxDistance"); }
        else if (listMode > 0) { Location2 h = Location2.loadById(listMode); if (h != null)  { center = new LatLng(h.lat, h.lon); maxDist = h.maxDistInUnits(useMiles); zoom = 6; } }
        if (maxDist > 0)  { if (maxDist > 1000) zoom = 4; else if (maxDist > 500) zoom = 5; else if (maxDist > 250) zoom = 5; else if (maxDist > 100) zoom = 6; else if (maxDist > 50) zoom = 7; else zoom = 8;}
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoom));
    }

    /**
     * Removes all circles, then draws none when "showCircles" is 1, on the worldwide list, or on
     * the main list with setting 0. Local and notification radii use 1000 m per km or 1609.344 m
     * per mile, so 200 miles is 321,868.8 m. Location circles scale maxDistInUnits by 1000 and,
     * unless the setting is 2, appear only for the current location list.
     */
    private void updateCircles()
    {
        GoogleMap map = mapManager.getMap();
        if (map == null) return;
        for (int index = 0; index < circles.size(); index++)
        {
            int id = (int) circles.keyAt(index);
            Circle cr = (Circle) circles.get(id);
            if (cr != null) {cr.remove(); }
        }

        circleTitles.clear();
        circles.clear();
        int showCircles = MyApplication.getIntPref("showCircles");
        if (showCircles == 1) return;
        if (listMode == -2) return;
        if (listMode == -3 && showCircles == 0) return;
        final double maxDist = MyApplication.getIntPref("maxDistance");
        final LatLng pos =  new LatLng(LocationHelper2.getLatitude(),
                LocationHelper2.getLongitude());

        String name_ = getString(2131886220);
        String name_pending = getString(2131886219);
        double a = 1000;
        if (MyApplication.getBoolPref("unitsMiles")) a = 1609.344;
        // Map types 3 and 1 get a faint dark stroke, the others a light one.
        int colorCircle = (map.getMapType() == 3 || map.getMapType() == 1) ? 0x22000000 : 0xCCFFFFFF;
        if (MyApplication.getBoolPref("showLocalQuakes"))
        {
            if (showCircles == 2 || listMode == -1)
            {
                Circle circle = map.addCircle(new CircleOptions().center(pos).radius(maxDist * a).strokeColor(colorCircle).strokeWidth(2).fillColor(0X11000000).visible(true));
                circle.setClickable(false); circleTitles.put(circle.getId(), name_.replace("###LOC###", getString(2131886259)));
                circles.put(circles.size() + 1, circle);
            }
        }

        if (MyApplication.getBoolPref("showNotifications") && MyApplication.getBoolPref("notifyEarthquakesLocal"))
        {
            if (showCircles == 2 || listMode == -1)
            {
                double notifyMaxDist = MyApplication.getIntPref("notifyMaxDist");
                Circle circle2 = map.addCircle(new CircleOptions().center(pos).radius(notifyMaxDist * a).strokeWidth(2).fillColor(0X11000000).strokeColor(colorCircle).visible(true));
                circle2.setClickable(false);
                circleTitles.put(circle2.getId(), name_pending.replace("###LOC###", getString(2131886259)));
                circles.put(circles.size() + 1, circle2);
            }
        }

        Location2[] h = Location2.loadAll();
        boolean miles = MyApplication.getBoolPref("unitsMiles");
        for (Location2 location : h)
        {
            if (!location.shown) continue;
            // Locations with alerts get an unclickable circle with the alert title; list-only
            // locations get a clickable one with the list title.
            if (showCircles != 2) if (listMode != location.rowId) continue;
            if (location.alertOn)
            {
                double maxDistLoc = location.maxDistInUnits(miles);
                LatLng pos2 = new LatLng(location.lat, location.lon);
                Circle circl = map.addCircle(new CircleOptions().center(pos2).radius(maxDistLoc * 1000).strokeWidth(2).fillColor(0X11000000).strokeColor(colorCircle).visible(true));
                circl.setClickable(false);
                circleTitles.put(circl.getId(), name_pending.replace("###LOC###", location.name));
                circles.put(circles.size() + 1, circl);
            }
            else if (location.showInList)
            {
                double maxDistLoc = location.maxDistInUnits(miles);
                LatLng pos2 = new LatLng(location.lat, location.lon);
                Circle circl = map.addCircle(new CircleOptions().center(pos2).radius(maxDistLoc * 1000).strokeWidth(2).fillColor(0X11000000).strokeColor(colorCircle).visible(true));
                circl.setClickable(true);
                circleTitles.put(circl.getId(), name_.replace("###LOC###", location.name));
                circles.put(circles.size() + 1, circl);
            }
        }
    }

    /**
     * Types 3 and 1 get the darker button background; any exception, such as a missing activity or
     * view, is ignored.
     */
    private void updateControlBackground()
    {
        GoogleMap map = mapManager.getMap();
        if ( map== null) return;
        View zoomCntrl = null;
        try
        {
            zoomCntrl = getActivity().findViewById(R.id.imgbtn_location);
            if (map.getMapType() == 3 || map.getMapType() == 1) zoomCntrl.setBackgroundResource(R.drawable.sm_button_circle_alpha);
            else zoomCntrl.setBackgroundResource(R.drawable.sm_button_circle_white_alpha);
        }
        catch (Exception e) {}
    }

    @Override
    public void onZoomChanged(float new_zoom, boolean bigchange, boolean zooming)
    {
        this.zooming = zooming;
        if (MyApplication.getBoolPref("showPlates") && zooming) updatePlates();
        scheduleRefresh(false, zooming);
        updateMapTypeHint();
    }

    /**
     * Shortly after a tap on the map, selects the nearest visible marker to the tap point instead of the
     * clicked one, unless the clicked marker is pinned.
     */
    private boolean onMarkerClick(GoogleMap map, Marker m)
    {

        // Report selection is kept here, since the clicked marker may belong to it.
        clearSelection(true);

        Object dataObj = m.getTag();
        boolean isPinned = dataObj instanceof MarkerTag && ((MarkerTag) dataObj).pinned;


        // A click within 300 ms of the controller's last touch, on a marker that is not pinned,
        // goes to the nearest visible marker around the touch point. That nearest marker is
        // selected and true is returned, so the map skips its default handling.
        long currentTime = SystemClock.uptimeMillis();
        boolean isMarkerSelected = (currentTime - mapManager.lastTouchTime) < 300;


        if (isMarkerSelected && mapManager.lastTouch != null && !isPinned)
        {
            initTapRadius();
            Marker nearest = findNearestMarker(mapManager.lastTouch, map, visibleMarkers, tapRadius);
            if (nearest != null)
            {
                onMarkerSelected(nearest);
                nearest.showInfoWindow();
                return true;
            }
        }

        // Otherwise the clicked marker is selected, and false lets the map run its default
        // handling.
        onMarkerSelected(m);
        return false;
    }

    /**
     * Computes the 18 dp radius only once; at density 3 it is 54 px.
     */
    private void initTapRadius() {
        if (tapRadius < 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            tapRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, dm);
        }
    }

    /**
     * Removes every stored plate marker, whatever the current id list holds.
     */
    private void clearPlates()
    {
        for (int index = 0; index < plateMarkers.size(); index++) {
            int pid = (int) plateMarkers.keyAt(index);
            if (plateMarkers.get(pid) != null) ((Marker) plateMarkers.get(pid)).remove(); }
        plateMarkers.clear();
    }

    private void clearQuakeMarkers()
    {
        removeMarkers(quakeMarkers);
        // The latest-quake marker is removed even if its info window is open.
        if (latestQuakeMarker != null) latestQuakeMarker.remove();
    }

    /**
     * Recreates the plate markers for the current zoom, keeping the info window of the one that showed it.
     */
    private void updatePlates() {
        // id keeps the plate whose info window was open, so only that new marker reopens it. put
        // replaces the value under an existing key, so the index walk stays aligned.
        GoogleMap map = mapManager.getMap(); if (map == null) return; int id;
        id = 0;
        for (int index = 0; index < plateMarkers.size(); index++) {
            int pid = (int) plateMarkers.keyAt(index); Marker m = (Marker) plateMarkers.get(pid);
            if (m != null) { if (m.isInfoWindowShown()) id = pid; m.remove(); }
            PlateBoundary p = PlateBoundary.getByUid(pid);
            if (p == null) continue; float zoom = map.getCameraPosition().zoom; float mapHeading = map.getCameraPosition().bearing;
            MarkerOptions options = createPlateOptions(Fault.midpointOf(p.lineString), p, zoom, mapHeading); m = map.addMarker(options);
            if (id == pid) m.showInfoWindow(); m.setTag(p );
            m.setTag(new MarkerTag(8, pid, 1));
            plateMarkers.put(pid, m);
        }
    }

    /**
     * Provides info contents for fault lines (role 7), plates (role 8) and volcanoes (role 1);
     * other roles return null, so the map draws its default contents.
     */
    private class QuakeInfoAdapter implements GoogleMap.InfoWindowAdapter
    {
        private int id;
        private PlateBoundary plate;
        private Fault volcanoline;
        private Marker lastMarker;
        /**
         * Volcano views kept once their image has loaded, so reopening the window returns the
         * finished view.
         */
        private final Map<Marker, View> cache = new HashMap<>();
        private final WeakReference<QuakeMapFragment> ref;


        QuakeInfoAdapter(QuakeMapFragment f)
        {
            ref = new WeakReference<>(f);
        }

        /**
         * Clears the previous marker's state and returns the tag's role; 5 means no fragment or no
         * MarkerTag, which getInfoContents does not handle.
         */
        private int prepareRenderModel(Marker m)
        {
            QuakeMapFragment f = ref.get();
            if (f == null) return 5;
            plate = null;
            volcanoline = null;
            id = 0;
            Object data = m.getTag();
            if (!(data instanceof MarkerTag)) return 5;
            MarkerTag tag = (MarkerTag) data;
            int id_ = tag.kind;
            id = id_;
            int role = tag.key;

            if (role == 7)
            {
                volcanoline = Fault.loadByUid(id_);
            }
            else if (role == 8)
            {
                plate = PlateBoundary.getByUid(id_);
            }
            return role;
        }

        @Override
        public View getInfoContents(final Marker m)
        {

            QuakeMapFragment f = ref.get();
            if (f == null) return null;
            int role = prepareRenderModel(m);
            LayoutInflater inflater = LayoutInflater.from(f.getActivity());
            View view;
            if (role == 7)
            {
                if (volcanoline == null) return null;
                view = inflater.inflate(R.layout.info_window_line, null, false);
                TextView titl = (TextView) view.findViewById(R.id.txt_line_desc);
                titl.setText(Fault.describe(volcanoline));
                TextView Volcanoline_name = (TextView) view.findViewById(R.id.txt_volcanoline_name);
                Volcanoline_name.setText(Fault.displayName(volcanoline));
                return view;
            }
            else if (role == 8)
            {
                if (plate == null) return null;
                view = inflater.inflate(R.layout.info_window_line, null, false);
                TextView desc = (TextView) view.findViewById(R.id.txt_line_desc);
                desc.setText(PlateBoundary.describe(plate));
                TextView title = (TextView) view.findViewById(R.id.txt_volcanoline_name);
                title.setText(PlateBoundary.getShortName(plate));
                return view;
            }
            else if (role != 1)
                return null;

            Volcano volcano;
            if ((volcano = Volcano.loadVolcano(id)) == null) return null;

            // lastMarker is set only for volcanoes; clearSelection uses it to close a window left
            // open.
            this.lastMarker = m;
            View cached;
            if ((cached = cache.get(m)) != null) return cached;
            final View infoView = inflater.inflate(R.layout.info_window_volcano, null, false);
            TextView tv = (TextView) infoView.findViewById(R.id.txt_name);
            tv.setText(volcano.name);
            TextView type = (TextView) infoView.findViewById(R.id.txt_type);
            {
                double alt = volcano.altitude;
                boolean miles = MyApplication.getBoolPref("unitsMiles");
                // Metres become feet by 3.28084, so 1000 m shows as 3281 ft.
                if (miles) alt = alt * 3.28084;
                type.setText(volcano.volcanoType + " (" + (int) Math.round(alt) + (miles ? " ft)" : " m)"));
            }
            TextView txt_distance = (TextView) infoView.findViewById(R.id.txt_distance);
            StringBuilder dist;

            if (LocationHelper2.hasGoogleFix)
            {
                boolean miles = MyApplication.getBoolPref("unitsMiles");
                double dst;
                // Distance is converted by 1.609344 for miles; without a location fix a fixed text
                // is shown instead.
                if (miles) dst = AppUtils.calculateDistance(volcano.latitude, volcano.longitude, LocationHelper2.getLatitude(), LocationHelper2.getLongitude()) / 1.609344;
                else dst = AppUtils.calculateDistance(volcano.latitude, volcano.longitude, LocationHelper2.getLatitude(), LocationHelper2.getLongitude());
                dist = new StringBuilder(Integer.toString((int) Math.round(dst)));
                if (miles) dist.append(" mi"); else dist.append(" km");
            }
            else dist = new StringBuilder(f.getString(2131886317));
            txt_distance.setText(dist);
            ImageView icon = (ImageView) infoView.findViewById(R.id.icon_view);
            Bitmap bm;
            if ((bm = AppUtils.getIconBitmap(infoView.getContext(), volcano.status, 20)) != null) icon.setImageBitmap(bm);
            else icon.setImageResource(R.drawable.marker_non_volcanic);

            TextView Status_Text = (TextView) infoView.findViewById(R.id.txt_status_desc);
            String Statustext = f.getString(2131886985);

            // Statuses 0, 2, 3, 4 and 5 have their own text; any other value keeps the default.
            if (volcano.status == 2) Statustext = f.getString(2131886986);
            else if (volcano.status == 3) Statustext = f.getString(2131886987);
            else if (volcano.status == 4) Statustext = f.getString(2131886988);
            else if (volcano.status == 0) Statustext = f.getString(2131886984);
            else if (volcano.status == 5) Statustext = f.getString(2131886989);
            Status_Text.setText(Statustext);
            // The image loads asynchronously. On completion, an open window caches the view and is
            // closed and reopened, so the next getInfoContents returns the cached view with the
            // image.
            if (!volcano.img.isEmpty())
            {
                SmartImageView imgView = (SmartImageView) infoView.findViewById(R.id.img);
                imgView.setImageUrl("https://media.example/uploads/tx_volcanoes/" + volcano.img, new com.loopj.android.image.SmartImageTask.OnCompleteListener()
                {
                    @Override
                    public void onComplete()
                    {
                        // re-open the info window so the loaded image is drawn
                        if (m.isInfoWindowShown())
                        {
                            cache.put(m, infoView);
                            m.hideInfoWindow(); m.showInfoWindow();
                        }
                    }
                });
            }
            return infoView;
        }

        @Override
        public View getInfoWindow(Marker m)
        {
            // Returning null keeps the default frame and asks for getInfoContents.
            return null;
        }

        public Marker getLastMarker()
        {
            return lastMarker;
        }
    }

    /**
     * Ignores tags with id 0. A quake must exist, and a volcano without notify or eruptions starts
     * a loader thread and returns. A report or a plate (role 8) opens its own detail, and other
     * roles do nothing. Quakes and volcanoes that get this far open showQuakeDetail with the role
     * as the second argument.
     */
    private void openMarkerDetail(Marker clickedMarker)
    {
        MainActivity a = (MainActivity) getActivity();
        final Object data = clickedMarker.getTag();
        if (!(data instanceof MarkerTag)) return;
        MarkerTag tag = (MarkerTag) data; int kind = tag.key; int id = tag.kind;
        if (id == 0) return;
        if (kind == 0)
        {
            Quake q = Quake.getByUid(id); if (q == null) return;
        }
        else if (kind == 1)
        {
            Volcano v = Volcano.loadVolcano(id);
            if (v == null) return;
            if (!v.notify || v.eruptions.isEmpty())
            {
                Thread t = new Thread(new MainActivity.VolcanoDataLoader(a, null, id, null)); t.start();
                return;
            }
            // A volcano with eruption data is refreshed if stale before its detail opens.
            MyApplication.refreshVolcanoIfStale(v);
        }
        else if (kind == 2)
        {
            QuakeReport r = QuakeReport.findByUid(id, "quake_reports");
            if (r == null) return;
            a.showDetail(r);
            return;
        }
        else
        {
            if (kind == 8) a.showDetail(PlateBoundary.getByUid(id));
            return;
        }
        a.showQuakeDetail(id, kind);
    }

}
