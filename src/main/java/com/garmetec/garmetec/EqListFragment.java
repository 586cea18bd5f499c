package com.garmetec.garmetec;

import app.activity.LocationHelper2;
import app.data.DbManager;
import app.data.Location2;
import app.data.QuakeCache;

import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Quake list tab (tag "eqList"). Lists the quakes of the earthquakes table, or of
 * earthquakes_archive for a chosen period, through {@link EarthquakeListAdapter}, with the same
 * filters as the map (QuakeCache.buildQuery) plus a minimum magnitude slider. Several lists (main,
 * current location, saved locations shown in the list) are stepped through by reselecting the
 * tab. Tapping a row expands it and opens its detail card.
 */
public class EqListFragment extends Fragment implements TabSelectionListener.TabFragment {

    /** Most rows shown at once. */
    private static final int MAX_ROWS = 1000;
    /** The pull-to-refresh spinner stops by itself after this time if no result arrives. */
    private static final long REFRESH_TIMEOUT_MS = 20000;

    /**
     * Minimum magnitude of the slider, on top of the list's own filter. 0 shows all.
     */
    public double minMagnitude = 0;
    /**
     * True while new data may replace the rows at once: the list is shown and scrolled to the
     * top. Reading further down keeps the rows until the next explicit refresh.
     */
    public boolean autoRefresh = true;
    public SliderControl sliderControl;

    private ListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private EarthquakeListAdapter adapter;

    private final SparseArray<Long> listModes = new SparseArray<>();
    private int listCount = 1;
    private int listIndex = 1;
    /** -3 main list, 0 world, -1 current location, >0 saved location row id. */
    private long listMode = -3;

    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final AtomicInteger loadId = new AtomicInteger();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshTimeout = () -> onLoadStateChanged(MainActivity.LoadState.IDLE);

    /**
     * Magnitude slider in half steps from M0 to M8, with its label.
     */
    public final class SliderControl implements SeekBar.OnSeekBarChangeListener {
        private final SeekBar seekBar;
        private final TextView label;

        SliderControl(SeekBar seekBar, TextView label) {
            this.seekBar = seekBar;
            this.label = label;
            seekBar.setMax(16);
            seekBar.setOnSeekBarChangeListener(this);
        }

        public void setValue(double magnitude) {
            seekBar.setProgress((int) Math.round(magnitude * 2));
            showLabel(magnitude);
        }

        private void showLabel(double magnitude) {
            label.setText(magnitude > 0 ? String.format(Locale.US, "M%.1f+", magnitude) : "M0+");
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) showLabel(progress / 2.0);
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            double value = bar.getProgress() / 2.0;
            if (value == minMagnitude) return;
            minMagnitude = value;
            refreshData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_eq_list, container, false);
        listView = v.findViewById(R.id.listView);
        emptyView = v.findViewById(R.id.emptyView);
        progressBar = v.findViewById(R.id.progressBar);
        swipeRefresh = v.findViewById(R.id.swipeRefreshEqList);

        sliderControl = new SliderControl(v.findViewById(R.id.eqListMagSlider), v.findViewById(R.id.seekMagLabel));
        sliderControl.setValue(minMagnitude);

