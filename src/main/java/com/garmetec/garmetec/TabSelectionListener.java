/*
 * Drives MainActivity's action bar tabs. A selection adds, attaches or shows the tab's fragment in
 * the given FragmentTransaction, then shows or hides the map and list fragments by tag, based on
 * mapMode and wideLayout. Positions map to fixed tags (0 eqList, 1 map, 2 news, otherwise
 * volcanoes), which fragmentClassFor, fragmentTagFor and updateFragments must keep in step. Every
 * entry point returns early while canShowFragments() is false.
 */
package com.garmetec.garmetec;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Action bar tab listener of {@link MainActivity}; shows and hides the tab fragments.
 */
class TabSelectionListener implements ActionBar.TabListener {

	private final MainActivity activity;

	public TabSelectionListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * In wide layout the map stays visible beside the list; otherwise it shows only for position
	 * 1, so position 0 hides the map and shows eqList.
	 */
	private void updateFragments(int position, FragmentTransaction ft) {

		boolean fullscreen = activity.wideLayout;

		// always update map fragment
		Fragment f = activity.getFragmentManager().findFragmentByTag("map");
		if (f != null && !f.isDetached()) {
			if (fullscreen) {
				ft.show(f);
			} else if (position == 1) {
				ft.show(f);
			} else {
				ft.hide(f);
			}
		}

		// show only the list fragment of the selected position
		int[] positions = !MyApplication.hasVolcanoes() ? new int[]{0, 2} : new int[]{0, 2, 3};

		// Position 3 is handled only when volcanoes exist; otherwise the volcano fragment is left
		// untouched.
		for (int i : positions) {

			String tag = i == 0 ? "eqList" :
					i == 2 ? "news" : "volcanoes";

			f = activity.getFragmentManager().findFragmentByTag(tag);

			if (f != null && !f.isDetached()) {
				if (i == position) {
					ft.show(f);
				} else {
					ft.hide(f);
				}
			}
		}
	}

	/**
	 * Closes the drawer and the single-fragment view before a tab change, and also the overlay
	 * when volcanoes exist.
	 */
	private void refreshDrawer() {
		if (activity.drawerLayout != null) {
			activity.drawerLayout.closeDrawer(activity.drawerList);
		}
		activity.hideSingleFragment();
		if (MyApplication.hasVolcanoes()) {
			activity.closeOverlay();
		}
	}

	private static Class fragmentClassFor(ActionBar.Tab tab) {
		if (tab.getPosition() == 0) {
			return EqListFragment.class;
		} else if (tab.getPosition() == 1) {
			return QuakeMapFragment.class;
		} else if (tab.getPosition() == 2) {
			// news
			return NewsFragment.class;
		} else {
			return VolcanoListFragment.class;
		}
	}

	private static String fragmentTagFor(ActionBar.Tab tab) {
		if (tab.getPosition() == 0) {
			return "eqList";
		} else if (tab.getPosition() == 1) {
			return "map";
		} else if (tab.getPosition() == 2) {
			return "news";
		} else {
			return "volcanoes";
		}
	}

	/**
	 * Does nothing for a fragment that is missing, not a TabFragment, detached, not added or
	 * hidden. If prepare returns false or throws, activate and refreshData are skipped.
	 */
	private void loadFragment(final String tag, final boolean refresh) {

		if (!activity.canShowFragments()) {
			return;
		}

		Fragment f = activity.getFragmentManager().findFragmentByTag(tag);

		if (!(f instanceof TabFragment)) {
			return;
		}

		if (f.isDetached() || !f.isAdded()) {
			return;
		}

		if (f.isVisible()) {

			// update

			TabFragment tf = (TabFragment) f;

			try {

				if (!tf.prepare(refresh)) {

					return;
				}

			} catch (Throwable t) {

				return;
			}

			if (refresh) {
				// Pushed only on a refresh and only after prepare succeeded.
				activity.detailBackStack.add(activity.mapMode);
			}

			try {

				tf.activate();

				tf.refreshData();

			} catch (Throwable t) {

				// ignored
			}
		}
	}

	private void refreshFragment(String tag) {

		Fragment f = activity.getFragmentManager().findFragmentByTag(tag);

		if (f != null
				&& f.isAdded()
				&& !f.isDetached()
				&& f.isVisible()) {

			((TabFragment) f).refreshData();

		}
	}

	public void selectTab(ActionBar.Tab tab, FragmentTransaction ft, boolean refresh) {

		if (!activity.canShowFragments()) {
			return;
		}

		refreshDrawer();

		// Pending quake, location and volcano targets are cleared on every reselection.
		activity.pendingQuakeUid = 0;

		activity.pendingLocation = null;

		activity.pendingVolcanoId = 0;

		String tag = fragmentTagFor(tab);

		activity.runOnUiThread(() -> loadFragment(tag, refresh));
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

		if (!activity.canShowFragments()) {
			return;
		}

		selectTab(tab, ft, true);

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		int position = tab.getPosition();

		if (!activity.canShowFragments()) {
			return;
		}

		if (activity.wideLayout) {
			activity.setSplitCollapsed(false);
		}

		// map is 1 only for the map tab. In wide layout that tab leaves mapMode unchanged, so the
		// list pane keeps its previous content.
		int map = position == 1
				? 1 : 0;

		if (!activity.wideLayout || map == 0) {
			activity.mapMode = tab.getPosition();
		}

		refreshDrawer();
		if (activity.drawerLayout != null) {
			activity.drawerLayout.closeDrawer(activity.drawerList);
		}

		activity.detailBackStack.clear();

		String tag = fragmentTagFor(tab);

		Fragment f = activity.getFragmentManager().findFragmentByTag(tag);

		if (f == null) {
			Class fragmentClass = fragmentClassFor(tab);
			f = Fragment.instantiate(activity,
					fragmentClass.getName(), null);

			// In wide layout a new map fragment goes into the mapFragment container under tag
			// "map"; every other new fragment goes into frag_container.
			if (activity.wideLayout && map != 0) {
				ft.add(R.id.mapFragment, f, "map");
			} else {
				ft.add(R.id.frag_container, f, tag);
			}

		} else if (f.isDetached()) {
			ft.attach(f);
		} else {
			ft.show(f);
		}

		// make sure the map fragment is present
		if (activity.wideLayout && map == 0) {
			// In wide layout a list tab also needs the map pane, so the map fragment is created,
			// attached or shown in the same transaction.
			Fragment m = activity.getFragmentManager()
					.findFragmentByTag("map");
			if (m == null) {
				m = Fragment.instantiate(activity,
						QuakeMapFragment.class.getName(), null);
				ft.add(R.id.mapFragment, m,
						"map");

			} else if (m.isDetached()) {
				ft.attach(m);
			} else {
				ft.show(m);
			}
		}

		// Uses mapMode, not the tapped position, so selecting the map tab in wide layout keeps the
		// previous list visible.
		updateFragments(activity.mapMode, ft);

		if (f instanceof TabFragment) {

			String finalTag = tag;
			// refreshFragment acts only if the fragment is added, attached and visible when the
			// runnable runs.
			activity.runOnUiThread(() -> refreshFragment(finalTag));
		}

		activity.maybeShowInterstitial();

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

		if (!activity.canShowFragments()) {
			return;
		}

		refreshDrawer();

		updateFragments(activity.mapMode, ft);

	}

	public interface TabFragment {

		boolean prepare(boolean refresh);

		void activate();

		void refreshData();
	}

}
