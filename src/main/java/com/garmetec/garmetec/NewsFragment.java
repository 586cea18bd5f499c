/*
 * Shows a news tab that cycles through several modes. Three of the modes load a remote HTML page
 * into a WebView. The fourth lists rows from the local articles table, with search, category and
 * language filters. onResume rebuilds the category selection and the mode list, sets the tab
 * title, and calls refreshData, which either starts the page loader or turns on the list and
 * queries the database. The feedActive flag gates reloadArticles, the scroll listener and the
 * retry runnable, so none of them act unless the list is showing. An empty query result shows a
 * placeholder and polls the database every 1.5 seconds, up to 20 times. The mode, filters and
 * search text are saved to app preferences.
 */
package com.garmetec.garmetec;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

import app.data.Article;
import app.data.DbManager;
import app.helpers.EventViews;
import app.helpers.LanguageCodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import app.activity.AppInitializer;

/**
 * Acts as the tab fragment, the list's item-click handler, and the adapter's callback for hiding
 * articles and for link taps.
 */
public class NewsFragment extends Fragment implements TabSelectionListener.TabFragment, AdapterView.OnItemClickListener, NewsCursorAdapter.ToggleListener, NewsCursorAdapter.LinkListener {

    /**
     * These values are stored in the modes map and in the newsListMode preference. MODE_NEWS_WEB
     * is the one mode that shows the local article list; the other three load a web page.
     */
    private static final int MODE_NEWS = 0;
    private static final int MODE_NEWS_EARTHQUAKES = 1;
    private static final int MODE_VAAC = 2;
    private static final int MODE_NEWS_WEB = 3;

    private WebView webView;
    private View loadingView;

    private ListView newsList;
    private NewsCursorAdapter newsAdapter;

    private View contentPanel;
    private View searchBar;
    private TextView errorText;
    private ImageView errorImage;
    private View errorPanel;

    private View filterPanel;
    private View categoryPanel;
    private View placeholderView;

    private Button category1Button, category2Button, category3Button;
    private Button allLangButton, secondLangButton, thirdLangButton;

    private final Set<Integer> selectedCategories = new HashSet<>();

    private ImageButton clearSearchButton;

    private EditText searchInput;
    private int languageFilterMode = 0; //0 = device language, 1 = lang 0, 2 = no language filter
    private String searchQuery = "";

    /**
     * hiddenByScroll is true only when the scroll listener, not the toggle button, hid the filter
     * panel. Only in that case does scrolling back to the top show the panel again.
     */
    private boolean filterVisible = true;
    private boolean hiddenByScroll = false;
    /**
     * True only while a finger is dragging the list, so a fling or an idle list reads as false.
     */
    private boolean scrolling = false;

    /**
     * The modes map runs from 1-based slot numbers to mode values. modeCount is the highest slot,
     * and modeIndex is the current slot.
     */
    private int modeCount = 1;
    private final SparseArray<Integer> modes = new SparseArray<>();

    public int modeIndex = 1;
    private int newsMode = MODE_NEWS;

    /**
     * True only while the local article list is the active view; refreshData sets it.
     */
    private boolean feedActive = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * refreshRetries counts reloads made by the runnable since the last non-empty result.
     * retryScheduled allows at most one pending post at a time.
     */
    private int refreshRetries = 0;
    private boolean retryScheduled = false;