        MainActivity a = (MainActivity) getActivity();
        adapter = new EarthquakeListAdapter(a, null, 0, 0L);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onRowClick(position));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                autoRefresh = firstVisibleItem == 0 && isVisible();
            }
        });
        swipeRefresh.setOnRefreshListener(this::onPullRefresh);

        if (MyApplication.hasPref("lastListModeList")) listMode = MyApplication.getLongPref("lastListModeList");
        else if (MyApplication.getBoolPref("useProximityListFirst")) listMode = -1;
        updateListModes();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        autoRefresh = !isHidden();
        updateListModes(); // the filter and the saved locations decide the lists
        activate();
        refreshData();
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApplication.putLongPref("lastListModeList", listMode);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        autoRefresh = !hidden;
        if (!hidden) refreshData();
    }

    @Override
    public void onDestroyView() {
        loadId.incrementAndGet();
        handler.removeCallbacks(refreshTimeout);
        if (adapter != null) DbManager.closeCursor(adapter.swapCursor(null));
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        loader.shutdownNow();
        super.onDestroy();
    }

    /**
     * Lists in tab order: the main list (the world list when there are others), the current
     * location, then the saved locations shown in the list; proximity first puts the location
     * first. A mode no longer in the lists falls back to the first.
     */
    private void updateListModes() {
        listModes.clear();
        listCount = 0;
        boolean useMain = MyApplication.getBoolPref("useMainList");
        boolean local = MyApplication.getBoolPref("showLocalQuakes") && LocationHelper2.hasGoogleFix;
        boolean localFirst = local && MyApplication.getBoolPref("useProximityListFirst");
        if (localFirst) listModes.put(++listCount, -1L);
        if (useMain) listModes.put(++listCount, 0L);
        if (local && !localFirst) listModes.put(++listCount, -1L);
        for (Location2 loc : Location2.loadAll()) {
            if (loc.showInList) listModes.put(++listCount, loc.rowId);
        }
        if (listCount <= 1) {
            // A single list shows everything the filter settings ask for.
            listModes.clear();
            listCount = 1;
            listModes.put(1, -3L);
        }
        listIndex = 1;
        for (int i = 1; i <= listCount; i++) {
            if (listModes.get(i) == listMode) {
                listIndex = i;
                return;
            }
        }
        listMode = listModes.get(1);
    }

    /**
     * Steps to the next or previous list, wrapping around. False when there is only one list.
     */
    @Override
    public boolean prepare(boolean forward) {
        updateListModes();
        if (listCount <= 1) return false;
        listIndex += forward ? 1 : -1;
        if (listIndex > listCount) listIndex = 1;
        else if (listIndex < 1) listIndex = listCount;
        listMode = listModes.get(listIndex);
        if (adapter != null) adapter.selectedPositions.clear();
        if (listView != null) listView.setSelection(0);
        return true;
    }

    @Override
    public void activate() {
        MainActivity a = (MainActivity) getActivity();
        if (a == null) return;
        a.setTabTitle(0, getString(R.string.tabList), listIndex, listCount);
        // resumed behind another tab, the list leaves the header to that tab
        if (!isHidden()) a.updateFilterHeader(listMode, listMode != -3 && listMode != 0, (int) Math.floor(minMagnitude));
    }

    /**
     * Queries the rows of the current list off the main thread and shows them. Does nothing
     * before the view exists.
     */
    @Override
    public void refreshData() {
        final MainActivity a = (MainActivity) getActivity();
        if (a == null || adapter == null || getView() == null) return;

        final boolean compactMode = a.compactMode;
        final String table = compactMode ? "earthquakes_archive" : "earthquakes";
        final String where = compactMode
                ? QuakeCache.buildQueryFull(listMode, true, false, true, a.timeRangeType, a.year, a.month, a.day)
                : QuakeCache.buildQuery(listMode, true, false);
        final String order = MyApplication.getBoolPrefWithDefault("sortByReportsUpdate", false)
                ? "reports DESC, time DESC" : "time DESC";
        final double minMag = minMagnitude;
        final int id = loadId.incrementAndGet();

        adapter.useMetricUnits = MyApplication.getBoolPref("unitsMiles");
        adapter.userLatitude = LocationHelper2.getLatitude();
        adapter.userLongitude = LocationHelper2.getLongitude();
        adapter.showVolcanoLinks = listMode == -2;
        adapter.refreshSettings(LocationHelper2.hasGoogleFix ? System.currentTimeMillis() / 1000 : 0L);

        try {
            loader.execute(() -> {
                Cursor c = query(table, where, minMag, order);
                handler.post(() -> showRows(id, c));
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // the fragment is being destroyed
        }
    }

    /**
     * The list's filter plus the slider minimum. The cursor holds one database reference, given
     * back by DbManager.closeCursor.
     */
    private static Cursor query(String table, String where, double minMag, String order) {
        SQLiteDatabase db = DbManager.getInstance().openDatabase("EqList");
        if (db == null) return null;
        try {
            Cursor c = db.query(table, null, "(" + where + ") AND mag>=?", new String[]{Double.toString(minMag)},
                    null, null, order, Integer.toString(MAX_ROWS));
            c.getCount();
            return c;
        } catch (RuntimeException e) {
            DbManager.getInstance().releaseDatabase("EqList");
            MyApplication.putLongPref("lastErrorCondTS", System.currentTimeMillis());
            return null;
        }
    }

    /** Shows the rows of load id unless a newer load started or the view is gone. */
    private void showRows(int id, Cursor c) {
        if (id != loadId.get() || adapter == null || getView() == null) {
            DbManager.closeCursor(c);
            return;
        }
        DbManager.closeCursor(adapter.swapCursor(c));
        boolean empty = c == null || c.getCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * IDLE stops every progress indicator, LOADING shows the refresh spinner, ACTIVE (a period
     * load with more data to come) shows the bar without the spinner.
     */
    public void onLoadStateChanged(MainActivity.LoadState state) {
        if (swipeRefresh == null) return;
        handler.removeCallbacks(refreshTimeout);
        switch (state) {
            case LOADING:
                swipeRefresh.setRefreshing(true);
                progressBar.setVisibility(View.GONE);
                handler.postDelayed(refreshTimeout, REFRESH_TIMEOUT_MS);
                break;
            case ACTIVE:
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.VISIBLE);
                break;
            default:
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    /** Pull to refresh: a period reloads its archive, otherwise the feeds are fetched again. */
    private void onPullRefresh() {
        MainActivity a = (MainActivity) getActivity();
        if (a == null) return;
        if (a.compactMode) {
            a.applyDateFilter();
        } else {
            onLoadStateChanged(MainActivity.LoadState.LOADING);
            a.requestUpdates(true);
        }
    }

    /**
     * Expands a collapsed row and opens its detail card; tapping an expanded row collapses it and
     * closes the card.
     */
    private void onRowClick(int position) {
        MainActivity a = (MainActivity) getActivity();
        Cursor c = adapter.getCursor();
        if (a == null || c == null || !c.moveToPosition(position)) return;
        int uid = c.getInt(c.getColumnIndexOrThrow("uid"));
        boolean expand = !adapter.isSelected(uid);
        adapter.setSelected(uid, expand);
        adapter.notifyDataSetChanged();
        if (expand) a.showQuakeDetail(uid, 0);
        else a.hideSingleFragment();
    }
}
