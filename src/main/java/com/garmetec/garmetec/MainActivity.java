/*
 * Hosts the main tabbed screen: an action-bar tab strip with list, map, news and, when volcano
 * data is enabled, volcanoes; a navigation drawer whose click handler matches positions against
 * indices recorded while the drawer is built; and detail cards or overlays, each shown by
 * replacing a fragment into a container that starts collapsed and is expanded afterwards. On wide
 * screens it lays out a draggable two-pane split and keeps the map permanently in the detail pane,
 * so tab index 1 is mapped back to the current tab; SplitDragListener and SplitLayoutRunnable
 * resize the panes through setSplitWidths and clampInt. Startup work waits for AppInitializer, and
 * background results arrive through onResult and shouldContinue and are applied on the UI thread.
 * Tab history lives in tabBackStack, while detailBackStack tracks detail steps within a tab.
 * Fragment commits are gated by canCommitFragments, which depends on the resumed flag kept by
 * onResume and onPause.
 */
package com.garmetec.garmetec;

import app.activity.AppCache;
import app.activity.AppInitializer;
import app.activity.ListItemFragment;
import app.activity.LocationHelper2;
import app.activity.Notifications;
import app.activity.QuakeConfig;
import app.activity.RangePickerDialog;
import app.activity.SafeClickListener;
import adapter.DrawerItem;
import app.adapter.ItemAdapter;
import app.data.DbManager;
import app.data.Fault;
import app.data.Location2;
import app.data.PlateBoundary;
import app.data.Quake;
import app.data.QuakeCache;
import app.data.QuakeReport;
import app.data.ReportSync;
import app.data.Volcano;
import app.net.HttpClient;
import app.net.NotificationRegistry;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelStoreOwner;

import com.garmetec.garmetec.aq_widget.ActivityWidgets;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;

import me.pushy.sdk.Pushy;

import com.google.android.ump.UserMessagingPlatform;
import app.helpers.DiagnosticReport;

/**
 * Implements DbManager.ProgressListener so the database queue calls shouldContinue and onResult,
 * and OnDateSetListener so RangePickerDialog reports the chosen range through onDateSet.
 */
public class  MainActivity extends LocationActivity implements DbManager.ProgressListener, DatePickerDialog.OnDateSetListener, ViewModelStoreOwner
{

	public ListView drawerList;
	public DrawerLayout drawerLayout;

	/**
	 * Holds the drawer entries; a position in this list is the position that onDrawerItemSelected
	 * receives.
	 */
	private ArrayList menuItems;
	private ItemAdapter menuAdapter;

	/**
	 * Each index is the list position that buildDrawerItems gave the matching entry;
	 * onDrawerItemSelected tests them in a fixed order, so the first matching branch wins. Webcams
	 * and adventures are set to -1 when volcanoes are disabled, so no click can match them.
	 */
	private int updateItemIndex, changelogItemIndex, refreshItemIndex, infoItemIndex, rateItemIndex, shareItemIndex, settingsItemIndex, tsunamiItemIndex, settingsNotifyItemIndex, locationsItemIndex, legendItemIndex, clearCacheItemIndex,
			proItemIndex, shareAppItemIndex, webcamsItemIndex, adventuresItemIndex;

	/**
	 * Set to the last drawer entry by buildDrawerItems; a click on that entry runs
	 * showUpdateDialog.
	 */
	private int checkUpdateItemIndex = 0;

	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Set in onResume and cleared in onPause; canCommitFragments returns it as its final check, so
	 * no fragment is committed while paused.
	 */
	private boolean resumed;

	/**
	 * Refreshed from the "eqList" tag by updateFragmentVisibility and may be null before that
	 * runs, which is why every user checks it.
	 */
	private EqListFragment eqListFragment;
	/**
	 * Tab indices follow setupTabs: 0 list, 1 map, 2 news, 3 volcanoes. In the wide layout this
	 * stays off 1, because onCreate and handleIntent turn 1 into 0 and selecting the wide map
	 * never writes it.
	 */
	private int currentTab = 0;
	/**
	 * Package-private so SplitDragListener can read it; changed only by setSplitCollapsed.
	 */
	boolean splitCollapsed = false;

	// Back stack for multi-tab navigation
	private final ArrayDeque tabBackStack = new ArrayDeque<>();

	// Back stack for detail navigation within a tab
	public final ArrayDeque detailBackStack = new ArrayDeque<>();

	public long lastNavTime=0;

	/**
	 * Passed to eqListFragment.onLoadStateChanged: LOADING when a date filter is applied, ACTIVE
	 * after a result while compactMode is on, and IDLE otherwise.
	 */
	public enum LoadState
	{
		IDLE,
		LOADING,
		ACTIVE
	}

	/**
	 * Target the map should focus on after a tab switch. showQuakeOnMap, showVolcanoOnMap and
	 * loadStartupState set one of them and zero the other; message 4 in onResult consumes the
	 * quake uid, and applyDateFilter clears both.
	 */
	public int pendingQuakeUid = 0, pendingVolcanoId = 0;
	public Location2 pendingLocation=null; //used on startup to show a selected location

	public boolean needsMapRefresh=false;

	/**
	 * Collects uids reported by message 4 in onResult; cleared in onStop.
	 */
	public SparseBooleanArray openedUids = new SparseBooleanArray();

	/**
	 * True from onPause until onStop, so onResume and maybeShowInterstitial see it as true only
	 * when the activity was paused without being stopped.
	 */
	public boolean inBackground = false;

	private com.google.android.ump.ConsentInformation consentInfo;


	private String selectedTabKey="sel_tab";
	/**
	 * Country filter captured in onCreate; loadStartupState compares it with the current
	 * preference to detect a change made in settings.
	 */
	private String filterCountry;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// wideLayout comes from the base class and picks the layout, so it must be settled before
		// any findViewById below.
		setContentView(wideLayout ? R.layout.activity_main_wide : R.layout.activity_main);

		if (wideLayout)
		{
			// Only attaches the drag listener and posts the first sizing, because pane widths are
			// still 0 at this point.
			setupSplitDrag();
		}

		// Consent and ad setup wait until AppInitializer reports completion.
		AppInitializer.runWhenInitialized(this, this::initConsentAndAds);

		// Starting with compactMode off makes loadStartupState skip its filter-reload branch until
		// a time range has been chosen.
		compactMode=false;

		filterCountry=MyApplication.getStringPref("filterByCountry");

		LocationHelper2.initLocation(getApplicationContext()); //init location 
		
		if (MyApplication.getBoolPref("showNotifications")) // init notifications
		{
			Notifications.initNotifications();
			if (MyApplication.isPushyEnabled())
				Pushy.listen(getApplicationContext());
		}

		// Tabs must exist before any selectTab call sets the action-bar selection.
		setupTabs(actionBar);

		currentTab=MyApplication.getIntPref("startTabIndex");
		// The wide layout keeps the map in the detail pane, so a saved start tab of 1 (map) falls
		// back to 0 (list).
		if (wideLayout && currentTab == 1) currentTab = 0;

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		drawerList = (ListView) findViewById(R.id.left_drawer);

		menuItems = new ArrayList(); // List of menu items

		menuAdapter = new ItemAdapter(this, menuItems);

		drawerList.setAdapter(menuAdapter);

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		// While the drawer is open the ad container is hidden, and it is shown again on close, but
		// only when ads are enabled; both callbacks invalidate the options menu so it is rebuilt.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {
			
			@Override
		public void onDrawerOpened(View drawerView)
		{
				invalidateOptionsMenu();
				if (adsEnabled)
			findViewById(R.id.adRelativeLayout).setVisibility(View.INVISIBLE);
			
		}
			
		@Override
		public void onDrawerClosed(View drawerView)

