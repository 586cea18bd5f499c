/*
 * Shows the volcano list tab in three modes: recently updated volcanoes grouped by age (mode 2),
 * volcanoes at or above a status level by name with an optional country filter (mode 1), and
 * countries having such volcanoes with counts (mode 0). refreshData runs the collector for the
 * mode and turns its parallel name and id lists into header and row items for VolcanoListAdapter.
 * It also records a position-to-id map for clicks and section ranges for a touch index. Tabs 1 to
 * 3 map to modes 2, 1 and 0 through modeByTab. Buttons and row clicks change mode, minLevel or
 * filterValue, then call activate and refreshData.
 */
package com.garmetec.garmetec;

import app.data.Area;
import app.data.QuakeCache;
import app.data.Volcano;
import app.helpers.EventViews;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import app.activity.AppInitializer;

public class VolcanoListFragment extends Fragment implements TabSelectionListener.TabFragment, QuakeCache.OnRefreshListener {
    private AdapterView.OnItemClickListener itemClickListener;
    private View.OnClickListener filterClickListener;
    private View.OnClickListener allClickListener;
    private VolcanoListAdapter adapter;

    /**
     * Each entry is an Object[3]: the section label, the adapter position of its header, and the
     * position of its last item. refreshData rebuilds the list on every call.
     */
    private List sections = new ArrayList();
    /**
     * Maps an adapter position to a volcano id, or to an area id in mode 0; header positions map
     * to 0, which the item click handler ignores.
     */
    private SparseIntArray itemIdByPosition = new SparseIntArray(500);
    /**
     * Maps an area id to the number of qualifying volcanoes that list that country code; filled by
     * collectAllNames.
     */
    private SparseIntArray countByItem = new SparseIntArray(500);
    /**
     * Maps a section label to the adapter position of its header; scrollToSection looks it up.
     */
    private HashMap sectionIndexByLabel = new HashMap(30);
    private int sectionCount;

    private int indexHeight;
    private float touchY;

    /**
     * 2 is the recent list, 1 the status list, 0 the country list; onCreateView replaces this
     * default with the saved vListMode preference.
     */
    public int mode = 2;
    private final int modeCount = 3;
    /**
     * Maps tab index 1..3 to a mode; restoreMode fills it and prepare reads it.
     */
    private final SparseArray modeByTab = new SparseArray();

    private int tabIndex = 1;
    public int minLevel = 0;
    private int resultCount = 0;
    private int hintCount = 0;

    /**
     * Holds a country code that restricts the mode 1 list, or the literal "all" for no filter.
     */
    public String filterValue = "all";
    /**
     * Maps a country code to the Area id assigned in QuakeCache.pendingById during
     * collectAllNames. It is cleared before each mode 0 rebuild because those ids restart at 1.
     */
    private final HashMap idByName = new HashMap(300);

    private void scrollToSection() {
        indexHeight = ((LinearLayout) getActivity().findViewById(R.id.sectionsNav)).getHeight();
        // The index height is split evenly among all sections, not only the ones that got a link,
        // so a touch maps proportionally onto every section. With a 600 px bar and 20 sections
        // each band is 30 px, and a touch at y 95 selects section 3.
        double oneItemHeight = indexHeight / (double) sectionCount;
        int sectionIdx = (int) (touchY / oneItemHeight);

        // A touch below the last band gives an index past the list and is ignored.
        if (sectionIdx < sections.size()) {
            Object[] section = (Object[]) sections.get(sectionIdx);
            int itemIndex = (int) sectionIndexByLabel.get(section[0]);
            ListView listView = (ListView) getView().findViewById(R.id.vlist);
            listView.setSelection(itemIndex);
        }
    }

    /**
     * True whenever the hosting MainActivity's mapMode is anything other than 3; onResume then
     * skips listener registration and the rebuild.
     */
    private boolean isNotMode3() {
        return ((MainActivity) getActivity()).mapMode != 3;
    }