    // Reloads the article list again while it is still empty, at most 20 times
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared first so that scheduleRetry can post again from inside this run.
            retryScheduled = false;
            if (!isAdded() || !isVisible() || !feedActive) {
                return;
            }
            if (refreshRetries >= 20) {
                return;
            }
            refreshRetries++;
            reloadArticles();
            // After a non-empty reload, reloadArticles resets the counter to 0, so this check ends
            // the chain. After an empty reload, the retry is already pending, so scheduleRetry
            // returns early.
            if (refreshRetries > 0) {
                scheduleRetry();
            }
        }
    };

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Fixed when the fragment is constructed. onCategoryClick and updateCategoryButtons use it as
     * the size of a full selection.
     */
    private int maxCategories = MyApplication.hasVolcanoes() ? 3 : 2;

    /**
     * Removes any pending retry post and clears the flag, so a later empty result can schedule
     * again.
     */
    private void cancelRefresh() {
        retryScheduled = false;
        mainHandler.removeCallbacks(retryRunnable);
    }

    /**
     * MODE_NEWS_WEB falls to the default URL, but refreshData never loads a page in that mode.
     * Entitled users get a query suffix added to every URL.
     */
    private String getFeedUrl()
    {
        String feedUrl;

        switch (newsMode) {
            case MODE_VAAC:
                feedUrl = "https://www.volcanoesandearthquakes.com/app/vaac.html";
                break;

            case MODE_NEWS_EARTHQUAKES:
                feedUrl = "https://www.volcanoesandearthquakes.com/app/news/earthquakes.html";
                break;

            case MODE_NEWS:
            default:
                feedUrl = "https://www.volcanoesandearthquakes.com/app/android/volcanonews.html";
                break;
        }

        if (MyApplication.isEntitled()) {
            feedUrl += "?openedFromPro";
        }

        return feedUrl;
    }

    private void hideErrorPanel() {
        errorPanel.setVisibility(View.GONE);
    }

    private void bindFilterToggle(View filterView) {
        ImageButton toggleButton = filterView.findViewById(R.id.buttonToggle);
        toggleButton.setOnClickListener(v -> toggleFilterPanel(v));
    }

    /**
     * Clearing hiddenByScroll means a panel the user hid stays hidden when the list returns to the
     * top.
     */
    private void toggleFilterPanel(View v) {
        filterVisible = !filterVisible;
        hiddenByScroll = false;
        AppUtils.animateVisibility(filterPanel, filterVisible, false, true, 200, true);
    }

    private void onErrorPanelClick(View view) {
        hideErrorPanel();
    }

    /**
     * Reloads from the database rather than the network, then stops the spinner if it is still
     * running.
     */
    private void onRefreshComplete() {
        reloadArticles();

        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Starts an application task by uid, then reloads the list 400 ms later on the view's message
     * queue.
     */
    private void onRefreshRequested() {
        MyApplication.scheduleTaskWithUid(23, 0);
        swipeRefresh.postDelayed(this::onRefreshComplete, 400);
    }

    /**
     * Maps the three buttons to filter modes 0, 1 and 2. A click on any other view keeps the
     * current mode. The mode is saved and the list reloads.
     */
    private void onLanguageFilterClick(View view) {

        if (view == allLangButton) {
            languageFilterMode = 0;
        } else if (view == secondLangButton) {
            languageFilterMode = 1;
        } else if (view == thirdLangButton) {
            languageFilterMode = 2;
        }

        MyApplication.putIntPref("articles_lang_filter_mode", languageFilterMode);

        updateLanguageButtons();

        reloadArticles();
    }

    private void clearSearch(View view) {
        searchInput.setText("");
    }

    private void openSettings(View view) {

        Intent intent = new Intent(getActivity(), ActivitySettings.class);
        intent.putExtra("scroll_to", "news_settings");
        startActivity(intent);
    }

    /**
     * When every category is selected, a tap narrows the selection to the tapped one; otherwise a
     * tap toggles it. For example, with 3 categories: {1,2,3} and a tap on 2 gives {2}, a tap on 1
     * gives {1,2}, and a tap on 2 again gives {1}. An empty set applies no category filter at all.
     */
    private void onCategoryClick(int category, View view) {
        touchPreferences();

        if (selectedCategories.size() == maxCategories) {
            selectedCategories.clear();
            selectedCategories.add(category);
        }
        else if (selectedCategories.contains(category)) {
            selectedCategories.remove(category);
        }
        else {
            selectedCategories.add(category);
        }

        updateCategoryButtons();
        reloadArticles();
    }

    /**
     * Restores full opacity once the view is hidden, so the next fade starts from a known state.
     */
    private void hideSwipeRefresh()
    {
        swipeRefresh.setVisibility(View.GONE);
        swipeRefresh.setAlpha(1f);
    }

    private void hidePlaceholder()
    {
        placeholderView.setVisibility(View.GONE);
        placeholderView.setAlpha(1f);
    }

    private static String nullToEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Adds the saved JSON integers to the current set without clearing it first. If the text does
     * not parse, the exception is swallowed and the set keeps what it held.
     */
    private void loadSelectedCategories() {
        String json = MyApplication.getStringPref("selected_news_categories");

        try {
            JSONArray arr = new JSONArray(json);

            for (int i = 0; i < arr.length(); i++) {
                selectedCategories.add(arr.getInt(i));
            }

        } catch (Exception ignored) {}

    }

    /**
     * Writes the set as a JSON array, such as "[1,3]"; loadSelectedCategories reads that format
     * back.
     */
    private void saveSelectedCategories() {
        MyApplication.putStringPref(
                "selected_news_categories",
                new JSONArray(selectedCategories).toString()
        );
    }

    /**
     * The three guards keep at most one post pending, post only while the list is active, and stop
     * after 20 retries, which is about 30 seconds of polling at 1.5 seconds each.
     */
    private void scheduleRetry() {
        if (retryScheduled) return;
        if (!feedActive) return;
        if (refreshRetries >= 20) return;

        retryScheduled = true;
        mainHandler.postDelayed(retryRunnable, 1500);
    }

    private void setButtonSelected(Button button, boolean selected) {
        EventViews.setButtonSelected(button, selected);
    }

    /**
     * Each branch adds every category it shows and removes the categories from 1 to 3 that it
     * hides. The selection therefore ends up holding every visible category, whatever narrower
     * choice was saved.
     */
    private void setupCategoryButtons() {
        loadSelectedCategories();

        int flags = MyApplication.getIntPref("showNewsWebCategories");
        boolean hasVolcanoes = MyApplication.hasVolcanoes();

        final int CAT_EARTHQUAKES = 1;
        final int CAT_VOLCANOES = 2;
        final int CAT_OTHER = 3;

        int availableCategories;

        // With only one category available, the panel is hidden below, because there is nothing to
        // choose between.
        if (hasVolcanoes && flags == CAT_EARTHQUAKES) {

            category1Button.setVisibility(View.VISIBLE);
            category2Button.setVisibility(View.GONE);
            category3Button.setVisibility(View.GONE);

            selectedCategories.add(CAT_EARTHQUAKES);
            selectedCategories.remove(CAT_VOLCANOES);
            selectedCategories.remove(CAT_OTHER);

            availableCategories = 1;

        }
        else if (flags == CAT_VOLCANOES) {

            category1Button.setVisibility(View.GONE);
            category2Button.setVisibility(View.VISIBLE);
            category3Button.setVisibility(View.VISIBLE);

            selectedCategories.remove(CAT_EARTHQUAKES);
            selectedCategories.add(CAT_VOLCANOES);
            selectedCategories.add(CAT_OTHER);

            availableCategories = 2;

        }
        else {

            category1Button.setVisibility(hasVolcanoes ? View.VISIBLE : View.GONE);
            category2Button.setVisibility(View.VISIBLE);
            category3Button.setVisibility(View.VISIBLE);

            if (hasVolcanoes) {
                selectedCategories.add(CAT_EARTHQUAKES);
            } else {
                selectedCategories.remove(CAT_EARTHQUAKES);
            }
            selectedCategories.add(CAT_VOLCANOES);
            selectedCategories.add(CAT_OTHER);

            availableCategories = hasVolcanoes ? 3 : 2;

        }

        touchPreferences();

        // A single category needs no chooser, so the panel shows only when at least two categories
        // are available.
        if (availableCategories < 2) {
            categoryPanel.setVisibility(View.GONE);
        } else {
            categoryPanel.setVisibility(View.VISIBLE);
            updateCategoryButtons();
        }

        bindCategoryButton(category1Button, 1);
        bindCategoryButton(category2Button, 2);
        bindCategoryButton(category3Button, 3);
    }

    private void bindCategoryButton(Button button, int category) {
        button.setOnClickListener(v -> onCategoryClick(category, v));
    }

    /**
     * The page gets JavaScript, zoom controls and a bridge object. Links go through
     * LinkInterceptClient, and the dark fallback CSS is injected after each page finishes loading.
     */
    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        MainActivity mainActivity = (MainActivity) getActivity();
        // Page scripts can reach this object under the name "Android". onDestroyView removes it
        // again.
        webView.addJavascriptInterface(new WebBridge(mainActivity), "Android");

        ActivityWebview.LinkInterceptClient linkClient = new ActivityWebview.LinkInterceptClient(mainActivity) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                ActivityWebview.injectDarkFallbackCss(NewsFragment.this.getActivity(), view);
            }
        };
        webView.setWebViewClient(linkClient);

        boolean isDark = MyApplication.isDarkMode(getActivity());
        // Sets the background before the page arrives, so the empty view matches the theme.
        webView.setBackgroundColor(isDark ? 0xFF121212 : Color.WHITE);
    }

    /**
     * The early return keeps repeated empty reloads, such as a retry every 1.5 seconds, from
     * restarting the cross-fade.
     */
    private void showPlaceholder()
    {
        if (placeholderView.getVisibility() == View.VISIBLE) {
            return;
        }
        final long duration = 150;

        swipeRefresh.animate()
                .alpha(0f)
                .setDuration(duration)
                .withEndAction(this::hideSwipeRefresh)
                .start();

        placeholderView.setAlpha(0f);
        placeholderView.setVisibility(View.VISIBLE);

        placeholderView.animate()
                .alpha(1f)
                .setDuration(duration)
                .start();
    }

    /**
     * Glide loads the image from the given link into errorImage. A tap on the panel hides it
     * again.
     */
    private void showErrorPanel(String link, String text) {
        Glide.with(getActivity()).load(link).into(errorImage);

        errorText.setText(text);

        errorPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Cross-fades from the placeholder to the list over 150 ms, and does nothing if the list is
     * already visible.
     */
    private void showList()
    {
        if (swipeRefresh.getVisibility() == View.VISIBLE) {
            return;
        }

        final long duration = 150;

        placeholderView.animate()
                .alpha(0f)
                .setDuration(duration)
                .withEndAction(this::hidePlaceholder)
                .start();

        swipeRefresh.setAlpha(0f);
        swipeRefresh.setVisibility(View.VISIBLE);

        swipeRefresh.animate()
                .alpha(1f)
                .setDuration(duration)
                .start();
    }

    /**
     * Hides the page and shows the loading view. The page loader then runs on a new thread and is
     * passed both views.
     */
    private void loadWebFeed(String url)
    {
        webView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        new Thread(
                new ActivityWebview.PageLoaderTask(
                        getActivity(),
                        webView,
                        loadingView,
                        url,
                        null,
                        3600,
                        true
                )
        ).start();
    }

    /**
     * Tags become spaces and runs of whitespace collapse. For example, "<p>Lava</p><p>flow</p>"
     * becomes " Lava  flow " and then "Lava flow". Entities are left as they are.
     */
    private static String stripHtml(String input) {
        if (input == null) {
            return null;
        }

        return input
                .replaceAll("(?s)<[^>]*>", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Text longer than 240 characters is cut to 240 and gets one ellipsis character, so the result
     * is at most 241 characters long.
     */
    private static String truncateSummary(String text) {
        final int MAX_LEN = 240;

        if (text == null) {
            return null;
        }

        text = text.trim();

        if (text.length() <= MAX_LEN) {
            return text;
        }

        return text.substring(0, MAX_LEN) + "…";
    }

    /**
     * Builds a WHERE clause joined with AND and queries the articles table, newest first. For
     * example, hidden rows excluded, search O'Neil, categories {2,3} and mode 1 give "deleted=0
     * AND (title LIKE '%O''Neil%' OR description LIKE '%O''Neil%') AND category IN (2,3) AND
     * lang=0".
     */
    private void reloadArticles() {
        if (!feedActive) {
            return;
        }

        List<String> where = new ArrayList<>();

        if (MyApplication.getBoolPref("excludeHiddenNews")) {
            where.add("deleted=0");
        }

        if (!TextUtils.isEmpty(searchQuery)) {
            // Each single quote is doubled, which is how SQL writes a quote inside a string
            // literal.
            String q = searchQuery.replace("'", "''");

            where.add(
                    "(title LIKE '%" + q + "%' OR description LIKE '%" + q + "%')"
            );
        }

        if (selectedCategories != null && !selectedCategories.isEmpty()) {
            where.add(
                    "category IN (" + TextUtils.join(",", selectedCategories) + ")"
            );
        }

        // Mode 2 adds no clause, so articles in every language match.
        switch (languageFilterMode) {

            case 0:
                where.add("lang=" + LanguageCodes.currentLanguageId());
                break;

            case 1:
                where.add("lang=0");
                break;
        }

        String selection = TextUtils.join(" AND ", where);

        Cursor cursor = DbManager.safeSelect(
                "*",
                "articles",
                selection.isEmpty() ? "" : selection,
                "time DESC",
                50,
                0,
                false
        );

        // The adapter hands back the cursor it replaced; closing it here avoids leaking one cursor
        // per reload.
        Cursor old = newsAdapter.swapCursor(cursor);

        if (old != null) {
            DbManager.closeCursor(old);
        }

        // An empty result starts polling. Any rows stop the polling and reset the counter for the
        // next empty spell.
        if (cursor == null || cursor.getCount() == 0) {
            showPlaceholder();
            scheduleRetry();
        } else {
            cancelRefresh();
            refreshRetries = 0;
            showList();
        }
    }

    /**
     * A button is highlighted only when its category is selected and the selection is neither
     * empty nor full. For example, with a maximum of 3, {1,3} highlights buttons 1 and 3, while
     * {1,2,3} highlights none of them.
     */
    private void updateCategoryButtons() {

        int selectedCount = selectedCategories.size();
        boolean allSelected =
                selectedCount == 0 || selectedCount == maxCategories;

        if (selectedCategories.contains(1)) {
            setButtonSelected(category1Button, !allSelected);
        }
        else {
            setButtonSelected(category1Button, false);
        }

        if (selectedCategories.contains(2)) {
            setButtonSelected(category2Button, !allSelected);
        }
        else {
            setButtonSelected(category2Button, false);
        }

        if (selectedCategories.contains(3)) {
            setButtonSelected(category3Button, !allSelected);
        }
        else {
            setButtonSelected(category3Button, false);
        }
    }

    private void updateLanguageButtons() {
        setButtonSelected(allLangButton, languageFilterMode == 0);
        setButtonSelected(secondLangButton, languageFilterMode == 1);
        setButtonSelected(thirdLangButton, languageFilterMode == 2);
    }

    // Reads the category settings; the results are not used
    private void touchPreferences() {
        MyApplication.getIntPref("showNewsWebCategories");
        MyApplication.hasVolcanoes();
    }

    @Override
    public void onLinkClick(String imageUrl, String link) {
        showErrorPanel(imageUrl, link);
    }

    /**
     * Does nothing until the app is initialized. The three web modes load a page; any other mode
     * turns on the local list.
     */
    @Override
    public void refreshData() {
        if (!AppInitializer.isInitialized()) {
            return;
        }

        if (newsMode != MODE_NEWS_EARTHQUAKES
                && newsMode != MODE_NEWS
                && newsMode != MODE_VAAC) {

            feedActive = true;

            loadingView.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            placeholderView.setVisibility(View.GONE);

            // The list branch shows the textError view, hides the web content panel and shows the
            // search bar.
            TextView t = getView().findViewById(R.id.textError);
            t.setVisibility(View.VISIBLE);

            contentPanel.setVisibility(View.GONE);

            AppUtils.toggleVisibility(searchBar, true);

            // Rebinding on every refresh is harmless, because setOnClickListener replaces the
            // earlier listener.
            bindFilterToggle(searchBar);

            reloadArticles();
        }

        else {
            // Clearing feedActive here stops the scroll listener, reloads and retries while the
            // page is showing.
            feedActive = false;

            AppUtils.toggleVisibility(searchBar, false);

            contentPanel.setVisibility(View.VISIBLE);

            loadWebFeed(getFeedUrl());
        }

    }

    @Override
    public void toggleItem(long id, boolean hidden) {
        Article.setHidden(id, hidden);
        reloadArticles();
    }

    @Override
    public boolean prepare(boolean next) {
        int oldNewsMode = newsMode;

        if (next) {
            modeIndex++;
        } else {
            modeIndex--;
        }

        if (modeIndex > modeCount) {
            modeIndex = 1;
        } else if (modeIndex < 1) {
            modeIndex = modeCount;
        }

        newsMode = modes.get(modeIndex, 0);

        return oldNewsMode != newsMode;
    }

    @Override
    public void activate() {
        MainActivity activity = (MainActivity) getActivity();
        activity.setTabTitle(2, getString(R.string.tab_news), modeIndex, modeCount);
    }

    /**
     * Slot 1 holds MODE_NEWS when volcanoes are on, otherwise MODE_NEWS_EARTHQUAKES. Optional
     * modes take the following slots. For example, volcanoes with showVaac and showNewsWeb set
     * give {1:MODE_NEWS, 2:MODE_VAAC, 3:MODE_NEWS_WEB} and a modeCount of 3.
     */
    public void initModes() {
        modeCount = 1;
        modes.clear();

        if (MyApplication.hasVolcanoes()) {
            modes.put(MODE_NEWS_EARTHQUAKES, MODE_NEWS);
        } else {
            modes.put(MODE_NEWS_EARTHQUAKES, 1);
        }

        if (MyApplication.hasVolcanoes()) {

            if (MyApplication.getBoolPref("showVaac"))
                modes.put(++modeCount, MODE_VAAC);

            if (MyApplication.getBoolPref("showEqNews"))
                modes.put(++modeCount, MODE_NEWS_EARTHQUAKES);
        }

        if (MyApplication.getBoolPref("showNewsWeb"))
            modes.put(++modeCount, MODE_NEWS_WEB);

        // If the saved mode is one of the slots, modeIndex becomes that slot; otherwise it falls
        // back to slot 1 and that slot's mode. For example, mode 3 is at array index 2, so the
        // loop finds slot 3.
        modeIndex = modes.indexOfValue(newsMode);
        if (modeIndex > 0) {

            for (int i = 1; i <= modes.size(); ++i) {
                if (newsMode == modes.get(i)) {
                    modeIndex = i;
                    break;
                }
            }
        }
        else {
            modeIndex = 1;
            newsMode = modes.get(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        newsMode = MyApplication.getIntPrefWithDefault("newsListMode", MODE_NEWS);

        View view = inflater.inflate(R.layout.fragment_news, container, false);
        webView = view.findViewById(R.id.webViewNews);

        searchBar = view.findViewById(R.id.searchBarNews);
        contentPanel = view.findViewById(R.id.contentPanel);

        newsList = view.findViewById(R.id.newsList);
        newsList.setOnScrollListener(new AbsListView.OnScrollListener() {

            // 48 dp in pixels; on a density-2 screen that is 96 px.
            private final int scrollThreshold =  (int) (NewsFragment.this.getResources().getDisplayMetrics().density * 48f);

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                scrolling = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (!feedActive) {
                    return;
                }

                // Hides the panel once the first row is off-screen, or once the first child has
                // scrolled more than the threshold above the top.
                if (filterVisible && !hiddenByScroll) {

                    boolean scrollingUp =
                            firstVisibleItem > 0;

                    if (!scrollingUp &&
                            view.getChildCount() > 0) {

                        int top =
                                view.getChildAt(0).getTop();

                        scrollingUp = top < -scrollThreshold;
                    }

                    if (scrollingUp) {
                        hideFilterOnScroll();
                    }
                }

                // Shows the panel again only when it was hidden by scrolling, no finger is
                // dragging, and the first row is back within 5 px of the top.
                if (!filterVisible && hiddenByScroll && !scrolling) {

                    if (firstVisibleItem == 0 && view.getChildCount() > 0 && view.getChildAt(0).getTop() >= -5) {
                        showFilterOnScroll();
                    }
                }

            }

            private void hideFilterOnScroll() {
                filterVisible = false;
                hiddenByScroll = true;

                AppUtils.animateVisibility(filterPanel, false, false, true, 200, true);
            }

            private void showFilterOnScroll() {
                filterVisible = true;
                hiddenByScroll = false;

                AppUtils.animateVisibility(filterPanel, true, false, true, 200,true);
            }

        });

        errorPanel = view.findViewById(R.id.errorPanel);
        errorImage = view.findViewById(R.id.imageErrorPanel);
        errorText = view.findViewById(R.id.textErrorPanel);
        errorPanel.setOnClickListener(this::onErrorPanelClick);

        // The adapter outlives the view, so a recreated view reuses it; onDestroyView detaches its
        // cursor.
        if (newsAdapter == null) {
            newsAdapter = new NewsCursorAdapter(getActivity(), null, 0, this, this);
        }

        newsList.setAdapter(newsAdapter);
        newsList.setOnItemClickListener(this);

        placeholderView = view.findViewById(R.id.placeholderNews);

        filterPanel = view.findViewById(R.id.filterPanel);
        categoryPanel = view.findViewById(R.id.categoryPanel);

        loadingView = view.findViewById(R.id.loadingViewNews);

        swipeRefresh = view.findViewById(R.id.swipeRefreshNews);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(this::onRefreshRequested);
        }

        allLangButton = view.findViewById(R.id.buttonNewsLangAll);
        secondLangButton = view.findViewById(R.id.buttonNewsLang2nd);
        thirdLangButton = view.findViewById(R.id.buttonNewsLang3rd);

        category1Button = view.findViewById(R.id.btnCategory1);

        if (MyApplication.hasVolcanoes()) {
            category1Button.setVisibility(View.VISIBLE);
        }

        category2Button = view.findViewById(R.id.btnCategory2);
        category3Button = view.findViewById(R.id.btnCategory3);

        languageFilterMode = MyApplication.getIntPrefWithDefault("articles_lang_filter_mode", 0);

        // Labels the first button with the device language's own name, with its first code point
        // in title case, so "español" becomes "Español". An empty name hides the button.
        Locale locale = Locale.getDefault();
        String localizedName = locale.getDisplayLanguage(locale);

        if (!localizedName.isEmpty()) {

            int firstCodePoint = Character.toTitleCase(
                    localizedName.codePointAt(0)
            );

            localizedName = new StringBuilder()
                    .appendCodePoint(firstCodePoint)
                    .append(localizedName.substring(localizedName.offsetByCodePoints(0, 1)))
                    .toString();

            allLangButton.setText(localizedName);
        }
        else {
            allLangButton.setVisibility(View.GONE);
        }

        // The second button, which filters to lang=0, is hidden on English devices.
        if ("en".equalsIgnoreCase(locale.getLanguage())) {
            secondLangButton.setVisibility(View.GONE);
        } else {
            secondLangButton.setVisibility(View.VISIBLE);
        }

        allLangButton.setOnClickListener(this::onLanguageFilterClick);
        secondLangButton.setOnClickListener(this::onLanguageFilterClick);
        thirdLangButton.setOnClickListener(this::onLanguageFilterClick);

        updateLanguageButtons();

        searchInput = view.findViewById(R.id.searchInput);
        clearSearchButton = view.findViewById(R.id.clearSearchButton);

        // The text is set before the watcher is added, so restoring it neither saves it again nor
        // triggers a reload.
        searchQuery = MyApplication.getStringPref("articles_search_query");
        searchInput.setText(searchQuery);

        clearSearchButton.setVisibility(
                searchQuery.isEmpty() ? View.GONE : View.VISIBLE
        );

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Each edit trims the text, saves it and requeries at once, so every keystroke
                // runs a database query.
                searchQuery = s.toString().trim();

                clearSearchButton.setVisibility(
                        searchQuery.isEmpty() ? View.GONE : View.VISIBLE
                );

                MyApplication.putStringPref("articles_search_query", searchQuery);

                reloadArticles();
            }
        });

        clearSearchButton.setOnClickListener(this::clearSearch);

        ImageButton settingsButton = view.findViewById(R.id.buttonFilterSettings);
        settingsButton.setOnClickListener(this::openSettings);

        setupWebView();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        cancelRefresh();

        if (newsAdapter != null) {
            Cursor cursor = newsAdapter.swapCursor(null);

            if (cursor != null) {
                DbManager.closeCursor(cursor);
            }
        }

        MyApplication.putIntPref("newsListMode", newsMode);

        if (webView != null) {
            webView.removeJavascriptInterface("Android");
        }
        webView = null;

        loadingView = null;
        newsList = null;

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        Article article = Article.findById(id);

        if (article == null) {
            return;
        }

        boolean expanded = newsAdapter.isExpanded(id);

        newsAdapter.setExpanded(id, !expanded);

        TextView description =
                view.findViewById(R.id.textDescription);

        View actionPanel = view.findViewById(R.id.upperPanel);
        View content = actionPanel.findViewById(R.id.contentWrapper);
        actionPanel.findViewById(R.id.previewPanel);

        if (description != null) {

            if (!expanded) {
                String summary = nullToEmpty(article.description);
                summary = stripHtml(summary);
                summary = truncateSummary(summary);

                if (!TextUtils.isEmpty(summary)) {
                    content.setVisibility(View.VISIBLE);
                    description.setText(summary);

                    AppUtils.animateVisibility(
                            description,
                            true,
                            false,
                            true,
                            200,
                            false
                    );
                }
                else {
                    content.setVisibility(View.GONE);
                }

                AppUtils.animateVisibility(
                        actionPanel,
                        true,
                        false,
                        true,
                        200,
                        false
                );
            }
            else {

                AppUtils.animateVisibility(
                        description,
                        false,
                        false,
                        true,
                        200,
                        false
                );

                AppUtils.animateVisibility(
                        actionPanel,
                        false,
                        false,
                        true,
                        200,
                        false
                );
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelRefresh();
        MyApplication.putIntPref("newsListMode", newsMode);

        saveSelectedCategories();
    }

    @Override
    public void onResume() {
        super.onResume();

        setupCategoryButtons();

        initModes();
        activate();

        refreshData();
        refreshRetries = 0;
    }

}
