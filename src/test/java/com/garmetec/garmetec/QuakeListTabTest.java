package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: the quake list tab on the server's quakes: rows, tap to the detail card, row buttons, slider, pull refresh. */
@RunWith(RobolectricTestRunner.class)
public class QuakeListTabTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void listRowsCardButtonsSliderAndRefresh() throws Exception {
        MainActivity main = AppHost.mainScreenWithQuakes();
        View root = main.getWindow().getDecorView();
        assertTrue("rows shown", AppHost.runUntil(() -> AppHost.find(root, ListView.class, l -> l.getChildCount() > 0) != null, Duration.ofSeconds(20)));
        ListView list = AppHost.find(root, ListView.class, l -> true);
        assertEquals("the stored quakes of M3 and more (the default minimum)", AppHost.count("earthquakes", "deleted=0 AND parentid=0 AND mag>=3"), list.getCount());
        assertTrue(AppHost.texts(list.getChildAt(0)), AppHost.texts(list.getChildAt(0)).contains("Strait of Messina, Italy"));

        // a tap expands the Miyagi quake's row (tsunami alert, 40 reports) and opens its detail card
        View row = row(list, 24100042);
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertTrue("detail card", AppHost.runUntil(() -> AppHost.texts(main.findViewById(R.id.singleQuake)).contains("Off the coast of Miyagi"), Duration.ofSeconds(5)));
        row = row(list, 24100042);
        assertTrue(AppHost.texts(row), AppHost.texts(row).contains("Tsunami warning: Miyagi coast"));

        row.findViewById(R.id.btnShowReports).performClick();
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(ActivityFeltReport.class.getName(), next.getComponent().getClassName());
        assertEquals(24100042, next.getIntExtra("eqUid", 0));
        row.findViewById(R.id.shareButton).performClick();
        next = shadowOf(AppHost.app()).getNextStartedActivity();
        assertTrue(next.toString(), next.toUri(0).contains("Miyagi"));
        row.findViewById(R.id.tsunamiLearnMore).performClick();
        assertEquals(ActivityTsunamiAlerts.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        row.findViewById(R.id.btnOptions).performClick(); // the map button: map tab, waiting for this quake
        assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
        assertEquals(24100042, main.pendingQuakeUid);
        main.onBackPressed(); // back closes the card first, then returns to the list
        AppHost.runUntil(() -> main.getFragmentManager().findFragmentById(R.id.singleQuake) == null, Duration.ofSeconds(3));
        main.onBackPressed();
        assertEquals(0, main.getActionBar().getSelectedNavigationIndex());

        // the slider: M5+ leaves only the quakes of magnitude 5 and more
        EqListFragment frag = (EqListFragment) main.getFragmentManager().findFragmentByTag("eqList");
        SeekBar seek = main.findViewById(R.id.eqListMagSlider);
        seek.setProgress(10);
        frag.sliderControl.onStopTrackingTouch(seek);
        int m5 = AppHost.count("earthquakes", "deleted=0 AND parentid=0 AND mag>=5");
        assertTrue(AppHost.runUntil(() -> list.getCount() == m5, Duration.ofSeconds(5)));

        // pull to refresh: the spinner turns while the feed task runs again (forced: task 6), then stops
        java.util.Set<java.util.UUID> before = feedTasks();
        AppHost.runUntil(() -> false, Duration.ofMillis(2100));
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshEqList);
        show(list, 0);
        pull(swipe);
        assertTrue(swipe.isRefreshing());
        // the spinner calls its listener at the end of an animation that only runs while the screen is drawn
        java.lang.reflect.Field l = SwipeRefreshLayout.class.getDeclaredField("mListener");
        l.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) l.get(swipe)).onRefresh();
        assertTrue("feed task queued again", AppHost.runUntil(() -> !before.containsAll(feedTasks()), Duration.ofSeconds(5)));
        assertTrue("spinner stops", AppHost.runUntil(() -> !swipe.isRefreshing(), Duration.ofSeconds(20)));

        // the stored quakes know their nearest volcano: Etna (1001), 61 km from the Strait of Messina quake
        assertEquals(1, AppHost.count("earthquakes", "uid=24100000 AND volcano=1001 AND volcanodist BETWEEN 60 AND 61.5"));
    }

    /** The shown row of a quake, scrolled into view. */
    private static View row(ListView list, int uid) {
        Cursor c = ((android.widget.CursorAdapter) list.getAdapter()).getCursor();
        int pos = -1;
        for (c.moveToFirst(); !c.isAfterLast() && pos < 0; c.moveToNext()) if (c.getInt(c.getColumnIndexOrThrow("uid")) == uid) pos = c.getPosition();
        return show(list, pos);
    }

    private static View show(ListView list, int pos) {
        list.setSelection(pos);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private static java.util.Set<java.util.UUID> feedTasks() {
        try {
            java.util.Set<java.util.UUID> ids = new java.util.HashSet<>();
            for (androidx.work.WorkInfo w : androidx.work.WorkManager.getInstance(AppHost.app()).getWorkInfosByTag("t6").get()) ids.add(w.getId());
            return ids;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's finger pulling the list down. */
    private static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 600; y += 30) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
    }
}