    /**
     * Builds the mode 0 country list: every cached volcano at or above minLevel contributes each
     * non-empty code of its comma-separated country field. A code seen for the first time gets the
     * next sequential Area id (1, 2, 3, ...) and one entry in the returned lists, in first-seen
     * order. Later sightings only raise its count, so a volcano with two codes counts once under
     * each.
     */
    private ResultPair collectAllNames() {
        List names = new ArrayList();
        List ids = new ArrayList();
        countByItem.clear();

        // pendingById is reused for areas, so clearing it discards the previous build; refreshData
        // clears idByName to match before calling this.
        QuakeCache.pendingById.clear();
        for (int idx = 0, count = QuakeCache.volcanoesById.size(); idx < count; idx++) {
            int key = QuakeCache.volcanoesById.keyAt(idx);
            if (key == 0) {
                continue;
            }

            Volcano volcano = (Volcano) QuakeCache.volcanoesById.get(key);
            if (volcano == null || volcano.status < minLevel) {
                continue;
            }

            String[] nameArray = volcano.country.split(",");

            for (int nameIndex = 0; nameIndex < nameArray.length; nameIndex++) {
                String code = nameArray[nameIndex];
                if (code == null || code.isEmpty()) {
                    continue;
                }

                int id;
                if (!idByName.containsKey(code)) {
                    id = QuakeCache.pendingById.size() + 1;
                    String name = AppUtils.getCountryName(code);
                    QuakeCache.pendingById.put(id, new Area(id, name, code));

                    idByName.put(code, id);
                    names.add(name);
                    ids.add(id);
                } else {
                    id = (int) idByName.get(code);
                }

                countByItem.put(id, countByItem.get(id) + 1);
            }
        }

        return new ResultPair(names, ids);
    }

    // Volcanoes with at least the minimum status, by name, optionally limited to one country.
    private ResultPair collectByStatus() {
        List names = new ArrayList();
        List ids = new ArrayList();

        String selection = "status>=" + minLevel;
        String order = "name ASC";
        // The query already filters and sorts by name; the loop still drops ids that are 0 or
        // absent from QuakeCache.volcanoesById and re-checks status against minLevel.
        ArrayList volcanoIds = Volcano.queryUids(selection, order);

        for (int idx = 0, count = volcanoIds.size(); idx < count; idx++) {
            int id = (int) volcanoIds.get(idx);
            if (id == 0) {
                continue;
            }

            Volcano volcano = (Volcano) QuakeCache.volcanoesById.get(id);
            if (volcano == null || volcano.status < minLevel) {
                continue;
            }
            // With a country filter, a volcano is kept only when one of its comma-separated codes
            // equals filterValue exactly.
            if (!filterValue.equals("all")) {
                String[] nameArray = volcano.country.split(",");
                for (int nameIndex = 0; nameIndex < nameArray.length; nameIndex++) {
                    String code = nameArray[nameIndex];
                    if (code == null || code.isEmpty()) {
                        continue;
                    }
                    if (filterValue.equals(code)) {
                        names.add(volcano.name);
                        ids.add(volcano.uid);
                    }
                }
            } else {
                names.add(volcano.name);
                ids.add(volcano.uid);
            }
        }

        // resultCount feeds the "- N level -" hint that refreshData shows in mode 1.
        resultCount = names.size();
        return new ResultPair(names, ids);
    }

    // Volcanoes with a status description, modified within the last 60 days, newest first.
    private ResultPair collectRecent() {
        List names = new ArrayList();
        List ids = new ArrayList();

        // Current time in seconds minus 60 days (5,184,000 s), since the mod column is compared in
        // seconds.
        long minDate = System.currentTimeMillis() / 1000 - 60 * 24 * 60 * 60;

        String selection = "status>0 AND mod>=" + minDate + " AND status_descriptive!=''";
        String order = "mod DESC";
        ArrayList volcanoIds = Volcano.queryUids(selection, order);

        for (int idx = 0, count = volcanoIds.size(); idx < count; idx++) {
            int id = (int) volcanoIds.get(idx);
            if (id == 0) {
                continue;
            }

            // Volcanoes missing from the cache are skipped, and minLevel still applies on top of
            // the query's status>0.
            Volcano volcano = (Volcano) QuakeCache.volcanoesById.get(id);
            if (volcano == null || volcano.status < minLevel) {
                continue;
            }

            names.add(volcano.name);
            ids.add(volcano.uid);
        }


        resultCount = names.size();
        return new ResultPair(names, ids);
    }

