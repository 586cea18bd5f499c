/*
 * Shared base for the app's screens, covering a bottom detail sheet closed by tapping outside it
 * or pressing Back, an ad area that shows a banner, a purchase promo or nothing, share and
 * navigation actions from the options menu, and a header line with new-item counts, data age and
 * the active filter. A refresh from the menu goes through requestUpdates, which throttles and then
 * schedules numbered background tasks via MyApplication. Their outcome arrives in onResult, which
 * toggles the loading indicator with setLoadingState and rebuilds the header through updateDataAge
 * and updateFilterHeader. Subclasses set the public fields (compactMode, mapMode, timeRangeType,
 * year, month, day) that the header code reads, and must call inflateContent before
 * setupSlidingPanel.
 */
package com.garmetec.garmetec;

import app.activity.AppInitializer;
import app.activity.LocationHelper2;
import app.activity.SafeClickListener;

import app.data.DbManager;
import app.data.Location2;
import app.data.Quake;
import app.data.QuakeReport;
import app.data.ReportSync;
import app.data.Volcano;

import app.helpers.BottomSheetController;
import app.helpers.DistanceConverter;
import app.helpers.TimeFormatter;

import app.net.NotificationRegistry;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.garmetec.garmetec.aq_widget.ActivityWidgets;
import com.garmetec.garmetec.aq_widget.WidgetConfigStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class BaseActivity extends app.activity.BaseActivity implements NotificationRegistry.ResultCallback {
    /**
     * Set by inflateContent; stays null when the layout has no detail_panel, and setupSlidingPanel
     * then does nothing.
     */
    protected View detailView;
    /**
     * Non-null only after setupSlidingPanel succeeded; closeDetailOrFinish uses this to choose
     * between dismissing the sheet and finishing the activity.
     */
    protected BottomSheetController slidingPanel;
    /**
     * Starts at construction time rather than 0, so tryRefreshCounts rejects calls made within the
     * first 100 ms after the activity object is created.
     */
    private long lastClickTime = System.currentTimeMillis();

    /**
     * Time of the previous refresh menu tap; because it starts at 0, the first tap always measures
     * a huge interval and never forces a refresh.
     */
    private long lastRefreshTime = 0;
    /**
     * Caps the delayed retries scheduled by updateDataAge at five; onResult resets it on codes 1
     * and 7.
     */
    private int retryCount = 0;

    protected ActionBar actionBar;
    public AdView adView;
    public InterstitialAd interstitialAd;
    /**
     * Read by the settings menu item (0 opens the filter screen, 1 the map settings) and by result
     * code 5 on narrow layouts.
     */
    public int mapMode = 0;
    /**
     * When true, the header shows the filtered line and the report count uses the archive counter;
     * the refresh menu item sets it back to false.
     */
    public boolean compactMode = false;
    /**
     * In updateFilterHeader, 2 shows only the year, 1 month and year, and any other value day,
     * month and year; month is 1-based because it is stored into Calendar as month - 1.
     */
    public int timeRangeType = 0;
    public int year = 2017;
    public int month = 9;
    public int day = 6;
    /**
     * True only while loadAds has taken the banner path; the promo path, a banner load failure and
     * hideAds all clear it.
     */
    public boolean adsEnabled = false;

    /**
     * Mirrors the last setLoadingState call.
     */
    public boolean loading = false;
    public boolean wideLayout = false;
    /**
     * Outcome of the latest random draw in computeAdState; only loadAds reads these two flags.
     */
    private Boolean showBanner = Boolean.FALSE;
    private Boolean showPromo = Boolean.FALSE;


    /**
     * Wide layout needs both a large screen and the useWideLayout preference; recomputed in
     * onCreate and on every configuration change because the screen size class can change.
     */
    private void updateWideLayout() {
        wideLayout = MyApplication.isLargeScreen(this)
                && MyApplication.getBoolPref("useWideLayout");
    }

    /**
     * Subclasses return false to make Back and outside taps do nothing at this level, since
     * onBackAction then skips closeDetailOrFinish.
     */
    protected boolean hasDetailPanel() {
        return true;
    }

    // =========================================================
    // DETAIL SHEET LOGIC
    // =========================================================
    protected final void closeDetailOrFinish() {
        // With a sheet, Back only dismisses it; without one the activity finishes and passes 0, 0
        // so no exit animation plays.
        if (slidingPanel != null) {
            slidingPanel.dismiss();
        } else {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    protected void onBackAction() {
        if (hasDetailPanel()) {
            closeDetailOrFinish();
        }
    }

    /**
     * Expects the current content view to contain detail_panel and content_container; if
     * detail_panel is missing it returns before touching the container, leaving detailView null.
     * Each call removes earlier content first, so calling it again swaps the layout instead of
     * stacking it.
     */
    protected void inflateContent(int layoutRes) {
        detailView = findViewById(R.id.detail_panel);
        if (detailView == null) return;

        FrameLayout container = findViewById(R.id.content_container);
        container.removeAllViews();
        // Inflated with attachToRoot false so the container's layout params are generated for the
        // child, then added explicitly.
        container.addView(getLayoutInflater().inflate(layoutRes, container, false));
    }

    protected void setupSlidingPanel() {
        View touchTarget = findViewById(R.id.touch_target);
        // Needs inflateContent to have run first; without detailView or a touch target no sheet is
        // created and slidingPanel stays null.
        if (detailView == null || touchTarget == null) return;

        // The touch target is made clickable and focusable so it keeps receiving the touch stream
        // that onPanelTouch consumes.
        touchTarget.setClickable(true);
        touchTarget.setFocusable(true);

        touchTarget.setOnTouchListener((v, event) -> onPanelTouch(v, event));

        View handle = detailView.findViewById(R.id.panel_handle);
        slidingPanel = new BottomSheetController(this, detailView, touchTarget, handle);
        // Both ratios are read only here, so a subclass must change collapsedRatio and
        // expandedRatio before calling setupSlidingPanel for new values to take effect.
        slidingPanel.setDimAlpha(collapsedRatio);
        slidingPanel.setExpandThreshold(expandedRatio);
    }

    protected float collapsedRatio = 0.75f;
    protected float expandedRatio = 0.7f;

    /**
     * Returns true for every event so down and move events are consumed as well; only ACTION_UP
     * calls onBackAction, giving one close per tap on the target.
     */
    private boolean onPanelTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
            onBackAction();
        return true;
    }

    // =========================================================
    // ADS + UTIL
    // =========================================================
    private void openPurchase(View view) {
        startActivity(new Intent(this, ActivityIAP.class));
    }

    /**
     * When the package is missing, the store page is tried first through the market: scheme, then
     * through the web store URL if no app handles that; if neither resolves, nothing happens. When
     * installed, the launcher intent is started in a new task, optionally with the open_widgets
     * extra, and a null launcher intent is silently skipped.
     */
    private void openAllQuakes(boolean withWidgetsExtra) {
        if (!MyApplication.isPackageInstalled(this, "com.garmetec.allquakes")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.garmetec.allquakes")));
            } catch (ActivityNotFoundException anfe) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.garmetec.allquakes")));
                } catch (ActivityNotFoundException ignored) {
                }
            }
            return;
        }

        Intent intent = getPackageManager().getLaunchIntentForPackage("com.garmetec.allquakes");
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (withWidgetsExtra) intent.putExtra("open_widgets", true);
            startActivity(intent);
        }
    }

    /**
     * The ad unit depends on MyApplication.isAllQuakes(); the loaded ad is only stored in
     * interstitialAd, not shown here. After a dismissal the field is cleared and a new load starts
     * so one ad stays ready; a failure to load or to show only clears the field and does not
     * retry.
     */
    public void loadInterstitial() {

        AdRequest adRequest = new AdRequest.Builder().build();

        String unitId;
        if (MyApplication.isAllQuakes()) {
            unitId = "ca-app-pub-0000000000000000/0000000003";
        } else {
            unitId = "ca-app-pub-0000000000000000/0000000004";
        }

        // Load an ad.
        InterstitialAd.load(this, unitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // Stored before the content callback is attached so the field holds the ad
                        // as soon as onAdLoaded returns.
                        BaseActivity.this.interstitialAd = interstitialAd;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdImpression() {
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {

                            }

                            @Override
                            public void onAdClicked() {
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                BaseActivity.this.interstitialAd = null;
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Drop the used ad and load the next one.
                                BaseActivity.this.interstitialAd = null;
                                loadInterstitial();
                            }
                        });

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Inside this callback the name resolves to the activity's interstitialAd
                        // field, since the loaded-ad parameter exists only in onAdLoaded.
                        interstitialAd = null;
                    }
                });
    }


    /**
     * Builds a standard banner and starts its request at once, then returns it unattached and
     * without a listener; it does not touch the adView field, so the caller owns attaching and
     * destroying it.
     */
    public AdView createAdView(String adId) {
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adId);
        AdRequest.Builder builder = new AdRequest.Builder();
        adView.loadAd(builder.build());
        return adView;
    }

    /**
     * Decision order: an entitled user gets no ad area at all; otherwise computeAdState draws
     * fresh random numbers, so separate calls can land on nothing, the promo or the banner. On the
     * banner path an existing adView is reused rather than rebuilt, so at most one banner from
     * this field sits in ad_group.
     */
    public void loadAds() {
        if (MyApplication.isEntitled()) {
            hideAds();
            return;
        }

        computeAdState();

        if (!showBanner) {
            hideAds();
            return;
        }

        // These lookups may return null; ad_group and promo_container are used without checks
        // below because computeAdState only sets showBanner when ad_group exists and only sets
        // showPromo when promo_container exists.
        ViewGroup adFrame = findViewById(R.id.ad_frame);
        ViewGroup layout = findViewById(R.id.ad_group);
        View promoContainer = findViewById(R.id.promo_container);

        if (adFrame != null)
            adFrame.setVisibility(View.VISIBLE);

        // show promo if target
        if (showPromo) {
            // The promo replaces the banner entirely: any existing banner is destroyed and the
            // field cleared, and the promo opens the purchase screen when tapped.
            adsEnabled = false;

            promoContainer.setVisibility(View.VISIBLE);
            promoContainer.setOnClickListener(this::openPurchase);

            layout.setVisibility(View.GONE);

            if (adView != null) {
                destroyAdView(adView);
                adView = null;
            }
            return;
        }

        // show ads
        adsEnabled = true;

        if (promoContainer != null)
            promoContainer.setVisibility(View.GONE);

        layout.setVisibility(View.VISIBLE);
        layout.setOnClickListener(null);


        // remove banners added earlier (tagged when created)
        for (int i = layout.getChildCount() - 1; i >= 0; i--) {
            View v = layout.getChildAt(i);
            Object tag = v.getTag(2131415041);
            if (Boolean.TRUE.equals(tag)) layout.removeViewAt(i);
        }

        if (adView == null) {
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(MyApplication.isAllQuakes()
                    ? "ca-app-pub-0000000000000000/0000000001"
                    : "ca-app-pub-0000000000000000/0000000002");

            // On a load failure, the isAllQuakes flavor or an entitled user loses the whole ad
            // area; anyone else falls back to the purchase promo and the failed banner is
            // destroyed. Views are looked up again here because the callback runs later, after
            // loadAds has returned.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    if (MyApplication.isAllQuakes() || MyApplication.isEntitled()) {
                        hideAds();
                    } else {
                        View promo = findViewById(R.id.promo_container);
                        ViewGroup ad = findViewById(R.id.ad_group);

                        if (promo != null) { promo.setVisibility(View.VISIBLE); promo.setOnClickListener(BaseActivity.this::openPurchase); }
                        if (ad != null) ad.setVisibility(View.GONE);

                        if (findViewById(R.id.ad_frame) != null)
                            findViewById(R.id.ad_frame).setVisibility(View.VISIBLE);

                        if (adView != null) {
                            destroyAdView(adView);
                            adView = null;
                        }

                        adsEnabled = false;
                    }
                }

                @Override
                public void onAdLoaded() {
                    if (findViewById(R.id.promo_container) != null)
                        findViewById(R.id.promo_container).setVisibility(View.GONE);

                    if (findViewById(R.id.ad_group) != null)
                        findViewById(R.id.ad_group).setVisibility(View.VISIBLE);

                    if (findViewById(R.id.ad_frame) != null)
                        findViewById(R.id.ad_frame).setVisibility(View.VISIBLE);
                }
            });

            // mark the banner so it is recognised among the container's children
            adView.setTag(2131415041, Boolean.TRUE);

            AdRequest.Builder builder = new AdRequest.Builder();

            adView.loadAd(builder.build());

        } else {
            // A reused banner must leave its old parent first, because ViewGroup.addView throws
            // IllegalStateException for a view that already has a parent.
            ViewParent parent = adView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }
        }

        // The banner spans the full width of ad_group and wraps its own height.
        layout.addView(adView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Makes two independent draws of Math.random() * 10, each in [0, 10). A banner needs no
     * entitlement, an existing ad_group, and either isAllQuakes() or the first draw below adRatio;
     * with adRatio 7 that is about 70% of calls. The promo additionally needs a non-isAllQuakes
     * build, a promo view and a second draw above promoRatio; with promoRatio 8 about 20% of
     * banner cases become promos.
     */
    private void computeAdState() {
        ViewGroup layout = findViewById(R.id.ad_group);
        View promoContainer = findViewById(R.id.promo_container);

        boolean pro = MyApplication.isEntitled();
        boolean deviceSupports = layout != null;

        boolean withAds = !pro && deviceSupports &&
                (MyApplication.isAllQuakes() || ((double) (Math.random() * 10.0) < MyApplication.adRatio));

        boolean promo = withAds &&
                !MyApplication.isAllQuakes() &&
                promoContainer != null &&
                ((double) (Math.random() * 10.0) > MyApplication.promoRatio);

        showBanner = withAds;
        showPromo = promo;
    }

    /**
     * Detaches the view from any parent before destroy(); a null argument is ignored. Callers null
     * the field afterwards so a destroyed view is never reused.
     */
    void destroyAdView(AdView v) {
        if (v == null) return;
        ViewParent p = v.getParent();
        if (p instanceof ViewGroup)
            ((ViewGroup) p).removeView(v);
        v.destroy();
    }

    /**
     * Hides the frame, promo and banner group, each only if present; the banner is destroyed
     * inside the ad_group check, so without that group adView is kept as it is.
     */
    private void hideAds() {
        ViewGroup adFrame = findViewById(R.id.ad_frame);
        View promo = findViewById(R.id.promo_container);
        ViewGroup layout = findViewById(R.id.ad_group);

        if (adFrame != null) adFrame.setVisibility(View.GONE);
        if (promo != null) promo.setVisibility(View.GONE);

        if (layout != null) {
            layout.setVisibility(View.GONE);

            if (adView != null) {
                destroyAdView(adView);
                adView = null;
            }
        }

        adsEnabled = false;
    }

    // =========================================================
    // SHARING STUFF
    // =========================================================
    public Intent buildShareIntent() {
        String app = MyApplication.isAllQuakes()
                ? "https://play.google.com/store/apps/details?id=com.garmetec.allquakes"
                : "https://play.google.com/store/apps/details?id=com.garmetec.garmetec";

        String title = getString(MyApplication.isAllQuakes() ? R.string.share_subject_allquakes : R.string.share_subject);
        String name = MyApplication.isAllQuakes() ? "AllQuakes" : getString(R.string.share_title);
        String full = name + " App: " + title + "\n" + app;

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, full);
        return Intent.createChooser(i, title);
    }


    /**
     * Refreshes the displayed new report count (mode 0) or alert count,
     * at most once every 100 ms.
     */
    boolean tryRefreshCounts(final int mode) {
        // A rejected call does not move lastClickTime: calls at 0 ms and 60 ms return true and
        // false, and one at 110 ms succeeds again because it is compared with 0. Any mode other
        // than 0 selects the alert count.
        if (System.currentTimeMillis() - lastClickTime < 100) return false;
        lastClickTime = System.currentTimeMillis();


        if (mode == 0)
            updateReportCount();
        else
            updateAlertCount();

        return true;
    }

    // =========================================================
    // LIFECYCLE
    // =========================================================
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reached only for configuration changes the activity declares it handles itself; the
        // wide-layout flag is recomputed because the screen size may have changed.
        super.onConfigurationChanged(newConfig);
        updateWideLayout();
    }

    @Override
    protected void onCreate(Bundle b) {
        // When isDeferredInit() returns true (the default), database warm-up is posted to the
        // decor view's message queue, so it runs only after onCreate has returned; otherwise it is
        // handed to AppInitializer directly.
        super.onCreate(b);

        updateWideLayout();

        // prepare database
        if (isDeferredInit()) {
            getWindow().getDecorView().post(this::delayedInit);
        } else {
            AppInitializer.runWhenStarted(this, this::flushTracker);
        }

        // requestFeature must come before any content view is set, so subclasses have to set their
        // layout only after this super call returns.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();

            // Four icons are possible: one pair for each flavor, chosen by whether the user is
            // entitled.
            if (!MyApplication.isAllQuakes()) {
                if (MyApplication.isEntitled())
                    actionBar.setIcon(R.drawable.atb_logo_dark1);
                else
                    actionBar.setIcon(R.drawable.atb_logo_dark);
            } else if (MyApplication.isAllQuakes()) {
                if (MyApplication.isEntitled())
                    actionBar.setIcon(R.mipmap.ic_launcher);
                else
                    actionBar.setIcon(R.mipmap.ic_launcher2);
            }

        }
    }

    /**
     * Subclasses return false to hand flushTracker to AppInitializer immediately instead of after
     * the posted message.
     */
    protected boolean isDeferredInit() {
        return true;
    }

    private void delayedInit() {

        AppInitializer.runWhenStarted(this, this::flushTracker);
    }

    /**
     * The returned database is discarded; the call is made only for its effect inside DbManager,
     * and onDestroy releases it again with the BaseActivity tag.
     */
    private void flushTracker() {
        if (DbManager.getInstance() != null) {
            DbManager.getInstance().getDatabase();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.quake_menu, m);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Teardown order: loading flag cleared, database released, banner destroyed, interstitial
        // and sheet references dropped, and only then super.onDestroy.
        loading = false;
        if (DbManager.getInstance() != null)
            DbManager.getInstance().releaseDatabase("BaseActivity");
        if (adView != null) {
            destroyAdView(adView);
            adView = null;
        }
        if (interstitialAd != null) {
            interstitialAd = null;
        }

        slidingPanel = null;
        detailView = null;

        super.onDestroy();
    }


    /**
     * onOptionsItemSelected
     * this is common for all BaseActivities
     *
     * @param i the selected menu item
     * @return true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        Intent intent = null;
        // Every id listed here returns true; unknown ids return false so the framework and
        // fragments can still handle them.
        switch (i.getItemId()) {
            case R.id.share:
                startActivity(buildShareIntent());
                return true;
            case R.id.plus_umap:
                // The isAllQuakes flavor opens the widgets screen; the other flavor shows a dialog
                // offering to open or install the other package.
                if (MyApplication.isAllQuakes()) {
                    startActivity(new Intent(this, ActivityWidgets.class), null);
                } else {
                    showProDialog();
                }
                return true;
            case R.id.plus_settings:
                // Chosen in this order: action bar with mapMode 0 gives the filter screen, then
                // wide layout gives map settings, then action bar with mapMode 1 gives map
                // settings, otherwise general settings; for example mapMode 2 on a narrow screen
                // opens general settings. The wide flag is recomputed here instead of using
                // wideLayout.
                boolean wide = MyApplication.isLargeScreen(this) && MyApplication.getBoolPref("useWideLayout");
                if (actionBar != null && mapMode == 0) {
                    intent = new Intent(this, ActivityEQFilter.class);
                } else if (wide) {
                    intent = new Intent(this, ActivityMapSettings.class);
                } else if (actionBar != null && mapMode == 1) {
                    intent = new Intent(this, ActivityMapSettings.class);
                } else {
                    intent = new Intent(this, ActivitySettings.class);
                }
                startActivity(intent, null);
                return true;
            case R.id.plus_settings_all:
                startActivity(new Intent(this, ActivitySettings.class), null);
                return true;
            case R.id.plus_alerts:
                startActivity(new Intent(this, ActivitySettingsNotify.class), null);
                return true;
            case R.id.plus_tsunamis:
                startActivity(new Intent(this, ActivityTsunamiAlerts.class), null);
                return true;
            case R.id.plus_filter:
                startActivity(new Intent(this, ActivityEQFilter.class), null);
                return true;
            case R.id.plus_locations:
                startActivity(new Intent(this, ActivityLocations.class), null);
                return true;
            case R.id.plus_umap_settings:
                startActivity(new Intent(this, ActivityMapSettings.class), null);
                return true;
            case R.id.plus_legend:
                startActivity(new Intent(this, ActivityWebviewLegend.class));
                return true;
            case R.id.plus_home:
                intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                return true;
            case R.id.plus_refresh:
                // Leaves compact mode and redraws the header before measuring the tap interval:
                // taps at 10 000 ms and 11 500 ms give 1 500 ms, at most 2 000, so requestUpdates
                // is forced.
                compactMode = false;
                updateDataAge("");

                long timeSinceLastClick = System.currentTimeMillis() - lastRefreshTime;
                lastRefreshTime = System.currentTimeMillis();

                LocationHelper2.startLocationUpdates();

                MyApplication.showToast(getString(R.string.action_refresh_lbl), 3);

                // On navigation index 3 in volcano builds only a volcano task is scheduled and the
                // method returns, skipping requestUpdates and the list refresh.
                if (MyApplication.hasVolcanoes() && (actionBar != null)
                        && (actionBar.getSelectedNavigationIndex() == 3)) {
                    MyApplication.scheduleTaskWithUid(1, -1);
                    return true;
                }

                // On index 2 an attached news fragment reloads itself; execution then continues
                // into requestUpdates.
                if (actionBar != null && (actionBar.getSelectedNavigationIndex() == 2)
                        && (getFragmentManager().findFragmentByTag("news") != null)
                        && !getFragmentManager().findFragmentByTag("news").isDetached()) {
                    NewsFragment newsFragment1 = (NewsFragment) getFragmentManager().findFragmentByTag("news");
                    newsFragment1.refreshData();
                }

                requestUpdates(timeSinceLastClick <= 2000);


                // On index 0 an attached earthquake list refreshes after the updates have been
                // requested.
                if (actionBar != null && (actionBar.getSelectedNavigationIndex() == 0)
                        && (getFragmentManager().findFragmentByTag("eqList") != null)
                        && !getFragmentManager().findFragmentByTag("eqList").isDetached()
                ) {
                    EqListFragment fragment1 = (EqListFragment) getFragmentManager().findFragmentByTag("eqList");
                    fragment1.refreshData();
                }

                return true;
            default:
                return false;
        }
    }

    private void showProDialog() {
        MyApplication.isPackageInstalled(this, "com.garmetec.allquakes");
        // The positive button opens the other package, or its store page when it is not installed,
        // with the widgets extra set.
        final SafeClickListener positiveListener = SafeClickListener.of((dialog, which) -> {
            openAllQuakes(true);
        });

        final AlertDialog dialog = new AlertDialog.Builder(this, MyApplication.getDialogTheme(this))
                .setIcon(R.drawable.ic_action_info_w)
                .setTitle(R.string.home_screen_proversion_title)
                .setMessage(R.string.home_screen_proversion)
                .setPositiveButton(R.string.home_screen_proversion_download, positiveListener)
                .setNegativeButton(R.string.cancel, null)
                .create();

        dialog.show();
        // The listener is attached to the dialog only after show() has been called on it.
        positiveListener.attachTo(dialog);
    }

    private void updateReportCount() {
        // Posted to the UI thread so background callbacks can call it; the counters are static
        // fields read when the runnable runs, not when it is posted.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int reports = 0;
                TextView newEqs;
                // Compact mode switches both the target view and the counter to the
                // archive-filtered ones; text reads "<count> <new label>", and a missing view
                // makes it a no-op.
                if (!compactMode) {
                    newEqs = (TextView) findViewById(R.id.tv_addedcount);
                    reports = Quake.addedCount;
                } else {
                    newEqs = (TextView) findViewById(R.id.tv_addedcount_filtered);
                    reports = Quake.addedArchiveCount;
                }
                if (newEqs == null) return;
                StringBuilder msg = new StringBuilder();
                msg.append(reports);
                msg.append(" ");
                msg.append(
                        getString(R.string.action_new)
                );


                newEqs.setText(msg.toString());
            }
        });
    }

    private void updateAlertCount() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView alertView = (TextView) findViewById(R.id.tv_addedcount_alerts);
                if (alertView == null) return;
                StringBuilder msg = new StringBuilder();
                // Volcano builds show Volcano.insertCount with their alert label, others
                // QuakeReport.reportCount with a different label.
                if (MyApplication.hasVolcanoes()) {
                    msg.append(Volcano.insertCount);
                    msg.append(" ");
                    msg.append(
                            getString(R.string.alertmsg2)
                    );
                } else {
                    msg.append(QuakeReport.reportCount);
                    msg.append(" ");
                    msg.append(
                            getString(R.string.action_new4)
                    );
                }
                alertView.setText(msg);

            }
        });
    }

    /**
     * The title is "<share prefix><magnitude> - <location> - <relative time>", with the location
     * converted to miles when unitsMiles is set. The body adds the absolute UTC time, the info
     * link and a footer naming the app flavor and its store link; the info URL is built twice,
     * once for the body and once as the third argument.
     */
    public final void shareQuake(Quake quake) {

        String link = Quake.getInfoUrl(quake, true);

        String loc = quake.loc;

        if (MyApplication.getBoolPref("unitsMiles"))
            loc = DistanceConverter.convertKmToMiles(loc);

        String url = MyApplication.isAllQuakes()
                ? "https://play.google.com/store/apps/details?id=com.garmetec.allquakes" :
                "https://play.google.com/store/apps/details?id=com.garmetec.garmetec";

        String msg = getString(R.string.action_share_message) + quake.mag + " - " + loc;

        String title = msg + " - " + TimeFormatter.formatTimeAgo(this, quake.time);

        msg = title + " - " + AppUtils.formatTimestamp(quake.time, "EEE, d MMM yyyy HH:mm:ss z", "UTC", true);

        msg += "\n" + getString(R.string.share_info_lbl) + ": " + link;

        startActivity(AppUtils.createShareIntent(title, msg + "\nvia "
                + (MyApplication.isAllQuakes() ? "AllQuakes" : "Volcanoes & Earthquakes") + " App - " + url, Quake.getInfoUrl(quake, true)));
    }

    public void setLoadingState(boolean loading) {

        // Loading shows the refresh button and progress bar and hides the last-update text;
        // finishing reverses that, but the progress bar becomes INVISIBLE so it keeps its space.
        // Absent views are skipped.
        this.loading = loading;

        if (!loading) {

            if (findViewById(R.id.refresh_btn) != null) {
                findViewById(R.id.refresh_btn).setVisibility(View.GONE);
            }
            if (findViewById(R.id.progressbar) != null) {
                findViewById(R.id.progressbar).setVisibility(View.INVISIBLE);
            }
            if (findViewById(R.id.lastupdate_text) != null) {
                findViewById(R.id.lastupdate_text).setVisibility(View.VISIBLE);
            }
        } else {

            if (findViewById(R.id.refresh_btn) != null) {
                findViewById(R.id.refresh_btn).setVisibility(View.VISIBLE);
            }
            if (findViewById(R.id.progressbar) != null) {
                findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
            }
            if (findViewById(R.id.lastupdate_text) != null) {
                findViewById(R.id.lastupdate_text).setVisibility(View.GONE);
            }

        }

    }

    public void updateFilterHeader(long loc, boolean filteredByLoc, int mag) {

        // Both header views must exist; outside compact mode it only swaps their visibility and
        // builds no text.
        if (findViewById(R.id.lastupdate_filtered) == null) {
            return;
        }
        if (findViewById(R.id.lastupdate) == null) {
            return;
        }

        if (!compactMode) {

            findViewById(R.id.lastupdate_filtered).setVisibility(View.GONE);

            findViewById(R.id.lastupdate).setVisibility(View.VISIBLE);
            return;
        } else {

            findViewById(R.id.lastupdate_filtered).setVisibility(View.VISIBLE);

            findViewById(R.id.lastupdate).setVisibility(View.GONE);
        }
        // Text starts as the filter label plus an optional country name, then is replaced entirely
        // when filteredByLoc is set: -1 gives the current-location label, a positive id the saved
        // location's name if it loads. -2 gives the all-reports label only in volcano builds, so
        // elsewhere the country text stays.
        StringBuilder filterDesc = new StringBuilder(getString(R.string.filter));
        String country = MyApplication.getStringPref("filterByCountry");
        if (!country.isEmpty()) {
            filterDesc.append(": ");
            String cname = AppUtils.getCountryName(country);
            filterDesc.append(cname);
        }
        if (filteredByLoc) {
            if (MyApplication.hasVolcanoes() && loc == -2) {
                filterDesc = new StringBuilder(
                        getString(R.string.filter_all_reports_noloc_label)
                );
            }
            if (loc == -1) {
                filterDesc = new StringBuilder(
                        getString(R.string.filter_current_loc)
                );
            } else if (loc > 0) {
                Location2 l = Location2.loadById(loc);
                if (l != null) {
                    filterDesc = new StringBuilder(
                            getString(R.string.filter_lable)
                                    .replace("###LOCATION###", l.name)
                    );
                }
            }
        }
        filterDesc.append(" - ");
        if (timeRangeType == 2) {
            filterDesc.append(getString(R.string.action_year));
            filterDesc.append(" ");
            filterDesc.append(year);
        } else {
            // Day of month is set to 1 before the month so a current day such as 31 cannot roll
            // into the next month: setting April on the 31st would otherwise yield May 1.
            final Calendar mc = Calendar.getInstance();
            mc.set(Calendar.DAY_OF_MONTH, 1);
            mc.set(Calendar.MONTH, month - 1);

            if (timeRangeType == 1) {
                filterDesc.append(getString(R.string.action_year));
                filterDesc.append(" ");
                filterDesc.append(mc.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
                filterDesc.append(" ");
                filterDesc.append(year);
            } else {
                filterDesc.append(day);
                filterDesc.append(" ");
                filterDesc.append(mc.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
                filterDesc.append(" ");
                filterDesc.append(year);
            }
        }
        // A positive magnitude appends " - M<mag>+", for example 5 gives " - M5+"; 0 adds nothing.
        if (mag > 0) {
            filterDesc.append(" - M");
            filterDesc.append(mag);
            filterDesc.append("+");
        }
        // The depth clause needs a positive maxDepth and loc other than -2; depthAsMax chooses
        // "<=" over ">=".
        int maxdepth = MyApplication.getIntPref("maxDepth");
        if (maxdepth > 0 && loc != -2) {
            filterDesc.append(" ");
            filterDesc.append(getString(R.string.period_depth_below_label));
            if (MyApplication.getBoolPref("depthAsMax")) {
                filterDesc.append(" <=");
                filterDesc.append(maxdepth);
                filterDesc.append(" ");
                filterDesc.append(AppUtils.getDistanceUnit());
                filterDesc.append(" ");
                filterDesc.append(getString(R.string.action_settings4));
            } else {
                filterDesc.append(" >=");
                filterDesc.append(maxdepth);
                filterDesc.append(" ");
                filterDesc.append(AppUtils.getDistanceUnit());
                filterDesc.append(" ");
                filterDesc.append(getString(R.string.action_settings4));
            }
        }

        ((TextView) findViewById(R.id.lastupdate_filtered_text)).setText(filterDesc.toString());
    }

    void setMode(int mode) {
        MyApplication.applyMode(this, mode);
    }

    void requestUpdates(boolean forceRefresh) {

        // The 2 s throttle uses a timestamp stored in MyApplication, so it is shared across every
        // activity, and a throttled call schedules nothing at all.
        if (System.currentTimeMillis() - MyApplication.lastUpdateRequestTime < 2000) {
            return;
        }

        MyApplication.lastUpdateRequestTime = System.currentTimeMillis();

        boolean metaLoad = MyApplication.isShowingLastYear();

        if (metaLoad) {
            MyApplication.scheduleTask(16);
        }

        // In last-year mode the quick update task is skipped unless isAllQuakes() is true and at
        // least one widget is counted; forceRefresh swaps task 0 for 6.
        if (!metaLoad || (MyApplication.isAllQuakes() && WidgetConfigStore.countWidgets(BaseActivity.this, 0) > 0)) {
            if (!forceRefresh) {
                MyApplication.scheduleTask(0);
            } else {
                MyApplication.scheduleTask(6);
            }
        }

        MyApplication.scheduleTask(10);

        // The remaining tasks run at most once per 60 s: calls at 0 s and 61 s schedule the full
        // set, while one at 30 s stops here after the quick tasks. forceRefresh swaps task 3 for
        // 7.
        if (System.currentTimeMillis() - MyApplication.lastFullRefreshTime < 60000) {
            return;
        }

        if (!forceRefresh) {
            MyApplication.scheduleTask(3);
        } else {
            MyApplication.scheduleTask(7);
        }

        MyApplication.scheduleTask(4);

        if (MyApplication.hasVolcanoes())
            MyApplication.scheduleTask(1);


        // reload News list
        if (MyApplication.getBoolPref("showNewsWeb")) {
            MyApplication.scheduleTask(23);
        }

        // Stamped only after all full-refresh tasks are scheduled, so an early return above leaves
        // the 60 s window unchanged.
        MyApplication.lastFullRefreshTime = System.currentTimeMillis();

    }

    public void updateDataAge(String fErrorStr) {
        // just the count has been updated
        updateReportCount();
        updateAlertCount();

        if (compactMode) {
            updateFilterHeader(0, false, 0);
            return;
        }


        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        final View headerFiltered = findViewById(R.id.lastupdate_filtered);
                        final View headerDefault = findViewById(R.id.lastupdate);
                        if (headerDefault == null) return;
                        if (!compactMode) {
                            if (headerFiltered != null)
                                headerFiltered.setVisibility(View.GONE);
                            headerDefault.setVisibility(View.VISIBLE);
                        } else {
                            if (headerFiltered != null)
                                headerFiltered.setVisibility(View.VISIBLE);
                            headerDefault.setVisibility(View.GONE);
                            if (loading) return;
                        }
                        TextView textView = headerDefault.findViewById(R.id.lastupdate_text);
                        if (textView == null) return;
                        // A non-empty argument is shown verbatim in place of the computed age;
                        // null is treated like empty.
                        String msg = fErrorStr;

                        if (msg == null) {
                            msg = "";
                        }
                        if (msg.isEmpty()) {
                            int maxage = MyApplication.getIntPref("maxAge");
                            double ad = MyApplication.getDataAge();
                            // The data age is floored to an int before computeDataAge, and the
                            // result is used as seconds since the epoch, matching currenttime
                            // below.
                            long last = (int) ReportSync.computeDataAge((int) Math.floor(ad), maxage);

                            long currenttime = (long) Math.floor(System.currentTimeMillis() * 0.001);
                            long age = currenttime - last;

                            // 7 776 000 s is 90 × 86 400. A timestamp of 0 gives an age equal to
                            // the current epoch seconds, far above that, so it skips to the last
                            // branch instead of showing a relative time.
                            if (age < 7776000) { //90 days
                                String formattedage = TimeFormatter.formatTimeAgo(BaseActivity.this, (int) last);
                                msg = " - " + getString(R.string.data_age_txt) + " " + formattedage + " - ";
                            } else if (last > 0) {
                                Calendar lastAge = Calendar.getInstance();
                                // last is in seconds
                                lastAge.setTimeInMillis(last * 1000L);
                                // Uses the default locale and time zone, unlike shareQuake, which
                                // formats in UTC.
                                SimpleDateFormat df = new SimpleDateFormat("d MMM HH:mm:ss z");
                                msg = " - " + getString(R.string.data_age_txt) + ": " + df.format(lastAge.getTime()) + " - ";
                            } else {
                                if (!MyApplication.isUpdating()) {
                                    msg = " - " + getString(R.string.data_age_txt_never) + " - ";
                                } else {
                                    msg = " - " + getString(R.string.data_age_loading) + " - ";
                                }
                                // At most five retries per activity until onResult resets the
                                // counter; each posts task 6 on a handler of the calling thread,
                                // here the UI thread, 6 000 ms later.
                                if (retryCount < 5) {
                                    retryCount++;

                                    new Handler().postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    MyApplication.scheduleTaskWithUid(6, 0);
                                                }
                                            },

                                            6000);

                                }
                            }
                        }
                        textView.setText(msg);
                    }
                }
        );
    }

    /**
     * onResult() is a callback for listener events.
     *
     * @param resultCode Notify result code.
     * @param resultData Result data.
     */
    @Override
    public void onResult(int resultCode, Bundle resultData) {

        String mapStats = "";
        String err = "";

        if (resultData != null) {
            mapStats = resultData.getString("mes", "");
            err = resultData.getString("err", "");
        }

        switch (resultCode) {
            case 1:
            case 7:

                retryCount = 0;
                setLoadingState(false);
                updateDataAge("");


                if (!mapStats.isEmpty())
                    MyApplication.showToast(mapStats, 1);

                break;
            case 3:
                updateAlertCount();
                updateReportCount();

                break;
            case 5:
                // In compact mode the filter header is rebuilt on wide layouts always, and on
                // narrow layouts only for mapMode 0 or 1.
                if (compactMode) {
                    if (!wideLayout) {
                        if (mapMode == 0 || mapMode == 1)
                            updateFilterHeader(0, false, 0);
                    } else {
                        updateFilterHeader(0, false, 0);
                    }
                }
                if (!mapStats.isEmpty())
                    MyApplication.showToast(mapStats, 1);

                break;
            case 0:
                // show refresh icon
                setLoadingState(true);

                // Passing mes makes it replace the computed data-age text while loading.
                updateDataAge(mapStats);

                break;
            case 2:
                setLoadingState(false);

                // The error toast timestamp lives in MyApplication, so across all screens an error
                // at 0 s is shown, one at 8 s is suppressed and one at 12 s is shown.
                if (!err.isEmpty() && System.currentTimeMillis() - MyApplication.lastErrorToastTime > 10000) {
                    MyApplication.showToast(err, 1);
                    MyApplication.lastErrorToastTime = System.currentTimeMillis();
                }

                updateDataAge(mapStats);
                // The header first shows mes, then scheduleRefresh swaps in the computed age 3 s
                // later.
                scheduleRefresh();

                break;
            case 12:
                setLoadingState(false);

                break;
            default:
                setLoadingState(false);

                updateDataAge("");

                break;
        }
    }

    private void refreshDataAge() {
        updateDataAge("");
    }

    /**
     * The handler is bound to the calling thread, so the redraw runs on the thread that handled
     * the result.
     */
    private void scheduleRefresh() {
        Runnable r = BaseActivity.this::refreshDataAge;
        new Handler().postDelayed(r, 3000);
    }

    @Override
    protected void onPause() {
        // The banner is paused and resumed with the activity; onResume also redraws the header
        // every time the screen returns.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();

        updateDataAge("");
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so when hasDetailPanel() returns false the Back key
        // does nothing at this level.
        onBackAction();
    }


    public void openReport(boolean showReportView, int eqUid, boolean didNotFeel) {
        // false opens the shaking-report form with quakeId and an optional didNotFeel flag; true
        // opens the felt-report list with showReports and eqUid, started from the application
        // context.
        if (!showReportView) {
            Intent intent = new Intent(this, ActivityShakingReport.class);
            intent.putExtra("quakeId", eqUid);
            if (didNotFeel)
                intent.putExtra("didNotFeel", true);
            startActivity(intent, null);
        } else {
            Intent intent = new Intent(getApplicationContext(), ActivityFeltReport.class);

            intent.putExtra("showReports", true);

            intent.putExtra("eqUid", eqUid);

            startActivity(intent);
        }
    }

    public final void openWebPage(String url) {
        // Returns without effect for an empty string.
        if (url.isEmpty()) return;

        // relative paths are resolved against the website
        if (url.length() < 4 || !url.startsWith("http")) {
            url = "https://www.site.example/" + url;
            if (MyApplication.isEntitled() && !url.contains("?openedFromPro")) {
                url += "?openedFromPro";
            }
        }

        Intent intentUrl = new Intent(Intent.ACTION_VIEW);
        intentUrl.setData(Uri.parse(url));
        try {
            startActivity(intentUrl);
        } catch (ActivityNotFoundException a) {
            MyApplication.showToast(getString(R.string.intent_no_app), 1);
        }
    }

    /**
     * Opens the shaking-report form without any quake extras, unlike openReport.
     */
    void openShakingReport() {
        Intent intent = new Intent(this, ActivityShakingReport.class);

        startActivity(intent);
    }
}