	{
			invalidateOptionsMenu();
		if (adsEnabled)
			findViewById(R.id.adRelativeLayout).setVisibility(View.VISIBLE);
			
	}
		};

		drawerLayout.setDrawerListener(drawerToggle);


		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				
				onDrawerItemSelected(position);
				
			}
		});

		// Records the position indices that onDrawerItemSelected compares against.
		buildDrawerItems();
		
		// A non-null bundle makes handleIntent restore the tab and the tab back stack.
		handleIntent(savedInstanceState);
	}

	/**
	 * Actions that open another screen set i, which at the end marks the row checked, closes the
	 * drawer unless closeDrawer was cleared, and starts the activity. Actions done in place
	 * (shaking report, clearing data, feedback, review, version check) leave i null and skip that
	 * block.
	 */
	private void onDrawerItemSelected(int position) {
		Intent i=null;
		boolean closeDrawer=true;
		if (position == refreshItemIndex) {
			// The shaking report opens only after ensureLocationReady succeeds.
			if (ensureLocationReady()) {
				openShakingReport();
			}
		} else if (position == infoItemIndex) {
			i= new Intent(this, ActivityWebview.class);
			if (MyApplication.isAllQuakes())
				i.putExtra("URL", "https://www.geodata.example/" + MyApplication.getLanguagePathPrefix() + "app/allquakes.html");
			else i.putExtra("URL", "https://www.geodata.example/" + MyApplication.getLanguagePathPrefix() + "app/info.html");
			i.putExtra("title", getString(R.string.info) + " " + getString(R.string.app_name));
		} else if (position == proItemIndex) {
			i = new Intent(this, ActivityIAP.class);
		} else if (position == settingsItemIndex || position == settingsNotifyItemIndex) {
			if (position == settingsItemIndex) {
				i = new Intent(this, ActivitySettings.class);
				i.putExtra("title", getString(R.string.settings));
			} else {
				i = new Intent(this, ActivitySettingsNotify.class);
				i.putExtra("title", getString(R.string.notifications));
			}
		} else if (position == tsunamiItemIndex) {
			i = new Intent(this, ActivityTsunamiAlerts.class);
			i.putExtra("title", getString(R.string.tsunamiAlerts));
		} else if (position == locationsItemIndex) {
			i = new Intent(this, ActivityLocations.class);
			i.putExtra("title", getString(R.string.savedLoc));
		} else if (position == legendItemIndex) {
			i = new Intent(this, ActivityWebviewLegend.class);
		} else if (position == clearCacheItemIndex) {
			// Clears all stored earthquakes ("1=1" matches every row), marks reports as unsynced,
			// restarts location updates, trims the cache, schedules the reload tasks and records
			// the clear time in lClean. It closes the drawer itself because i stays null.
			compactMode = false;
			DbManager.delete("earthquakes", "1=1");
			ReportSync.setSynced(false);
			LocationHelper2.startLocationUpdates();

			AppCache.trimCache(getApplicationContext());
			
			MyApplication.scheduleTaskWithUid(11,0);
			MyApplication.putLongPref("lClean",System.currentTimeMillis()); //remember when we cleared the database
			if (MyApplication.isShowingLastYear())
				MyApplication.scheduleTask(16);
			MyApplication.scheduleTask(6);
			MyApplication.scheduleTaskWithUid(3, 0);
			
			MyApplication.showToast(getString(R.string.dataDeleted),0);
			
			drawerLayout.closeDrawer(drawerList);
			
			// The news page is reloaded only when its WebView is part of the current layout.
			WebView wv=(WebView)findViewById(R.id.newsWebView);
			if (wv!=null) wv.reload();
		}
		else if (position == rateItemIndex) {
			showConfirmDialog();
		}
		else if (position == shareItemIndex)
		{
			AppUtils.requestAppReview(this);
		}
		else if (position == shareAppItemIndex)
		{
			String visURL="https://www.geoportal.example/";
			if (MyApplication.isAllQuakes())
				visURL = "https://tremorwatch.example/";
			
			// Entitled users get a query flag appended to the site address.
			if (MyApplication.isEntitled()) visURL += "?openedFromPro";
			
			i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(visURL));
		}
		
		else if (position == webcamsItemIndex)
		{
			i =new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://webcams.geoportal.example/m"));
		}
		else if (position == adventuresItemIndex)
		{
			i =new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("https://www.geotours.example"));
		}
		else if (position == updateItemIndex)
		{
			// The drawer stays open behind the chooser that buildShareIntent returns.
			closeDrawer=false;
			i = buildShareIntent();
		}
		else if (position == changelogItemIndex)
		{
			i= new Intent(this, ActivityWebview.class);
			if (MyApplication.isAllQuakes())
				i.putExtra("URL","https://www.geodata.example/"+MyApplication.getLanguagePathPrefix()+"app/changelog-aq.html");
			else i.putExtra("URL","https://www.geodata.example/"+MyApplication.getLanguagePathPrefix()+"app/changelog.html");
			i.putExtra("title",getString(R.string.changelog));
		}
		else if (position == checkUpdateItemIndex) {
			showUpdateDialog();
		}

		if (i != null) {
			drawerList.setItemChecked(position, true);
			drawerList.setSelection(position);
			if (closeDrawer) drawerLayout.closeDrawer(drawerList);

			startActivity(i);
		}
	}

	/**
	 * Handles intent extras and restores the tab navigation.
	 * Called from onCreate and onNewIntent.
	 */
	private void handleIntent(Bundle savedInstanceState) {
		// Every call counts as an app use, so onCreate and each onNewIntent both increment the
		// counters.
		recordAppUse();
		
		Intent intent = getIntent();

		// Open the widgets screen when requested
		if (MyApplication.isAllQuakes() && intent != null && intent.getBooleanExtra("open_widgets", false))
		{
			// The extra is removed so a later pass over the same intent does not open the widgets
			// screen again.
			intent.removeExtra("open_widgets");
			startActivity(new Intent(this, ActivityWidgets.class));
		}

		// open_tab=eq_list resets the back stack
		String openTab = intent.getStringExtra("open_tab");
		if ("eq_list".equals(openTab))
		{
			tabBackStack.clear();
			currentTab = 0;
		}

		if (savedInstanceState != null) {
			// A saved tab overrides the start-tab preference, with the same wide-layout rule that
			// turns 1 into 0.
			currentTab = savedInstanceState.getInt(selectedTabKey, currentTab);
			if (wideLayout && currentTab == 1) currentTab = 0;
			ArrayList<Integer> stack = savedInstanceState.getIntegerArrayList("tabBackStack");
			if (stack != null) {
				tabBackStack.clear();
				// ArrayList is bottom-first, ArrayDeque.push adds to top,
				// so push in reverse to preserve original order
				for (int i = stack.size() - 1; i >= 0; i--) {
					tabBackStack.push(stack.get(i));
				}
			}
		}

		// In wide layout the map is always loaded into the detail pane first
		if (wideLayout)
		{
			selectTab(1); // load map into detail area
			// selectTab(1) in the wide layout leaves currentTab untouched, so a second call then
			// selects the real tab; for example, currentTab 2 loads the map into the detail pane
			// and then selects news, while currentTab 0 needs no second call.
			if (currentTab > 0 && currentTab != 1)
				selectTab(currentTab); // then switch to actual current tab
		}
		else
		{
			if (currentTab > 0) selectTab(currentTab);
		}

		// Because the wide layout never keeps currentTab at 1, the detail card is restored this
		// way only in the narrow layout. An existing card is reused unless it is being removed;
		// type 0 carries a quake uid and type 1 a volcano id.
		if (savedInstanceState != null && savedInstanceState.getBoolean("singleIsVisible") && currentTab == 1)
		{
			ListItemFragment mapLif = (ListItemFragment) getFragmentManager().findFragmentById(R.id.singleQuake);
			if (mapLif == null || mapLif.isRemoving()) mapLif = new ListItemFragment();
			if (pendingQuakeUid > 0)
				mapLif.setTypeAndIndex(0, pendingQuakeUid);
			else if (pendingVolcanoId > 0)
				mapLif.setTypeAndIndex(1, pendingVolcanoId);
			showSingleFragment(mapLif);
		}
	}


	/**
	 * Posted so the hit rect is read after layout; the touch delegate goes on the handle's parent,
	 * the split bar.
	 */
	private void updateSplitTouchArea() {
		final View splitBarContent = findViewById(R.id.splitBarContent);
		if (splitBarContent == null) return;
		View splitBar = (View) splitBarContent.getParent();
		splitBarContent.post(() -> expandTouchDelegate(splitBarContent, splitBar));
	}

	private void expandTouchDelegate(View view, View parent) {
		Rect rect = new Rect();
		view.getHitRect(rect);
		// Enlarge the touch area by 20dp on every side
		int inset = -dpToPx(20);
		// A negative inset grows the rect; at density 2.0, dpToPx(20) is 40, so the hit area
		// extends 40 px on each side.
		rect.inset(inset, inset);
		parent.setTouchDelegate(new TouchDelegate(rect, view));
	}

	private void updateSplitHandleAlpha() {
		View handle = findViewById(R.id.splitBarContent);
		if (handle == null) return;
		// The collapsed handle is drawn more opaque (0.9) than the expanded one (0.6).
		handle.setAlpha(splitCollapsed ? 0.9f : 0.6f);
	}

	/**
	 * Needs measured widths, so it runs from posted callbacks. Example at density 2.0: total 2000
	 * px, handle 20 px, both minimums 640 px, nothing saved, gives a target of 1000. Clamped to
	 * [640, 2000-20-640=1340], it stays 1000, and the right pane gets 2000-20-1000=980.
	 */
	private void layoutSplitPanes() {
		View leftPaneC = findViewById(R.id.leftPane);
		View rightPaneC = findViewById(R.id.rightPane);
		View splitLayoutC = findViewById(R.id.splitLayout);
		View splitBarC = findViewById(R.id.splitBar);
		if (leftPaneC == null || rightPaneC == null || splitLayoutC == null || splitBarC == null) return;

		int minLeftC = dpToPx(320);
		int minRightC = dpToPx(320);
		// split_left_px is written on drag release and before collapsing; -1 means no saved width,
		// and then half the width is used.
		int savedPxC = MyApplication.getIntPrefWithDefault("split_left_px", -1);

		int totalWidthC = splitLayoutC.getWidth();
		int handleWidthC = splitBarC.getWidth();

		int targetLeftC = savedPxC > 0 ? savedPxC : (int) (totalWidthC * 0.50f);
		targetLeftC = clampInt(targetLeftC, minLeftC, totalWidthC - handleWidthC - minRightC);

		setSplitWidths(leftPaneC, rightPaneC, handleWidthC, totalWidthC, targetLeftC);

		// When collapsed the handle is parked at the left edge; otherwise it is centred on the
		// split bar.
		if (splitCollapsed) {
			collapseSplit();
		} else {
			alignSplitPanes();
		}
		updateSplitTouchArea();
	}

	/**
	 * Returns true only when it is safe to commit fragment transactions:
	 * not finishing, not destroyed, state not saved and the activity is resumed.
	 */
	private boolean canCommitFragments() {
		// Unlike canShowFragments, this also requires resumed, so calls made between onPause and
		// onResume are dropped.
		if (isFinishing()) return false;
		if (isDestroyed()) return false;
		FragmentManager fm = getFragmentManager();
		if (fm == null) return false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && fm.isStateSaved()) return false;
		return resumed;
	}


	/**
	 * Math.max is applied last, so when max is below min (a container narrower than both minimums
	 * plus the handle) the result is min.
	 */
	final int clampInt(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Add the map fragment to the detail pane (wide layout) or the content frame.
	 */
	private void addMapFragment() {
		// Returns early when a map is already added and not being removed, so repeated calls from
		// onResume and selectTab do not stack map fragments.
		if (!canCommitFragments()) return;
		FragmentManager fm=getFragmentManager();
		Fragment existing = fm.findFragmentByTag("map");
		if (existing instanceof QuakeMapFragment &&
			((QuakeMapFragment) existing).isAdded() && !((QuakeMapFragment) existing).isRemoving())
			return;
		int containerId = wideLayout ? R.id.detailPane : R.id.content_frame;
		View detailContainer = findViewById(containerId);
		if (detailContainer == null) return;
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(containerId, new QuakeMapFragment(), "map");
		ft.commit();

	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
			// The drawer toggle consumes the home button first.
			if (drawerToggle.onOptionsItemSelected(item)){return true;}
			
		switch (item.getItemId()) {
			case R.id.action_refresh:
				if (ensureLocationReady()) {
					openShakingReport();
				}
				return true;
			case R.id.action_update_time_range:
				// The month field is stored 1-based (onDateSet adds 1), so the dialog gets
				// month-1.
				RangePickerDialog pd=new RangePickerDialog(this,this,timeRangeType,year,month-1,day);
				pd.show();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
	         getMenuInflater().inflate(R.menu.menu_main, menu);  
	         return true;  
	     }

	/**
	 * Compares the version string bundled here with MyApplication.latestVersion and shows either
	 * an about dialog, when treated as up to date, or an update prompt that opens the store
	 * listing.
	 */
	private void showUpdateDialog()
	{
		boolean installed=false;
		String version ="2.22.4";
		if (MyApplication.isAllQuakes()) version="1.1.4";
		// Identical strings count as installed without the numeric comparison.
		installed=version.equals(MyApplication.latestVersion);
		
		if (!installed)
		{
			String installedVersionS=MyApplication.latestVersion;
			String newVersionS=version;
			
			// Both strings are split on dots into four numeric slots. Non-digits are stripped, and
			// missing or unparsable parts stay 0; a null latest version yields all zeros.
			int[] iVersion={0,0,0,0};
			int[] iInstalledVersion={0,0,0,0};
			
			String[] sVersion=newVersionS.trim().split("\\.");
			String[] sInstalledVersion=(installedVersionS==null?new String[] {}:installedVersionS.trim().split("\\."));
			
			for (int i=0;i<iVersion.length;i++)
			{
				if (i<sVersion.length)
				{
					try{iVersion[i]=Integer.parseInt(sVersion[i].replaceAll("[^0-9]", ""));}catch (Throwable t){}				
				}
				if (i<sInstalledVersion.length)
				{
					try{iInstalledVersion[i]=Integer.parseInt(sInstalledVersion[i].replaceAll("[^0-9]", ""));}catch (Throwable t){}				
				}		
			}
			
			// The first differing slot decides: bundled greater counts as installed, smaller as
			// not. Example: bundled {2,22,4,0} against a latest value that parses to {2,23,0,0}
			// stops at index 1 with 22<23, so the update prompt appears. A null latest gives
			// {0,0,0,0}, so the bundled version counts as installed. If every slot ties, installed
			// stays false.
			for (int i=0;i<iVersion.length;i++)
			{
				if (iVersion[i]<iInstalledVersion[i])
				{
					installed=false;
					break;
				}
				else if (iVersion[i]>iInstalledVersion[i])
				{
					installed=true;
					break;
				}
			}

		}
		
		
		String sVersion=getString(R.string.app_version);
		// The ###VERSION### placeholder in the resource string is replaced with the bundled
		// version.
		sVersion=sVersion.replace("###VERSION###", (MyApplication.isAllQuakes()?"1.1.4":version));
		if (installed)
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(this,MyApplication.getDialogTheme(this)).setTitle(sVersion).setIcon(R.drawable.ic_app).setPositiveButton(R.string.appClose, null);
   		 	builder.show();
		}
		
		else
		{
			sVersion=getString(R.string.app_update).replace("###V###", MyApplication.latestVersion);
			
			String sMessage=getString(R.string.update_message).replace("###VERSION###", (MyApplication.isAllQuakes()?"1.1.4":version));
			SafeClickListener updateClick = SafeClickListener.of(new DialogInterface.OnClickListener() {
   		    @Override
   		    public void onClick(DialogInterface dialog, int whichButton) {
   		    	try
   		    	{
   		    	// ActivityNotFoundException is caught when no app can handle the view intent.
   		    	Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.garmetec.garmetec"));
                startActivity(i);
   		    	}catch (ActivityNotFoundException e){e.printStackTrace();}
   		    }
			});
			Dialog alertDialog = new AlertDialog.Builder(this,MyApplication.getDialogTheme(this))
			 		 .setTitle(sVersion).setMessage(sMessage).setIcon(R.drawable.ic_update).setPositiveButton(R.string.ok, updateClick).setNegativeButton(R.string.appCancel, null)
		   		     .create();
			   		 alertDialog.show();
			   		// attachTo receives the dialog only after show, the same order used in
			   		// showConfirmDialog.
			   		updateClick.attachTo(alertDialog);
		}	
	}


	/**
	 * Adds one to useCount on every call and, once per calendar day, adds one to activeDays and
	 * updates a run of consecutive days.
	 */
	private void recordAppUse()
	{
		int count= MyApplication.getIntPrefWithDefault("useCount",0)+1;
		MyApplication.putIntPref("useCount",count);
		
		Calendar nowC=Calendar.getInstance();
		// Calendar fields 1, 2 and 5 are YEAR, zero-based MONTH (hence +1) and DAY_OF_MONTH,
		// packed as yyyymmdd; day 5 of the third month gives year*10000+305.
		int todayI=nowC.get(1)*10000+(nowC.get(2)+1)*100+nowC.get(5);

		int lastActiveDay= MyApplication.getIntPrefWithDefault("lastActiveDay", 0);

		if (todayI!=lastActiveDay) {
			MyApplication.putIntPref("activeDays", MyApplication.getIntPrefWithDefault("activeDays", 0) + 1);

			// The run restarts at 1 when there is no previous day or the previous day was not
			// yesterday. Yesterday is computed with DAY_OF_YEAR -1, so month and year boundaries
			// work, and the run is capped at 3650.
			int streak=1;
			if (lastActiveDay != 0) {
				Calendar yesterdayC=(Calendar)nowC.clone();
				yesterdayC.add(Calendar.DAY_OF_YEAR, -1);
				int yesterdayI=yesterdayC.get(1)*10000+(yesterdayC.get(2)+1)*100+yesterdayC.get(5);
				if (lastActiveDay == yesterdayI) {
					// Continuing a streak
					streak = MyApplication.getIntPrefWithDefault("internals_active_streak_days", 0) + 1;
					streak = Math.min(streak, 3650);
				}
			}
			MyApplication.putIntPref("internals_active_streak_days", streak);
			MyApplication.putIntPref("lastActiveDay", todayI);
		}
	}

	/**
	 * Rounds to the nearest pixel; at density 2.0, 320 dp becomes 640 px.
	 */
	final int dpToPx(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }


	/**
	 * Hide tab fragments that do not belong to the current tab selection.
	 * Single fragment transaction to avoid per-fragment commits.
	 */
	private void updateFragmentVisibility() {
		// Only hides fragments; it never shows one, and only fragments already present are
		// touched. Narrow example: a resolved tab of 1 hides list, news and volcanoes and keeps
		// the map. In the wide layout the list stays for tabs 0 and 1, and news and volcanoes stay
		// for their own tab or 1.
		if (actionBar==null) return;

		// Don't commit fragment transactions if the activity is in a state
		// where the fragment manager rejects commits.
		if (!canCommitFragments()) return;

		FragmentManager fm=getFragmentManager();
		int tab=currentTabIndex();
		FragmentTransaction ft = fm.beginTransaction();
		boolean changed = false;

		// Refreshes the cached eqListFragment field on every call.
		eqListFragment = (EqListFragment) fm.findFragmentByTag("eqList");
		if (eqListFragment != null)
		{
			boolean shouldShow = !wideLayout ? (tab == 0) : (tab == 0 || tab == 1);
			if (!eqListFragment.isHidden() && !shouldShow)
			{
				ft.hide(eqListFragment);
				changed = true;
			}
		}
		QuakeMapFragment mapFrag = (QuakeMapFragment) fm.findFragmentByTag("map");
		if (!wideLayout && mapFrag != null && !mapFrag.isHidden() && tab != 1)
		{
			ft.hide(mapFrag);
			changed = true;
		}
		NewsFragment newsFrag = (NewsFragment) fm.findFragmentByTag("news");
		boolean shouldShowNews = !wideLayout ? (tab == 2) : (tab == 2 || tab == 1);
		if (newsFrag != null && !newsFrag.isHidden() && !shouldShowNews)
		{
			ft.hide(newsFrag);
			changed = true;
		}
		if (MyApplication.hasVolcanoes())
		{
			VolcanoListFragment volFrag = (VolcanoListFragment) fm.findFragmentByTag("volcanoes");
			boolean shouldShowVol = !wideLayout ? (tab == 3) : (tab == 3 || tab == 1);
			if (volFrag != null && !volFrag.isHidden() && !shouldShowVol)
			{
				ft.hide(volFrag);
				changed = true;
			}
		}
		// No transaction is committed when nothing needed hiding.
		if (!changed) return;
		// Commits allowing state loss, and an IllegalArgumentException from the commit is ignored.
		try { ft.commitAllowingStateLoss(); } catch (IllegalArgumentException ignored) {}
	}

	/**
	 * Get the effective tab index.
	 * When viewing the map on a wide layout (tab index 1), return the current tab instead.
	 */
	private int currentTabIndex() {
		// Before the action bar exists the stored field is used. In the wide layout an action-bar
		// index of 1 resolves to currentTab, so callers see the list-side tab.
		if (actionBar==null) return currentTab;
		int idx = actionBar.getSelectedNavigationIndex();
		if (wideLayout && idx == 1) return currentTab;
		return idx;
	}

	/**
	 * Returns null for any index outside 0 to 3; onBackPressed then skips the in-tab reload.
	 */
	private String tabFragmentTag(int tabIndex)
	{
		if (tabIndex == 0) return "eqList";
		if (tabIndex == 1) return "map";
		if (tabIndex == 2) return "news";
		if (tabIndex == 3) return "volcanoes";
		return null;
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls, including loadStartupState's, read the new
		// extras; handleIntent gets null so nothing is restored from saved state.
		setIntent(intent);
		handleIntent(null);
	}

	/**
	 * Clears in-tab detail history but pushes nothing onto tabBackStack, so onBackPressed uses it
	 * to pop. In the wide layout, tab 1 reuses or adds the map fragment without touching
	 * currentTab or the action-bar selection.
	 */
	public void selectTab(int tabId)
	{
		detailBackStack.clear();
		if (wideLayout && tabId == 1)
		{
			QuakeMapFragment mf = (QuakeMapFragment) getFragmentManager().findFragmentByTag("map");
			if (mf != null && mf.isAdded() && !mf.isRemoving()) mf.onReturnToMap();
			else addMapFragment();
		}
		else
		{
			currentTab = tabId;
			ActionBar bar=actionBar; if (bar!=null) bar.setSelectedNavigationItem(tabId);
		}

	}

	/**
	 * Navigate to a tab and save current tab for back navigation.
	 */
	public void navigateToTab(int tabId) {
		// Selecting the current tab does nothing. Otherwise the previous tab is pushed so
		// onBackPressed can return to it, except for the wide map, which returns or adds the map
		// without a push.
		if (tabId == currentTab) return;
		detailBackStack.clear();
		if (wideLayout && tabId == 1)
		{
			QuakeMapFragment mf = (QuakeMapFragment) getFragmentManager().findFragmentByTag("map");
			if (mf != null && mf.isAdded() && !mf.isRemoving()) { mf.onReturnToMap(); return; }
			addMapFragment();
		}
		else
		{
			tabBackStack.push(currentTab);
			ActionBar bar = actionBar;
			if (bar != null) bar.setSelectedNavigationItem(tabId);
			currentTab = tabId;
		}
	}

	/**
	 * Weight 0 makes the explicit pixel widths take effect; the right pane gets whatever the left
	 * pane and the handle leave, and the handle is then recentred.
	 */
	final void setSplitWidths(View leftPaneZ, View rightPaneZ, int handleWidthZ, int totalWidthZ, int leftWidthZ) {
		LinearLayout.LayoutParams leftLpZ = (LinearLayout.LayoutParams) leftPaneZ.getLayoutParams();
		leftLpZ.width = leftWidthZ;
		leftLpZ.weight = 0f;
		leftPaneZ.setLayoutParams(leftLpZ);
		LinearLayout.LayoutParams rightLpZ = (LinearLayout.LayoutParams) rightPaneZ.getLayoutParams();
		rightLpZ.width = totalWidthZ - handleWidthZ - leftWidthZ;
		rightLpZ.weight = 0f;
		rightPaneZ.setLayoutParams(rightLpZ);
		alignSplitPanes();
	}

	/**
	 * Called from onCreate and again from onConfigurationChanged; each call installs a new drag
	 * listener and posts a fresh layout pass.
	 */
	private void setupSplitDrag()
	{
		if (!wideLayout) return;

		final View leftPane = findViewById(R.id.leftPane);
		final View rightPane = findViewById(R.id.rightPane);
		final View splitBar = findViewById(R.id.splitBarContent);
		final View splitLayout = findViewById(R.id.splitLayout);
		if (leftPane == null || rightPane == null || splitBar == null || splitLayout == null) return;

		final int minLeft = dpToPx(320);
		final int minRight = dpToPx(320);

		// Defer initial layout to after the first draw frame so that
		// getWidth() returns the actual measured size, not 0.
		splitLayout.post(() -> layoutSplitPanesDeferred());

		splitBar.setOnTouchListener(new SplitDragListener(this, leftPane, splitLayout, minLeft, minRight, rightPane));
	}


	/**
	 * removeAllTabs keeps a repeated call from duplicating tabs. The order of the array fixes the
	 * indices 0 to 3 used throughout, and the fourth tab exists only with volcano data.
	 */
	private void setupTabs(ActionBar bar)
	{
		if (bar == null) return;

		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.removeAllTabs();

		TabSelectionListener listener=new TabSelectionListener(this);

		int[] tabs=(MyApplication.hasVolcanoes()?
				new int[]{R.string.tabList,R.string.tabMap,R.string.tabNews,R.string.tabVolcanoes}
				:new int[]{R.string.tabList,R.string.tabMap,R.string.tabNews});

		for (int titleRes : tabs)
		{
			bar.addTab(bar.newTab().setText(getString(titleRes)).setTabListener(listener));
		}

	}

	/**
	 * Opened from the rate drawer entry; on OK it sends a feedback email, and the checkbox decides
	 * whether exceptions are included.
	 */
	private void showConfirmDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_contact_developers, null); 
        final CheckBox wExceptions = (CheckBox) view.findViewById(R.id.wForEQsCB);
        
        
   		 SafeClickListener contactClick = SafeClickListener.of(new DialogInterface.OnClickListener() {
   		    @Override
   		    public void onClick(DialogInterface dialog, int whichButton) {
   		    	
   		    	boolean withExceptions=wExceptions.isChecked();
   		    	
   		    	AppUtils.sendFeedbackEmail(MainActivity.this, withExceptions);

   		     }
   		    	
   		    });
   		final Dialog alertDialog = new AlertDialog.Builder(this,MyApplication.getDialogTheme(this))
   		 		 .setTitle(R.string.email).setView(view).setPositiveButton(R.string.ok, contactClick).setNegativeButton(R.string.appCancel, null)
	   		     .create();
   		 alertDialog.show();
   		 contactClick.attachTo(alertDialog);
	   		 
	}

	/**
	 * Called from onResume and after choosing a time range. It shows an interstitial only for
	 * non-entitled users, at most once per 300000 ms (5 minutes), after initialisation, more than
	 * 20 s after the last quake load, while inBackground is set, and only once a loaded ad is old
	 * enough.
	 */
	public void maybeShowInterstitial() {
		// Only show interstitials in the free version
		if (MyApplication.isEntitled()) return;

		long ct = System.currentTimeMillis();

		// Throttle: at most one interstitial every 5 minutes
		if (ct - MyApplication.getLongPref("lastInterstitialShown") <= 300000L) return;

		if (AppInitializer.isInitialized() && DiagnosticReport.lastQuakeLoadTime < (ct - 20000)) {
			// Only show if the ad is loaded
			if (inBackground && interstitialAd != null && MyApplication.interstitialChance > (Math.random() * 10)) {
				long loadTime = MyApplication.interstitialLoadTime;
				// interstitialDelay is in seconds; it is multiplied by 1000 to compare with the
				// millisecond age of the loaded ad.
				if (loadTime > 0 && ((ct - loadTime) >  MyApplication.interstitialDelay * 1000L)) {
					interstitialAd.show(this);
					MyApplication.putLongPref("lastInterstitialShown", ct);
				}
			}
		}
	}

	/**
	 * Does nothing unless both the card container and its scroll view are in the current layout.
	 */
	public void showSingleFragment(Fragment newFragment)
	{
		View singleQuake = findViewById(R.id.singleQuake);
		ScrollView sv = (ScrollView) findViewById(R.id.detailScrollView);
		if (sv == null || singleQuake == null) return;
		showFragmentWithTransition(newFragment, singleQuake, sv, "single");
	}

	/**
	 * Drops the request silently when commits are not allowed. Otherwise it shows and raises the
	 * scroll view, zeroes the container height, replaces its fragment with a fade and then expands
	 * it.
	 */
	public void showFragmentWithTransition(Fragment newFragment, View targetLayout, ScrollView scrollView, String tag)
	{
		if (targetLayout == null || newFragment == null) return;
		if (!canCommitFragments()) return;

		targetLayout.clearAnimation();

		// Show scroll view and bring to front
		if (scrollView != null)
		{
			scrollView.setVisibility(View.VISIBLE);
			scrollView.bringToFront();
		}

		// Start collapsed; the container is expanded once the fragment is added
		ViewGroup.LayoutParams preLp = targetLayout.getLayoutParams();
		preLp.height = 0;
		targetLayout.setLayoutParams(preLp);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(targetLayout.getId(), newFragment, tag);
		// Allows state loss, while removeDetailFragment commits normally.
		ft.commitAllowingStateLoss();

		// Posted so updateDetailVisibility checks the fragment on a later main-thread pass and
		// expands the container only once the fragment is added.
		targetLayout.post(() -> updateDetailVisibility(targetLayout));
	}

	/**
	 * Schedules work 8 for the chosen range with an empty region and, in filter modes 2 or 3 with
	 * a non-empty country, a second run for that country. It then shows LOADING, drops any pending
	 * map target and refreshes the visible fragments 2000 ms later.
	 */
	public void applyDateFilter() {
		MyApplication.scheduleWork(8, timeRangeType, year, month, day, "");
		loading = true;
		int filterType=MyApplication.getIntPref("filterMode");
		if (filterType==2 || filterType==3) // filter by region
		{ 
			String fileRegion=MyApplication.getStringPref("filterByCountry");
			if (!fileRegion.isEmpty()) MyApplication.scheduleWork(8,timeRangeType,year,month,day,fileRegion);
		}
		if(eqListFragment!=null) eqListFragment.onLoadStateChanged(LoadState.LOADING);
		pendingLocation=null; pendingQuakeUid=0; pendingVolcanoId=0; // remove pending location from map if was selected previously
		mainHandler.postDelayed(this::refreshFragmentsDeferred, 2000);
	}

	/**
	 * Skips when the card already shows this uid. Otherwise it starts collapsing the current card
	 * and shows a new one; any exception is swallowed, so a failure just leaves no card.
	 */
	public void showQuakeDetail(int uid, int type)
	{
		try
		{
			// Dedup: skip if same item already shown
			ListItemFragment existing = (ListItemFragment) getFragmentManager().findFragmentById(R.id.singleQuake);
			if (existing != null && !existing.isRemoving() && uid == existing.getItemIndex())
				return;
			hideSingleFragment();
			ListItemFragment lif = new ListItemFragment();
			lif.setTypeAndIndex(type, uid);
			showSingleFragment(lif);
		}
		catch (Exception e) { }
	}

	/**
	 * Same pattern as showQuakeDetail, with the fault passed in directly and its uid as the
	 * duplicate key.
	 */
	public void showQuakeDetail(Fault fault)
	{
		int uid = fault.uid;
		try
		{
			// Dedup: skip if same item already shown
			ListItemFragment existing = (ListItemFragment) getFragmentManager().findFragmentById(R.id.singleQuake);
			if (existing != null && !existing.isRemoving() && uid == existing.getItemIndex())
				return;
			hideSingleFragment();
			ListItemFragment lif = new ListItemFragment();
			lif.setEntry(fault);
			showSingleFragment(lif);
		}
		catch (Exception e) { }
	}

	/**
	 * The plate boundary's uid is the duplicate key, compared with the shown card's item index.
	 */
	public void showDetail(PlateBoundary pb)
	{
		int uid = pb.uid;
		try
		{
			ListItemFragment existing = (ListItemFragment) getFragmentManager().findFragmentById(R.id.singleQuake);
			if (existing != null && !existing.isRemoving() && uid == existing.getItemIndex())
				return;
			hideSingleFragment();
			ListItemFragment lif = new ListItemFragment();
			lif.setDeformation(pb);
			showSingleFragment(lif);
		}
		catch (Exception e) { }
	}

	/**
	 * With more than one selectable item the title gets a count suffix; for example, 2 of 5 gives
	 * "title 2/5".
	 */
	public void setTabTitle(int tabPosition, String title, int numSel, int maxSel)
	{
		ActionBar bar=actionBar;
		if (bar==null) return;
		if (maxSel>1)
		{
			bar.getTabAt(tabPosition).setText(title+" "+numSel+"/"+maxSel);
			
		}
		else bar.getTabAt(tabPosition).setText(title);
	}

	/**
	 * The report's userId serves as the duplicate key.
	 */
	public void showDetail(QuakeReport qr)
	{
		int uid = qr.userId;
		try
		{
			ListItemFragment existing = (ListItemFragment) getFragmentManager().findFragmentById(R.id.singleQuake);
			if (existing != null && !existing.isRemoving() && uid == existing.getItemIndex())
				return;
			hideSingleFragment();
			ListItemFragment lif = new ListItemFragment();
			lif.setNote(qr);
			showSingleFragment(lif);
		}
		catch (Exception e) { }
	}

	/**
	 * Checks for a duplicate in the given container rather than the single-card slot, closes the
	 * single card, and shows the volcano without a scroll view.
	 */
	public void showVolcanoDetail(int volcanoId, View targetLayout)
	{
		if (targetLayout == null) return;
		try
		{
			ListItemFragment existing = (ListItemFragment) getFragmentManager().findFragmentById(targetLayout.getId());
			if (existing != null && !existing.isRemoving() && volcanoId == existing.getItemIndex())
				return;
			hideSingleFragment();
			ListItemFragment lif = new ListItemFragment();
			lif.setTypeAndIndex(1, volcanoId);
			showFragmentWithTransition(lif, targetLayout, null, "volcano");
		}
		catch (Exception e) { }
	}

	/**
	 * Same checks as canCommitFragments without the resumed flag, so it is still true while
	 * paused.
	 */
	public boolean canShowFragments()
	{
		if (isFinishing()) return false;
		if (isDestroyed()) return false;
		FragmentManager fm = getFragmentManager();
		if (fm == null) return false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && fm.isStateSaved()) return false;
		return true;
	}

	/**
	 * The overlay has no scroll view, so null is passed for it.
	 */
	public boolean closeOverlay()
	{
		View overlay = findViewById(R.id.overlayContainer);
		return hideDetailFragment(null, overlay);
	}


	public boolean hideSingleFragment()
	{
		ScrollView sv = (ScrollView) findViewById(R.id.detailScrollView);
		View singleQuake = findViewById(R.id.singleQuake);
		return hideDetailFragment(sv, singleQuake);
	}

	/**
	 * Returns true only when a fragment was found and its collapse started, which lets
	 * onBackPressed treat the press as handled. With no fragment, it just hides a visible scroll
	 * view and returns false.
	 */
	public boolean hideDetailFragment(ScrollView sv, View container)
	{
		if (container == null) return false;
		if (!canCommitFragments()) return false;
		Fragment frag = getFragmentManager().findFragmentById(container.getId());
		if (frag == null)
		{
			if (sv != null && sv.getVisibility() != View.GONE) sv.setVisibility(View.GONE);
			return false;
		}
		// Remove the fragment once the collapse animation has ended
		AppUtils.collapseAndRun(container, () -> removeDetailFragment(frag, sv));
		return true;
	}

	/**
	 * Runs after the collapse animation; this commit does not allow state loss.
	 */
	private void removeDetailFragment(Fragment fragment, ScrollView sv)
	{
		getFragmentManager().beginTransaction().remove(fragment).commit();
		if (sv != null) sv.setVisibility(View.GONE);
	}


	/**
	 * Narrow layouts switch to the map with a back-stack entry. Wide layouts post the selection to
	 * the main looper so it runs after the current call returns.
	 */
	public void showVolcanoOnMap(int volcanoId) {
		pendingQuakeUid=0;
		pendingVolcanoId=volcanoId;
		needsMapRefresh=true;
		if (!wideLayout) navigateToTab(1);
		else 
			mainHandler.post(this::selectMapTabDeferred);
	}

	/**
	 * Method-reference targets for the posts in showVolcanoOnMap and showQuakeOnMap.
	 */
	private void selectMapTabDeferred()
	{
		selectTab(1);
	}

	private void selectMapTabDeferred2()
	{
		selectTab(1);
	}

	/**
	 * Progress callback from the database queue.
	 * Returns whether the current operation should continue.
	 */
	@Override
	public boolean shouldContinue(int progress, int maxValue)
	{
		// Returning false from here stops the current database operation.
		if (!super.tryRefreshCounts(progress)) return false;

		// Debounce: don't spam UI back-to-back
		long ct = System.currentTimeMillis();
		// lastBackPressTime holds the time of the last list refresh triggered here; within 3000 ms
		// the operation continues without UI work. For example, a refresh at t followed by
		// progress 0 at t+1000 is skipped.
		if ((ct - lastBackPressTime) < 3000) return true;

		// Only progress 0 with a visible list triggers a refresh, which is moved to the UI thread.
		if(progress==0 && eqListFragment!=null && eqListFragment.isVisible())
		{
			runOnUiThread(new Runnable() { @Override public void run() { eqListFragment.refreshData();}});
			lastBackPressTime=ct;
		}

		return true;
	}

	private long lastBackPressTime=0;

	 /**
	  * Main-looper handler for the deferred map selection and the 2000 ms refresh after a date
	  * filter.
	  */
	 private final Handler mainHandler = new Handler(Looper.getMainLooper());

	 @Override
	public void onResult(int message, Bundle resultData)
	{
		// The base class handles the result first; all UI work below runs inside one runOnUiThread
		// runnable.
		super.onResult(message, resultData);
		try
		{
			this.runOnUiThread(new Runnable() { @Override public void run() {

				// Results 1, 7, 12 and 13 update the list's load state in every case, but refresh
				// its data only when the list tab is active.
				if (message==1 || message==7 || message==12 || message==13)
				{
					if (eqListFragment!=null)
					{
						if (currentTabIndex()==0) eqListFragment.refreshData(); // only refresh when EQ tab is active
						
						if (compactMode) eqListFragment.onLoadStateChanged(LoadState.ACTIVE);
						else eqListFragment.onLoadStateChanged(LoadState.IDLE); // stop progress bar
					}
					// The wide map is always on screen, so it refreshes on any tab; result 13
					// calls startUpdate(true) instead of refreshData.
					if (wideLayout || currentTabIndex() == 1)
					{
						QuakeMapFragment mapFrag = (QuakeMapFragment) getFragmentManager().findFragmentByTag("map");
						if (mapFrag != null && !mapFrag.isDetached())
						{
							if (message == 13) mapFrag.startUpdate(true);
							else mapFrag.refreshData();
						}
					}
				}
				else if (message==6)
				{
					if (MyApplication.hasVolcanoes())
					{
						VolcanoListFragment volcFrag = (VolcanoListFragment) getFragmentManager().findFragmentByTag("volcanoes");
						// Volcano list refresh needs the fragment visible and tab 3 active.
						if (volcFrag != null && volcFrag.isVisible() && currentTabIndex()==3) volcFrag.refreshData();
					}
				}
				else if (message==11)
				{
					// Result 11 refreshes the list only when it is attached and autoRefresh is on.
					if (eqListFragment!=null && !eqListFragment.isDetached() && eqListFragment.autoRefresh)
						eqListFragment.refreshData();
				}
				else if (message==4)
				{
					// The uid is recorded even when the map ignores it below; each return ends
					// only this runnable.
					int newQuakeUid=resultData.getInt("uidValue",0);
					if (newQuakeUid>0) openedUids.put(newQuakeUid, true);
					// Only process this result on the map tab
					if (!wideLayout && currentTabIndex() != 1) return;
					// Only the quake the map is waiting for is acted on. The pending uid is
					// cleared before goToQuake, so a repeated result does not move the map again.
					if (!(pendingQuakeUid==newQuakeUid)) return;
					QuakeMapFragment mapFrag = (QuakeMapFragment) getFragmentManager().findFragmentByTag("map");
					if (mapFrag == null || mapFrag.isDetached()) return;
					pendingQuakeUid=0;
					mapFrag.goToQuake(newQuakeUid,false,false);
				}
				else if (message==2)
					// stop loading progress bar
				{
					if (eqListFragment!=null) eqListFragment.onLoadStateChanged(LoadState.IDLE);
				}
			}});
		}catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Non-entitled users get a consent-status request and an interstitial load that starts without
	 * waiting for the consent callback; update failures are ignored. The five scheduled tasks run
	 * for every user.
	 */
	private void initConsentAndAds()
	{
		if (!MyApplication.isEntitled())
		{
			com.google.android.ump.ConsentRequestParameters params = new com.google.android.ump.ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).setAdMobAppId("ca-app-pub-0000000000000000~0000000000").build();
			consentInfo = UserMessagingPlatform.getConsentInformation(this);
			consentInfo.requestConsentInfoUpdate(this, params, new com.google.android.ump.ConsentInformation.OnConsentInfoUpdateSuccessListener()
			{
				@Override
				public void onConsentInfoUpdateSuccess()
				{
					if (consentInfo.isConsentFormAvailable())
						loadConsentForm();
				}
			}, new com.google.android.ump.ConsentInformation.OnConsentInfoUpdateFailureListener()
			{
				@Override
				public void onConsentInfoUpdateFailure(com.google.android.ump.FormError formError)
				{
				}
			});
			loadInterstitial();
		}
		MyApplication.scheduleTaskWithUid(13, 0);
		MyApplication.scheduleTaskWithUid(5, 0);
		MyApplication.scheduleTaskWithUid(11, 0);
		MyApplication.scheduleTaskWithUid(2, 0);
		MyApplication.scheduleTaskWithUid(19, 0);
	}

	/**
	 * The form is shown only when the consent status equals 2. After dismissal it is reloaded on
	 * the UI thread, so it appears again while the status stays 2; load failures are ignored.
	 */
	public void loadConsentForm()
	{
		UserMessagingPlatform.loadConsentForm(this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener()
		{
			@Override
			public void onConsentFormLoadSuccess(com.google.android.ump.ConsentForm consentForm)
			{
				if(consentInfo.getConsentStatus() == 2)
				{
					consentForm.show(MainActivity.this, new com.google.android.ump.ConsentForm.OnConsentFormDismissedListener()
					{
						@Override
						public void onConsentFormDismissed(com.google.android.ump.FormError formError)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									loadConsentForm();
								}
							});
						}
					});
				}
			}
		}, new UserMessagingPlatform.OnConsentFormLoadFailureListener()
		{
			@Override
			public void onConsentFormLoadFailure(com.google.android.ump.FormError formError)
			{
			}
		});
	}

	/**
	 * Mirror of showVolcanoOnMap for a quake: sets the uid that message 4 in onResult matches
	 * before moving the map.
	 */
	public void showQuakeOnMap(int uid)
	{
		pendingQuakeUid=uid;
		pendingVolcanoId=0;
		needsMapRefresh=true; 
		if (!wideLayout) navigateToTab(1);
		else
			mainHandler.post(this::selectMapTabDeferred2);
	}

	public void showVolcanoOverlay(View view, int volcanoId)
	{
		// Any open overlay starts closing first. An unknown volcano id leaves the screen with no
		// overlay.
		closeOverlay();
		Volcano volcano = Volcano.loadVolcano(volcanoId);
		if (volcano == null) return;
		MyApplication.refreshVolcanoIfStale(volcano);
		View overlay = findViewById(R.id.overlayContainer);
		if (overlay == null) return;
		ListItemFragment lif = new ListItemFragment();
		lif.setTypeAndIndex(1, volcanoId);
		showFragmentWithTransition(lif, overlay, null, "volcano");
	}


	/**
	 * Each stage consumes the press in order: expand a collapsed split, close the detail card,
	 * close the overlay, step back inside the tab, return to the previous tab; only then does the
	 * activity close.
	 */
	@Override public void onBackPressed() {
		// If split pane is collapsed, expand it back
		if (wideLayout && splitCollapsed)
		{
			setSplitCollapsed(false);
			return;
		}
		// Close single-item detail card
		if (hideSingleFragment()) return;
		// Close overlay pane
		if (closeOverlay()) return;
		// Pop detail navigation within the tab
		if (!detailBackStack.isEmpty())
		{
			// After popping, the visible tab fragment reloads its list when prepare(false) returns
			// true. Otherwise the press falls through to the tab stack.
			detailBackStack.pop();
			// Reload the tab content to show the underlying list
			int tabIdx = currentTabIndex();
			String tag = tabFragmentTag(tabIdx);
			if (tag != null)
			{
				Fragment f = getFragmentManager().findFragmentByTag(tag);
				if (f != null && f.isVisible() && f instanceof TabSelectionListener.TabFragment)
				{
					TabSelectionListener.TabFragment tf = (TabSelectionListener.TabFragment) f;
					if (tf.prepare(false))
					{
						tf.activate();
						tf.refreshData();
						return;
					}
				}
			}
		}
		// Return to previous tab
		if (!tabBackStack.isEmpty())
		{
			// selectTab is used rather than navigateToTab, so going back pushes nothing.
			selectTab((Integer) tabBackStack.pop());
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed=false;
		inBackground=true;
		if (adView != null) adView.pause();
	}


	/**
	 * After each add, the entry's index is the list size minus one, so optional entries shift
	 * every later index. With neither invite nor volcano entries, share app is 10 and the last
	 * entry 13; with both it is 11 and 16.
	 */
	private void buildDrawerItems()
	{
		menuItems.clear();
		
		menuItems.add(new DrawerItem(getString(R.string.tabInfo), R.drawable.ic_drawer_info));
		infoItemIndex = menuItems.size() - 1;

		menuItems.add(new DrawerItem(getString(R.string.action_refresh), R.drawable.ag_drawer_report_quake));
		refreshItemIndex = menuItems.size() - 1;

		if (MyApplication.isEntitled()) {
			menuItems.add(new DrawerItem(getString(R.string.manage_subscription), R.drawable.ic_drawer_pro));
		} else {
			menuItems.add(new DrawerItem(getString(R.string.goToPro), R.drawable.ic_drawer_pro));
		}
		proItemIndex = menuItems.size() - 1;
		
		menuItems.add(new DrawerItem(getString(R.string.menuSettings), R.drawable.ic_drawer_settings));
		settingsItemIndex = menuItems.size() - 1;

		menuItems.add(new DrawerItem(getString(R.string.notifySettings), R.drawable.ic_drawer_notify));
		settingsNotifyItemIndex = menuItems.size() - 1;

		menuItems.add(new DrawerItem(getString(R.string.tsunamiAlerts), R.drawable.ic_drawer_tsunami));
		tsunamiItemIndex = menuItems.size() - 1;

		menuItems.add(new DrawerItem(getString(R.string.savedLoc), R.drawable.ic_drawer_locations));
		locationsItemIndex = menuItems.size() - 1;
		
		menuItems.add(new DrawerItem(getString(R.string.legend), R.drawable.ic_drawer_legend));
		legendItemIndex = menuItems.size() - 1;
		
		menuItems.add(new DrawerItem(getString(R.string.dataDeleteChooser), R.drawable.ic_drawer_clear_cache));
		clearCacheItemIndex = menuItems.size() - 1;

		menuItems.add(new DrawerItem(getString(R.string.rateXS), R.drawable.ic_drawer_rate));
		rateItemIndex = menuItems.size() - 1;

		long installTime=MyApplication.getLongPref("installTime");
		
		long msAge=System.currentTimeMillis()-installTime; 
		
		// 1000*60*60*24*7 = 604800000 ms.
		boolean isOlder=msAge>=1000l*60l*60l*24l*7l; // older than 7 days
		boolean isMoreUsed=MyApplication.getIntPref("useCount")>=50; //used at least 50 times
		
		
		// The invite entry appears only when the app was installed at least 7 days ago and used at
		// least 50 times.
		if (isOlder && isMoreUsed)
		{
	
			menuItems.add(new DrawerItem(getString(R.string.inviteFriend), R.drawable.ic_drawer_share));
			shareItemIndex = menuItems.size() - 1;
			
		}
		
		menuItems.add(new DrawerItem(getString(R.string.shareApp), R.drawable.ic_drawer_share_app));
		shareAppItemIndex = menuItems.size() - 1;
		
		
		if (MyApplication.hasVolcanoes())
		{
		menuItems.add(new DrawerItem(getString(R.string.webcams), R.drawable.ic_drawer_webcams));			
		webcamsItemIndex = menuItems.size() - 1;
	
		menuItems.add(new DrawerItem(getString(R.string.exploreVolcAdventures), R.drawable.ic_drawer_adventures));			
		adventuresItemIndex = menuItems.size() - 1;		
		}
		else
		{
			webcamsItemIndex =-1;
			adventuresItemIndex=-1;
		}
		
		menuItems.add(new DrawerItem(getString(R.string.appUpdate), R.drawable.ic_drawer_check_update));
		updateItemIndex = menuItems.size() - 1;

		menuItems.add(new DrawerItem(getString(R.string.changelog), R.drawable.ic_drawer_list));
		changelogItemIndex = menuItems.size() - 1;

		menuItems.add(new DrawerItem(getString(R.string.appCloseNoEq), R.drawable.ic_drawer_exit));
		checkUpdateItemIndex = menuItems.size() - 1;
	}

	/**
	 * Wrapper so postDelayed can take a method reference.
	 */
	private void refreshFragmentsDeferred()
	{
		refreshFragments(false);
	}

	/**
	 * resetMag sets the list's minimum magnitude and slider back to 0. The list refreshes only
	 * when visible on tab 0; the map refreshes when wide or on tab 1.
	 */
	private void refreshFragments(boolean resetMag)
	{
		if (eqListFragment != null && eqListFragment.isVisible() && currentTabIndex()==0)
		{
			if (resetMag)
			{
				eqListFragment.minMagnitude = 0;
				eqListFragment.sliderControl.setValue(0);
			}
			eqListFragment.refreshData();
		}
		QuakeMapFragment mapFrag = (QuakeMapFragment) getFragmentManager().findFragmentByTag("map");
		if (mapFrag != null)
		{
			if (wideLayout || currentTabIndex() == 1)
				mapFrag.refreshData();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		drawerToggle.onConfigurationChanged(newConfig);
		
		// Re-running setupSplitDrag re-lays the panes for the new configuration.
		if (wideLayout) setupSplitDrag();
	}

	/**
	 * Move the handle to the left edge once the list pane has been collapsed.
	 */
	private void collapseSplit() {
		View splitL = findViewById(R.id.splitLayout);
		View handle = findViewById(R.id.splitBarContent);
		if (splitL == null || handle == null) return;
		splitL.post(() -> alignSplitHandle(handle));
	}

	private void alignSplitHandle(View handle) {
		handle.setX(dpToPx(8));
		updateSplitTouchArea();
	}

	/**
	 * Does nothing while collapsed; otherwise it centres the handle on the bar after layout.
	 */
	private void alignSplitPanes() {
		if (splitCollapsed) return;
		View splitBar = findViewById(R.id.splitBar);
		View handle = findViewById(R.id.splitBarContent);
		if (splitBar == null || handle == null) return;
		splitBar.post(() -> alignViewCenter(splitBar, handle));
	}

	/**
	 * Example: an anchor at x 1000 with width 20 has centre 1010, so a 40 px target is placed at x
	 * 990.
	 */
	private static void alignViewCenter(View anchor, View target) {
		float anchorCenter = anchor.getX() + anchor.getWidth() / 2f;
		target.setX(anchorCenter - target.getWidth() / 2f);
	}

	/**
	 * Runs after the panes become visible again, re-applying the saved width, recentring and
	 * restoring the handle alpha.
	 */
	private void restoreSplitLayout() {
		layoutSplitPanes();
		alignSplitPanes();
		updateSplitHandleAlpha();
	}

	private void layoutSplitPanesDeferred() { layoutSplitPanes(); }

	/**
	 * Expand the detail container once its fragment has been added.
	 */
	private void updateDetailVisibility(View container) {
		// Expands only when the fragment is attached; otherwise the container stays at the height
		// 0 set by showFragmentWithTransition.
		if (isFinishing() || isDestroyed()) return;
		Fragment frag = getFragmentManager().findFragmentById(container.getId());
		if (frag != null && frag.isAdded()) AppUtils.expandView(container);
	}

	/**
	 * Does nothing outside the wide layout, when any view is missing, or when already in the
	 * requested state.
	 */
	void setSplitCollapsed(boolean collapsed) {
		if (!wideLayout) return;
		View leftPaneS = findViewById(R.id.leftPane);
		View rightPaneS = findViewById(R.id.rightPane);
		View splitLayoutS = findViewById(R.id.splitLayout);
		View splitBarS = findViewById(R.id.splitBar);
		if (leftPaneS == null || rightPaneS == null || splitLayoutS == null || splitBarS == null) return;

		if (splitCollapsed == collapsed) return;
		if (collapsed) {
			// The current left width is saved first, so layoutSplitPanes restores it on expand.
			MyApplication.putIntPref("split_left_px", leftPaneS.getWidth());
			leftPaneS.setVisibility(View.GONE);
			splitBarS.setVisibility(View.GONE);
			LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) rightPaneS.getLayoutParams();
			rlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			rlp.weight = 0f;
			rightPaneS.setLayoutParams(rlp);
			collapseSplit();
			updateSplitHandleAlpha();
			splitCollapsed = true;
		} else {
			leftPaneS.setVisibility(View.VISIBLE);
			splitBarS.setVisibility(View.VISIBLE);
			// The panes were GONE and have no width yet, so the restore is posted to run after
			// layout.
			splitLayoutS.post(() -> restoreSplitLayout());
			splitCollapsed = false;
		}
	}

	/**
	 * Load the startup state once AppInitializer is done.
	 */
	private void loadStartupState() {
		// Queued by every onResume through AppInitializer, so it runs again on each return to the
		// screen.
		MyApplication.computeMinMagShown(false, false);

		QuakeCache.loadFeltQuakes();
		// Counts only top-level rows (parentid 0) in the live and archive tables.
		Quake.addedCount = DbManager.count("earthquakes", "parentid=0");
		Quake.addedArchiveCount = DbManager.count("earthquakes_archive", "parentid=0");

		if (MyApplication.getBoolPref("showTsunamiAlerts"))
		{
			QuakeCache.loadTsunamiAlerts();
		}

		// LOAD DATA WITH CURRENT FILTERS 
		int countryC=0;
		String nameC="";

		// With a time range chosen, a country changed in settings under filter modes 2 or 3
		// triggers a reload for that country. The pending map target is dropped and the fragments
		// are refreshed either way.
		if (compactMode)
		{
			int filterTypeC=MyApplication.getIntPref("filterMode");
			if (filterTypeC==2 || filterTypeC==3)
			{
				if (!filterCountry.equals(MyApplication.getStringPref("filterByCountry"))) //if selected new country in Settings
				{
					countryC=1;
					filterCountry=MyApplication.getStringPref("filterByCountry");
					nameC=filterCountry;
				}
			}

			if (countryC==1)
			{
				MyApplication.scheduleWork(8,timeRangeType,year,month,day,nameC);
				loading=true;
			}

			pendingLocation=null; pendingQuakeUid=0; pendingVolcanoId=0; // remove pending location from map if was selected previously

			refreshFragments(false);
		}

		// when starting the app, check if should navigate on startup
		boolean doGoTo=false;
		// Startup extras are checked in this order: quake note, volcano, saved location. Each is
		// set back to false on the intent so a later resume does not navigate again, and a zero id
		// or an unknown location leaves doGoTo false.
		if (getIntent().getBooleanExtra("eqNote",false))
		{
			int uid=getIntent().getIntExtra("uid",0);
			setIntent(getIntent().putExtra("eqNote",false));
			if (uid>0)
			{
				pendingQuakeUid=uid;
				pendingVolcanoId=0;
				pendingLocation=null;
				doGoTo=true;
			}
		}

		else if (getIntent().getBooleanExtra("showVolcano",false))
		{
			int volcanoId=getIntent().getIntExtra("volcanoId",0);
			setIntent(getIntent().putExtra("showVolcano",false));
			if (volcanoId>0)
			{
				pendingVolcanoId=volcanoId;
				pendingQuakeUid=0;
				pendingLocation=null;
				doGoTo=true;
			}
		}

		else if (getIntent().getBooleanExtra("gotoLocation",false))
		{
			long locId=getIntent().getLongExtra("locationId",0);
			setIntent(getIntent().putExtra("gotoLocation",false));
			pendingLocation=Location2.loadById(locId);
			if (pendingLocation!=null)
			{
				pendingVolcanoId=0; pendingQuakeUid=0;
				doGoTo=true;
			}
		}

		needsMapRefresh=true;

		// In the wide layout navigateToTab(1) shows the map without changing currentTab.
		if (doGoTo && actionBar != null)
		{
			int currentTab= currentTabIndex();
			if (currentTab != 1)
				navigateToTab(1); // go to the Map
		}

		loadAds();

		if (MyApplication.getBoolPref("showNewsWeb")) MyApplication.scheduleTaskWithUid(23, 0);

		// Update fragment visibility for current tab
		updateFragmentVisibility();

		NotificationRegistry.getInstance().setActivity(this);

		// Re-registers the progress listener that onStop removed.
		DbManager.getInstance().setListener(this);

		setLoadingState(false);
	}

	@Override protected void onResume()
	{
		super.onResume();
		// resumed must be true before addMapFragment, because canCommitFragments checks it.
		resumed=true;
		if (wideLayout) addMapFragment();
		AppInitializer.runWhenInitialized(this, this::loadStartupState);
		// Update location
		LocationHelper2.startLocationUpdates();
		MyApplication.setPaused(false);
		// show on resume if some time passed
		boolean b3=(AppInitializer.isInitialized() && DiagnosticReport.lastQuakeLoadTime<(System.currentTimeMillis()-1000*30) && inBackground && !MyApplication.isEntitled() && (System.currentTimeMillis()-MyApplication.lastRefreshAt)>MyApplication.refreshIntervalMs);
		boolean b1= (AppInitializer.isInitialized() && DiagnosticReport.lastQuakeLoadTime<(System.currentTimeMillis()-1000*20) && inBackground && LocationHelper2.shouldPromptForLocation());
		if (b3) setMode(3); // refresh data
		else if (b1) requestLocationPermission();
		else maybeShowInterstitial();

		// correct settings that exceed the limits of the free version

		if (!MyApplication.isEntitled()) // free version
		{
			// Non-entitled users have each limit raised to its floor, the two scales clamped into
			// their ranges, and ageColorScale reset to 0.
			if (MyApplication.getDoublePref("defaultMinMagWorld")<QuakeConfig.freeMaxMagnitude)
				MyApplication.putDoublePref("defaultMinMagWorld",QuakeConfig.freeMaxMagnitude);
			if (MyApplication.getDoublePref("minMagLoc")<QuakeConfig.proMaxMagnitude)
				MyApplication.putDoublePref("minMagLoc",QuakeConfig.proMaxMagnitude);

			if (MyApplication.getDoublePref("notifyMinMagWorld")<4)
				MyApplication.putDoublePref("notifyMinMagWorld",4);
			if (MyApplication.getDoublePref("notifyMinMagLoc")<QuakeConfig.freeMinMagThreshold)
				MyApplication.putDoublePref("notifyMinMagLoc",QuakeConfig.freeMinMagThreshold);

			if (MyApplication.getDoublePref("scaleOfVolcanoIcons")<QuakeConfig.spacingMedium)
				MyApplication.putDoublePref("scaleOfVolcanoIcons",QuakeConfig.spacingMedium);
			else if (MyApplication.getDoublePref("scaleOfVolcanoIcons")>QuakeConfig.spacingLarge)
				MyApplication.putDoublePref("scaleOfVolcanoIcons",QuakeConfig.spacingLarge);

			if (MyApplication.getDoublePref("scaleOfEQCircles")<QuakeConfig.scaleLow)
				MyApplication.putDoublePref("scaleOfEQCircles",QuakeConfig.scaleLow);
			else if (MyApplication.getDoublePref("scaleOfEQCircles")>QuakeConfig.scaleHigh)
				MyApplication.putDoublePref("scaleOfEQCircles",QuakeConfig.scaleHigh);

			if (MyApplication.getIntPref("ageColorScale")!=0) MyApplication.putIntPref("ageColorScale",0);
		}

		MyApplication.scheduleTaskWithUid(12, 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the resolved tab, so the wide map is saved as the list-side tab.
		if(actionBar!=null) outState.putInt(selectedTabKey,currentTabIndex());
		outState.putBoolean("singleIsVisible",(getFragmentManager().findFragmentById(R.id.singleQuake)!=null && getFragmentManager().findFragmentById(R.id.singleQuake).isAdded()));

		// Save back stack for tab restoration
		outState.putIntegerArrayList("tabBackStack", new ArrayList<Integer>(tabBackStack));
	}

	@Override
	protected void onStop() {
		// The progress listener registered in loadStartupState is detached here.
		super.onStop();

		// Unregister the progress listener to prevent leaks
		DbManager.getInstance().setListener(null);
		
		inBackground = false;
		openedUids.clear(); //some quakes could have been updated

		int currentTab= currentTabIndex();
		// The tab is written as startTabIndex, which onCreate reads on the next launch.
		if (!(currentTab == 1 && wideLayout))
			MyApplication.putIntPref("startTabIndex", currentTab);
	}

	@Override
	public void onDateSet(DatePicker view, int year1, int monthOfYear, int dayOfMonth) {
		// A day of 0 clears the range: compactMode off, progress bar stopped, task 0 scheduled,
		// and fragments refreshed with the magnitude reset.
		if (dayOfMonth==0)
		{
			compactMode=false;
			if(eqListFragment!=null) eqListFragment.onLoadStateChanged(LoadState.IDLE);
			MyApplication.scheduleTaskWithUid(0,0);

			refreshFragments(true);
		}
		else // if user taps on a simple range
		{
			compactMode=true;
			// For a chosen range, year1 carries the range type and the date is read from the
			// picker.
			timeRangeType = year1;
			year=view.getYear();
			// DatePicker months are zero-based, so month is stored 1-based here.
			month=view.getMonth()+1;
			day=view.getDayOfMonth();

			applyDateFilter();
			maybeShowInterstitial();
		}
	}


	@Override
	protected void onDestroy()
	{
		MyApplication.releaseResources();

		NotificationRegistry.getInstance().setActivity(null);

		// Location updates are stopped only when hasGoogleFix is set.
		if (LocationHelper2.hasGoogleFix)
			LocationHelper2.stopLocationUpdates();

		// Unregister listeners to prevent memory leaks and dangling callbacks
		drawerLayout.setDrawerListener(null);
		drawerToggle = null;
		drawerLayout = null;
		drawerList.setOnItemClickListener(null);
		drawerList.setAdapter(null);
		drawerList = null;
		menuItems.clear();
		menuItems = null;
		menuAdapter = null;
		openedUids.clear();
		openedUids = null;
		QuakeCache.volcanoesById.clear();
		super.onDestroy();
	}


	/**
	 * Background thread that downloads one volcano's data, imports it, and then shows its detail
	 * on the UI thread. The activity and loading view are held weakly so the thread does not keep
	 * them alive; targetView is held strongly.
	 */
	public static final class VolcanoDataLoader extends Thread
	{
		final WeakReference activityRef;
		final int volcanoId;
		final WeakReference loadingViewRef;
		final View targetView;

		VolcanoDataLoader(Activity activity, View loadingView, int volcanoId, View targetView)
		{
			this.activityRef = new WeakReference<>(activity);
			this.volcanoId = volcanoId;
			this.loadingViewRef = new WeakReference<>(loadingView);
			this.targetView = targetView;
		}

		@Override public void run()
		{
			String url = "https://www.geodata.example/app/data/vlData-" + volcanoId + ".dat";

			try
			{
				// The result bundle carries the response body under "response" and the HTTP status
				// under "code".
				BaseBundle result = HttpClient.fetchCached(url, 3600);
				String response = result.getString("response");
				int code = result.getInt("code");
				if (code == 200 && response != null)
				{
					Volcano.importVolcanoes(response);

					// Show the detail on the UI thread
					if (activityRef.get() != null)
					{
						((Activity) activityRef.get()).runOnUiThread(new Runnable() {
							@Override public void run()
							{
								try
								{
									// The activity is cast to MainActivity, and any exception,
									// including a destroyed view or activity, is swallowed.
									if (loadingViewRef.get() != null)
										((View) loadingViewRef.get()).setVisibility(View.GONE);
									// Show the volcano detail card if we know where to target
									if (targetView != null)
										((MainActivity) activityRef.get()).showVolcanoDetail(volcanoId, targetView);
									else
										((MainActivity) activityRef.get()).showQuakeDetail(volcanoId, 1);
								}
								catch (Exception e) { /* view/activity destroyed */ }
							}
						});
					}
				}
				else hideLoadingView();
			}
			catch (Exception e)
			{
				// A failed fetch or import only hides the loading view.
				e.printStackTrace();
				hideLoadingView();
			}
			interrupt();
		}

		/**
		 * Posts to the UI thread and hides the loading view if both it and the activity are still
		 * reachable.
		 */
		private void hideLoadingView()
		{
			if (activityRef.get() != null)
			{
				((Activity) activityRef.get()).runOnUiThread(new Runnable() {
					@Override public void run()
					{
						if (loadingViewRef.get() != null)
							((View) loadingViewRef.get()).setVisibility(View.GONE);
					}
				});
			}
		}
	}
}