    private void updateModeButtons() {
        // Returns while the view is not created yet; otherwise highlights the button for the
        // current mode and clears the other two.
        if (getView() == null) {
            return;
        }

        Button recentQuakes = (Button) getView().findViewById(R.id.btnMagRecent);
        Button countrySelectedButton = (Button) getView().findViewById(R.id.btnMagCountries);
        Button allButton = (Button) getView().findViewById(R.id.vSearch2);
        boolean isCountry = mode == 1;
        boolean isAllPlaces = mode == 0;


        EventViews.setButtonSelected(recentQuakes, mode == 2);
        EventViews.setButtonSelected(countrySelectedButton, isCountry);
        EventViews.setButtonSelected(allButton, isAllPlaces);
    }

    @Override
    public void refreshData() {
        // Nothing is built until AppInitializer reports the app ready.
        if (!AppInitializer.isInitialized()) {
            return;
        }

        updateModeButtons();

        sectionIndexByLabel.clear();
        itemIdByPosition.clear();

        List names;
        List ids;

        ResultPair result;
        switch (mode) {
            case 2:
                result = collectRecent();
                break;
            case 1:
                result = collectByStatus();
                break;
            // Clearing idByName here keeps the area ids in step with the pendingById that
            // collectAllNames clears and refills from 1.
            default:
                idByName.clear();
                result = collectAllNames();
                break;
        }

        names = (List) result.first;
        ids = (List) result.second;

        // Only the country list needs sorting, because the other collectors get their order from
        // the query. This bubble sort swaps ids together with names so each pair stays aligned.
        // String.compareTo orders by UTF-16 code units.
        if (mode == 0) {
            int len = names.size();
            for (int i = 0; i < len; i++) {
                for (int j = 0; j < len - 1 - i; j++) {
                    String s1 = (String) names.get(j);
                    String s2 = (String) names.get(j + 1);
                    if (s1.compareTo(s2) > 0) {
                        String tmp = (String) names.get(j);
                        names.set(j, names.get(j + 1));
                        names.set(j + 1, tmp);
                        int tmpId = (int) ids.get(j);
                        ids.set(j, ids.get(j + 1));
                        ids.set(j + 1, tmpId);
                    }
                }
            }
        }

        List items = new ArrayList();
        sections = new ArrayList();
        int sectionStartIndex = 0;
        String prevName = null;
        Pattern pattern = Pattern.compile("[0-9]");

        // i walks the collected lists while j tracks the adapter position, which runs ahead of i
        // by the number of headers inserted so far, so j equals items.size() whenever an entry is
        // added. Example: header at 0, first volcano at 1, next row of that section at 2.
        for (int i = 0, j = 0; i < names.size(); i++, j++) {
            String name = (String) names.get(i);
            int volcanoId = (int) ids.get(i);
            String nameTr = null;

            if (mode == 2) {
                // Measure time since last modification
                if (volcanoId == 0) {
                    // The j-- cancels the loop's j++ so a skipped id leaves the position in step
                    // with items.
                    j--;
                    continue;
                }

                Volcano recentVolcano = (Volcano) QuakeCache.volcanoesById.get(volcanoId);
                if (recentVolcano == null) {
                    recentVolcano = Volcano.loadVolcano(volcanoId);
                    QuakeCache.volcanoesById.put(volcanoId, recentVolcano);
                }

                // modified is in seconds; the cast to long comes before the multiplication by
                // 1000, so large timestamps do not overflow int.
                long duration = System.currentTimeMillis() - (long) recentVolcano.modified * 1000;

                // Labels are age buckets: up to one day, two days, six days with the day count
                // rounded up (3.2 days gives 4), two weeks, then whole weeks rounded up (20 days
                // gives 3). Newest-first order keeps rows with equal labels next to each other, so
                // they share a section.
                if (duration <= 24 * 60 * 60 * 1000) {  //. <1d
                    nameTr = getString(R.string.A92);
                } else if (duration <= 2 * 24 * 60 * 60 * 1000) {  //. <2d
                    nameTr = getString(R.string.M63);
                } else if (duration <= 6 * 24 * 60 * 60 * 1000) {  //. <6d
                    nameTr = getString(R.string.M61).replaceFirst("###X###", Integer.toString((int) Math.ceil(duration / (24d * 60 * 60 * 1000))));
                } else if (duration <= 14 * 24 * 60 * 60 * 1000) {  //. < 2w
                    nameTr = getString(R.string.A72);
                } else {
                    nameTr = getString(R.string.M62).replaceFirst("###X###", Integer.toString((int) Math.ceil(duration / (7d * 24 * 60 * 60 * 1000))));
                }

            } else {
                // Other modes group by the upper-cased first character, and any digit is folded
                // into "#".
                nameTr = name.substring(0, 1).toUpperCase();
                if (pattern.matcher(nameTr).matches()) {
                    nameTr = "#";
                }
            }

            // A label change closes the previous section at the last item added, and the next
            // section starts at the position the new header is about to take.
            if (prevName != null && !nameTr.equals(prevName)) {
                Object[] sectionItem = new Object[3];
                sectionItem[0] = prevName.toUpperCase();
                sectionItem[1] = sectionStartIndex;
                sectionItem[2] = items.size() - 1;
                sections.add(sectionItem);
                sectionStartIndex = items.size();
            }


            // The header goes in at position j with id 0 so clicks on it are ignored, and its
            // label is mapped to that position for the touch index.
            if (!nameTr.equals(prevName)) {
                items.add(new VolcanoListAdapter.HeaderItem(nameTr));
                itemIdByPosition.put(j, 0);
                sectionIndexByLabel.put(nameTr, sectionStartIndex);
                j++;
            }

            VolcanoListAdapter.VolcanoItem volcanoItem = new VolcanoListAdapter.VolcanoItem(name);
            volcanoItem.volcanoId = volcanoId;

            // In mode 0, volcanoId actually holds an area id, so the row's country code and
            // volcano count come from pendingById and countByItem.
            if (mode == 1) {
                volcanoItem.isPlaceholder = true;
            } else if (mode == 2) {
                volcanoItem.isBold = true;
            } else {
                volcanoItem.showCountryLink = true;
                volcanoItem.country = ((Area) QuakeCache.pendingById.get(volcanoId)).code;

                volcanoItem.count = countByItem.get(volcanoItem.volcanoId);
            }
            items.add(volcanoItem);
            itemIdByPosition.put(j, volcanoItem.volcanoId);
            prevName = nameTr;
        }

        // Sections are closed only when the label changes, so the final one is added after the
        // loop.
        if (prevName != null) {  // add last section
            Object[] sectionItem = new Object[3];
            sectionItem[0] = prevName.toUpperCase(Locale.US);
            sectionItem[1] = sectionStartIndex;
            sectionItem[2] = items.size() - 1;
            sections.add(sectionItem);
        }

        adapter.refreshSettings();
        adapter.setItems(items);
        adapter.notifyDataSetChanged();

        TextView hintText = (TextView) getView().findViewById(R.id.vHintText);
        String levelName;
        // minLevel 0 and 1 share the first label, and 4 and above share the last.
        if (minLevel <= 1) {
            levelName = getString(R.string.L12);
        } else if (minLevel == 2) {
            levelName = getString(R.string.L11);
        } else if (minLevel == 3) {
            levelName = getString(R.string.L10);
        } else {
            levelName = getString(R.string.L60);
        }

        // Mode 1 shows the collectByStatus match count with the level name; other modes show the
        // generic hint and make the vHint view visible.
        if (mode == 1) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText("- " + resultCount + " " + levelName + " -");
        } else {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(R.string.vHint);

            View btnH = (View) getView().findViewById(R.id.vHint);
            btnH.setVisibility(View.VISIBLE);
        }

