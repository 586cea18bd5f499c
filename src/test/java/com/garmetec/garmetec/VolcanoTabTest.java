package com.garmetec.garmetec;

import static com.garmetec.garmetec.AppHost.count;
import static com.garmetec.garmetec.AppHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18: the volcano tab: recent / by name / by country, minimum level, follow toggles, detail and map. */
@RunWith(RobolectricTestRunner.class)
public class VolcanoTabTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void modesLevelFollowDetailAndMap() throws Exception {
        MyApplication.putIntPref("notifyVolcanoType", 2); // the notify settings' "chosen volcanoes": follow toggles in the list
        MainActivity main = AppHost.mainScreen();
        assertTrue(runUntil(() -> count("volcanoes", null) > 1000 && count("news", null) > 0, Duration.ofSeconds(60)));
        ActionBar bar = main.getActionBar();
        bar.selectTab(bar.getTabAt(3));
        assertTrue("recent volcanoes", runUntil(() -> main.findViewById(R.id.vlist) != null && names(main).contains("Etna"), Duration.ofSeconds(20)));
        ListView list = main.findViewById(R.id.vlist);
        assertFalse(names(main).toString(), names(main).contains("Vesuvius")); // no news for months

        // by name, all levels, then level 4 and more
        main.findViewById(R.id.btnMagCountries).performClick();
        main.findViewById(R.id.btnRateObs).performClick();
        assertEquals(count("volcanoes", "uid>0"), names(main).size());
        // a tapped row far down keeps its highlight after scrolling away and back, a collection between
        int far = positionOf(list, names(main).get(300));
        list.performItemClick(row(list, far), far, 0);
        row(list, 0);
        System.gc();
        View again = row(list, far);
        assertEquals(View.VISIBLE, again.findViewById(R.id.rowColorOverlay).getVisibility());
        list.performItemClick(again, far, 0);
        assertEquals(View.GONE, again.findViewById(R.id.eqBox).getVisibility());
        main.findViewById(R.id.btnRate4000).performClick();
        assertEquals(count("volcanoes", "status>=4"), names(main).size());
        main.findViewById(R.id.btnRateObs).performClick();

        // by country: Italy's row lists Italy's volcanoes by name; its toggle follows them all
        main.findViewById(R.id.vSearch2).performClick();
        int italy = positionOf(list, AppUtils.getCountryName("IT"));
        row(list, italy).findViewById(R.id.btnNotify).performClick();
        list.performItemClick(row(list, italy), italy, 0);
        assertTrue(names(main).toString(), names(main).containsAll(List.of("Etna", "Stromboli", "Vesuvius")) && !names(main).contains("Kilauea"));

        // Stromboli's row shows it followed: its toggle unfollows, then follows again
        int pos = positionOf(list, "Stromboli");
        assertTrue("followed with Italy", runUntil(() -> row(list, pos).findViewById(R.id.btnNotify).isSelected(), Duration.ofSeconds(10)));
        View row = row(list, pos);
        row.findViewById(R.id.btnNotify).performClick();
        assertEquals(0, count("volcanoes", "notify=1 AND name='Stromboli'"));
        row.findViewById(R.id.btnNotify).performClick();
        assertEquals(1, count("volcanoes", "notify=1 AND name='Stromboli'"));

        // a tap opens the row's box: "more" shows the detail card, the pointer map the volcano on the map
        list.performItemClick(row, pos, 0);
        row.findViewById(R.id.moreBtn).performClick();
        assertTrue("detail card", runUntil(() -> main.findViewById(R.id.overlayContainer) != null
                && AppHost.texts(main.findViewById(R.id.overlayContainer)).contains("Stromboli"), Duration.ofSeconds(10)));
        row.findViewById(R.id.gmImage).performClick();
        assertTrue(runUntil(() -> bar.getSelectedNavigationIndex() == 1, Duration.ofSeconds(3)));
    }

    /** The names of the list's rows (no headers). */
    private static List<String> names(MainActivity main) {
        ListView list = main.findViewById(R.id.vlist);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object it = list.getAdapter().getItem(i);
            names.add(it instanceof VolcanoListAdapter.VolcanoItem ? ((VolcanoListAdapter.VolcanoItem) it).title : null);
        }
        names.removeIf(n -> n == null);
        return names;
    }

    private static int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object it = list.getAdapter().getItem(i);
            if (it instanceof VolcanoListAdapter.VolcanoItem && ((VolcanoListAdapter.VolcanoItem) it).title.equals(name)) return i;
        }
        return -1;
    }

    /** The row at an adapter position, scrolled into view. */
    private static View row(ListView list, int pos) {
        list.setSelection(pos);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }
}