        if (adapter.getCount() == 0) {
            getView().findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.emptyView).setVisibility(View.GONE);
        }


        LinearLayout secIndex = (LinearLayout) getView().findViewById(R.id.sectionsNav);
        secIndex.removeAllViews();

        // Mode 2 has no letter index, so the bar is emptied and hidden.
        if (mode == 2) {
            secIndex.setVisibility(View.GONE);
            return;
        } else {
            secIndex.setVisibility(View.VISIBLE);
        }

        sectionCount = sections.size();

        if (sectionCount < 1) {
            return;
        }

        // Halving keeps at most 15 links: 40 sections give 20 then 10 links, and 26 give 13.
        int linkCount = sectionCount;
        while (linkCount > 15) {
            linkCount /= 2;
        }

        // every step-th section gets a link in the index
        double step = linkCount > 0 ? sectionCount / linkCount : 1.0;

        // step is the integer quotient sectionCount / linkCount. With 26 sections and 13 links it
        // steps by 2 (sections 1, 3, ..., 25). With 17 sections and 8 links it also steps by 2,
        // giving 9 links.
        for (double section = 1; section <= sectionCount; section += step) {
            int index = (int) section;
            Object[] sectionItem = (Object[]) sections.get(index - 1);

            // Each link shows the section's stored label, and equal layout weight spreads the
            // links across the bar.
            String label = sectionItem[0] + "";
            TextView link = new TextView(getActivity());
            link.setText(label);
            link.setGravity(Gravity.CENTER);
            link.setTextSize(15);
            link.setTextColor(getResources().getColor(R.color.OrangeText));
            link.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            secIndex.addView(link);
        }

        // scrollToSection reads the height again at touch time, so the value taken here is not
        // relied on.
        indexHeight = secIndex.getHeight();
        secIndex.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchY = event.getY();
                scrollToSection();
                // Returning false leaves the touch event unconsumed.
                return false;
            }
        });
    }

    @Override
    public boolean prepare(boolean isNext) {
        // Moves to the next or previous tab, wrapping 3 to 1 and 1 to 3, and takes that tab's mode
        // from modeByTab, or mode 1 if restoreMode has not filled it. Returns true only when the
        // mode changed. Switching to mode 2 or 0 drops the country filter, while mode 1 keeps it.
        int previousMode = mode;

        if (isNext) {
            tabIndex++;
        } else {
            tabIndex--;
        }

        if (tabIndex > 3) {
            tabIndex = 1;
        } else if (tabIndex < 1) {
            tabIndex = 3;
        }

        if (modeByTab.get(tabIndex) != null) {
            mode = (int) modeByTab.get(tabIndex);
        } else {
            mode = 1;
        }

        if (previousMode != mode) {
            if (mode == 2) {
                filterValue = "all";
            } else if (mode == 0) {
                filterValue = "all";
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRefresh() {
        // The rebuild touches views, so it is posted to the UI thread; the catch absorbs failures
        // such as getActivity returning null after detach.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    public void activate() {
        ((MainActivity) getActivity()).setTabTitle(3, getString(R.string.K15), tabIndex, 3);

        //. Hint/tutorial
        if (mode == 1 || mode == 2) {
            // hintCount rises on every activation in modes 1 and 2, so the toast appears on the
            // first two of them only.
            hintCount++;
            if (hintCount < 3) {
                MyApplication.showToast(getString(R.string.A1), 0);
            }
        }

        TextView country = (TextView) getView().findViewById(R.id.vCountry);
        // The country line names the filter only outside mode 0 and only when a real code is set.
        if (mode != 0 && !TextUtils.isEmpty(filterValue) && !filterValue.equals("all")) {
            String countryName = AppUtils.getCountryName(filterValue);
            country.setText(getString(R.string.K30) + ": " + countryName);

        } else {
            country.setText(getString(R.string.A41));
        }

        View[] btnRates = new View[4];
        btnRates[0] = getView().findViewById(R.id.rateObsMark);
        btnRates[1] = getView().findViewById(R.id.rate2000Mark);
        btnRates[2] = getView().findViewById(R.id.rate3000Mark);
        btnRates[3] = getView().findViewById(R.id.rate4000Mark);

        // Marks 1 to 4 light for minLevel of at most 1, exactly 2, exactly 3, and 4 or more, so
        // exactly one mark is lit for any minLevel.
        for (int rate = 1; rate < 5; rate++) {
            boolean btnOn = false;
            if (rate == 1 && minLevel <= 1) {
                btnOn = true;
            }
            if (rate < 4 && minLevel == rate) {
                btnOn = true;
            }
            if (rate == 4 && minLevel >= 4) {
                btnOn = true;
            }

            if (btnOn) {
                btnRates[rate - 1].setBackgroundColor(Color.parseColor("#bb202a"));
            } else {
                btnRates[rate - 1].setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    public void restoreMode() {
        modeByTab.put(1, 2);
        modeByTab.put(2, 1);
        modeByTab.put(3, 0);

        // SparseArray keeps its keys sorted, so value index i belongs to tab i + 1: mode 0 sits at
        // index 2, giving tab 3. An unknown mode gets -1 from indexOfValue, so the tab becomes 0
        // and the fragment falls back to tab 1 and its mode 2.
        tabIndex = modeByTab.indexOfValue(mode) + 1;
        if (tabIndex <= 0) {
            tabIndex = 1;
            mode = (int) modeByTab.get(1);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reads back the mode that onPause saved, defaulting to the recent list.
        mode = MyApplication.getIntPrefWithDefault("vListMode", 2);

        View view = inflater.inflate(R.layout.tab_volcano_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.vlist);

        // onDestroyView nulls these collections, so they are created again for each new view.
        sections = new ArrayList();
        itemIdByPosition = new SparseIntArray(500);
        countByItem = new SparseIntArray(500);
        sectionIndexByLabel = new HashMap(30);

        if (allClickListener == null) {
            allClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity == null) {
                        return;
                    }
                    // A tap that closes an overlay does nothing else.
                    if (mainActivity.closeOverlay()) {
                        return;
                    }

                    // Leaving an active country filter also switches to the country list; without
                    // a filter the mode is kept.
                    if (!TextUtils.isEmpty(filterValue) && !filterValue.equals("all")) {
                        mode = 0;
                    }
                    filterValue = "all";

                    activate();
                    refreshData();
                }
            };
        }
        view.findViewById(R.id.vSearch).setOnClickListener(allClickListener);

        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                int volcanoId = (int) itemIdByPosition.get(position);
                if (volcanoId == 0) {
                    return;
                }

                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity == null) {
                    return;
                }

                mainActivity.closeOverlay();

                // In modes 1 and 2, a tap toggles the row's detail box and adds or removes the
                // position in the adapter's highlightedRows.
                if (mode == 1 || mode == 2) {
                    View box = view.findViewById(R.id.eqBox);
                    if (box == null) {
                        return;
                    }

                    ImageView imageView = (ImageView) view.findViewById(R.id.gmImage);
                    mainActivity.pendingVolcanoId = volcanoId;
                    View loader = (View) view.findViewById(R.id.eqBoxLoader);
                    View expandButton = (View) view.findViewById(R.id.moreBtn);

                    if (box.getVisibility() == View.VISIBLE) {
                        adapter.highlightedRows.remove(position);
                        box.setVisibility(View.GONE);
                        box.setOnClickListener(null);
                        imageView.setOnClickListener(null);
                        loader.setVisibility(View.GONE);

                    } else {
                        box.setVisibility(View.VISIBLE);

                        if (!adapter.highlightedRows.containsKey(position)) {
                            adapter.highlightedRows.put(position, true);
                        }

                        final Volcano volcano = Volcano.loadVolcano(volcanoId);
                        if (volcano == null) {
                            return;
                        }

                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                MainActivity mainActivity = (MainActivity) getActivity();
                                if (mainActivity == null) {
                                    return;
                                }

                                switch (view.getId()) {
                                    case R.id.moreBtn:
                                        // Without a modification time or description, the data is
                                        // fetched on a background thread with the row's loader
                                        // shown; otherwise the overlay opens directly.
                                        if (volcano.modified == 0 || volcano.description.isEmpty()) {
                                            MainActivity.VolcanoDataLoader loaderObject = new MainActivity.VolcanoDataLoader(mainActivity, loader, volcano.uid, mainActivity.findViewById(R.id.mainScrollView));
                                            new Thread(loaderObject).start();
                                            loader.setVisibility(View.VISIBLE);
                                        } else {
                                            mainActivity.showVolcanoOverlay(view, volcano.uid);
                                        }
                                        break;
                                    case R.id.gmImage: {
                                        mainActivity.showVolcanoOnMap(volcano.uid);
                                        break;
                                    }
                                }
                            }
                        };

                        int layout = MyApplication.getIntPref("eqListLayout");
                        // The pointer image uses portraitMode 0 only when the list layout
                        // preference is 2 on a screen that is not large.
                        int portraitMode = (layout == 2 && !MyApplication.isLargeScreen(getActivity())) ? 0 : 1;

                        AppUtils.drawPointerImage(mainActivity, imageView, volcano.latitude, volcano.longitude, portraitMode);

                        imageView.setOnClickListener(listener);
                        expandButton.setOnClickListener(listener);
                    }
                } else if (mode == 0) {
                    TextView countryName = (TextView) view.findViewById(R.id.vItemCountry);
                    if (countryName == null) {
                        return;
                    }

                    Area area = (Area) QuakeCache.pendingById.get(volcanoId);
                    if (area == null) {
                        return;
                    }
                    if (area.code.isEmpty()) {
                        return;
                    }
                    filterValue = area.code;

                    mode = 1;
                    tabIndex = 2;

                    activate();
                    refreshData();
                }
            }
        };
        listView.setOnItemClickListener(itemClickListener);

        filterClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity == null) {
                    return;
                }

                mainActivity.closeOverlay();
                // The old values let a tap that changes neither level nor mode skip the redraw.
                int oldMinLevel = minLevel;
                int oldMode = mode;

                switch (view.getId()) {
                    case R.id.btnRateObs:
                        minLevel = 0;
                        break;
                    case R.id.btnRate2000:
                        minLevel = 2;
                        break;
                    case R.id.btnRate3000:
                        minLevel = 3;
                        break;
                    case R.id.btnRate4000:
                        minLevel = 4;
                        break;
                    case R.id.btnMagRecent:
                        mode = 2;
                        filterValue = "all";
                        tabIndex = 1;
                        break;
                    // The status list button keeps the current country filter, while the recent
                    // and country buttons reset it.
                    case R.id.btnMagCountries:
                        mode = 1;
                        tabIndex = 2;
                        break;
                    case R.id.vSearch2:
                        mode = 0;
                        filterValue = "all";
                        tabIndex = 3;
                        break;
                }

                if (oldMinLevel == minLevel && oldMode == mode) {
                    return;
                }

                activate();

                refreshData();
            }
        };

        view.findViewById(R.id.btnRateObs).setOnClickListener(filterClickListener);
        view.findViewById(R.id.btnRate2000).setOnClickListener(filterClickListener);
        view.findViewById(R.id.btnRate3000).setOnClickListener(filterClickListener);
        view.findViewById(R.id.btnRate4000).setOnClickListener(filterClickListener);
        view.findViewById(R.id.btnMagRecent).setOnClickListener(filterClickListener);
        view.findViewById(R.id.btnMagCountries).setOnClickListener(filterClickListener);
        view.findViewById(R.id.vSearch2).setOnClickListener(filterClickListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the slot 1 load listener and the view-bound objects; onCreateView and onResume
        // create them again.
        QuakeCache.clearListener(1);
        adapter = null;

        itemClickListener = null;
        filterClickListener = null;
        allClickListener = null;
        sections = null;
        sectionIndexByLabel = null;
        itemIdByPosition = null;
        countByItem = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Refresh callbacks are received only while the tab is shown.
        if (hidden) {
            QuakeCache.setLoadListener(null, 1);
        } else {
            QuakeCache.setLoadListener(this, 1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        QuakeCache.setLoadListener(null, 1);

        // The saved mode is read back in onCreateView.
        MyApplication.putIntPref("vListMode", mode);
    }

    @Override
    public final void onResume() {
        super.onResume();
        MainActivity mainActivity = (MainActivity) getActivity();
        ListView listView = (ListView) getView().findViewById(R.id.vlist);

        if (mainActivity != null) {
            // A fresh adapter is attached on every resume, and refreshData relies on it.
            adapter = new VolcanoListAdapter(mainActivity);
            listView.setAdapter(adapter);
        }

        // restoreMode runs before activate so tabIndex matches the restored mode when the tab
        // title is set.
        restoreMode();
        activate();

        // Listener registration, the cache refresh and the rebuild happen only when mapMode is 3.
        if (isNotMode3()) {
            return;
        }

        QuakeCache.setLoadListener(this, 1);
        QuakeCache.refreshVolcanoes();
        refreshData();
    }

    /**
     * An untyped pair returned by the collectors: first the display names, second the matching
     * ids, index for index.
     */
    private static class ResultPair {
        public final Object first;
        public final Object second;

        public ResultPair(Object first, Object second) {
            this.first = first;
            this.second = second;
        }
    }
}
