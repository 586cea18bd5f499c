/*
 * Binds earthquake rows from a database cursor into list cells for MainActivity. refreshSettings
 * reads display preferences and picks one of six row layouts with a matching view type. newView
 * inflates that layout, adds both magnitude views and caches the children in a ViewHolder.
 * bindView reads a Quake from the current row and fills those cached views. Selection state in
 * selectedPositions decides whether a row shows expanded details and action buttons, whose clicks
 * are passed back to the activity. refreshSettings must run before newView so that layoutResId is
 * set.
 */
package com.garmetec.garmetec;

import app.activity.QuakeConfig;

import app.data.FeedItem;
import app.data.Quake;
import app.data.QuakeCache;
import app.data.Volcano;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.helpers.EventViews;
import app.helpers.TimeFormatter;
import app.theme.RatingColorizer;

/*
 * Adapter class for the list of earthquakes.
 */
class EarthquakeListAdapter extends CursorAdapter {
	/**
	 * Owning screen, used for navigation callbacks, string lookups and the dark-mode check; the
	 * constructor casts the context to it, so any other Context type fails with
	 * ClassCastException.
	 */
	private final MainActivity activity;

	/**
	 * Selection flags keyed by the value passed to isSelected/setSelected: 1 means selected, and a
	 * missing key or 0 means not selected.
	 */
	public final SparseIntArray selectedPositions = new SparseIntArray();

	/**
	 * Distance is shown when this is above zero, or when showUnknownDistance is set;
	 * refreshSettings overwrites it only when given a non-null value.
	 */
	public long referenceTime;

	/**
	 * User position used as the second point in calculateDistance for each row's distance line.
	 */
	public double userLatitude;

	public double userLongitude;

	private final LayoutInflater inflater;

	/**
	 * Layout inflated by newView; chosen in refreshSettings from the eqListLayout preference and
	 * the effective theme.
	 */
	private int layoutResId;

	/**
	 * Marker style passed to drawEventMarker for expanded rows; recomputed by updateIconMode.
	 */
	private int iconMode = 2;

	/**
	 * Localized labels loaded once in the constructor so bindView does no resource lookups per
	 * row.
	 */
	private final String singularDayLabel, pluralDayLabel, depthLabel, distanceLabel, volcanoLabel;
	private final String strongLabel, significantLabel, moderateLabel, lightLabel, minorLabel;

	/**
	 * Read from the eqListDayNight preference; the value 1 forces the day layouts even when the
	 * app is in dark mode.
	 */
	public int dayNightMode;

	/**
	 * When set, a volcano link is shown for any quake with a volcano id, whatever its distance.
	 */
	public boolean showVolcanoLinks = false;

	/**
	 * Enables volcano links limited to MAX_VOLCANO_LINK_DISTANCE_KM; refreshSettings also requires
	 * the showNearbyVolcanoes preference.
	 */
	private boolean showNearbyVolcanoes = MyApplication.hasVolcanoes();

	// when showNearbyVolcanoes is set, this is the maximum distance
	// for which to display nearby volcanoes
	private static final double MAX_VOLCANO_LINK_DISTANCE_KM = 30;

	// reference magnitude for the color scale
	public double referenceMagnitude = 3;

	/**
	 * Passed to bindEventCard for collapsed rows.
	 */
	public boolean useColorGradient = true;

	/**
	 * When set, bindView runs the magnitude through correctIntensity against referenceMagnitude
	 * before coloring; the displayed number stays the raw magnitude.
	 */
	public boolean useScaledMags = true;

	/**
	 * Effective theme: dark mode is on and dayNightMode is not 1. It selects the dark layouts,
	 * strip colors and text emphasis.
	 */
	public boolean isDarkTheme = false;

	// can be read from shared preference
	public boolean useGradientFromCircles = true;

	// whether to show the distance even without a reference time
	public boolean showUnknownDistance = true;

	// whether to use metric or imperial units
	public boolean useMetricUnits = false;

	// whether to show magnitude type in the list
	private boolean showMagType = false;

	/**
	 * Current row type, 0 to 5, kept in step with layoutResId so recycled views are only reused
	 * for the same layout.
	 */
	private int itemViewType = 2;

	// shows only the relative time
	private boolean condensedList = false;

	// whether to display flag images in the list
	private boolean showFlags = true;

	// how to format the absolute event time
	private int timeDisplayMode = 0;

	/**
	 * Chooses between the colored circle and the colored text magnitude view; newView creates
	 * both.
	 */
	private boolean showMagCircles = false;

	/**
	 * Passed to applyLevelStyles so the country name is colored too; it is the inverse of the
	 * noColorQuakeNames preference.
	 */
	private boolean colorQuakeNames = false;

	/**
	 * refTime seeds referenceTime after refreshSettings(null) has run, so the value passed here
	 * wins.
	 */
	public EarthquakeListAdapter(final Context c, final Cursor cursor, final int flags, long refTime) {
		super(c, cursor, flags);

		// Assigned before refreshSettings because refreshSettings and updateIconMode query dark
		// mode through the activity.
		this.activity = (MainActivity) c;

		// Sets layoutResId and itemViewType before the list asks for any view; it may call
		// notifyDataSetChanged when the layout differs from the default type 2.
		this.refreshSettings(null);

		this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.singularDayLabel = c.getString(R.string.day);
		this.pluralDayLabel = c.getString(R.string.days);
		this.depthLabel = c.getString(R.string.depth);
		this.distanceLabel = c.getString(R.string.distance);
		this.volcanoLabel = c.getString(R.string.volcano);

		strongLabel = c.getString(R.string.strong);
		significantLabel = c.getString(R.string.significant);
		moderateLabel = c.getString(R.string.moderate);
		lightLabel = c.getString(R.string.light);
		minorLabel = c.getString(R.string.minor);

		this.referenceTime = refTime;
	}

	/**
	 * Shows the quake's volcano (by its id) on the activity's map; the clicked view is not used.
	 */
	private void openVolcano(final Quake q, final View v) {
		activity.showVolcanoOnMap(q.volcano);
	}

	/**
	 * Starts the tsunami alert list screen using the clicked view's context.
	 */
	private static void openTsunamiAlerts(final View v) {
		Context c = v.getContext();
		c.startActivity(new Intent(c, ActivityTsunamiAlerts.class));
	}

	/**
	 * Handles the felt feedback buttons: increase opens a report with the last argument true and
	 * decrease with false. Any other id does nothing.
	 */
	private void onFeedbackClick(int position, final View iv) {
		switch (iv.getId()) {
			case R.id.increaseFeltButton:
				activity.openReport(false, position, true);
				break;

			case R.id.decreaseFeltButton:
				activity.openReport(false, position, false);
				break;
		}
	}

	/**
	 * Routes clicks from an expanded row's buttons to the activity; the two felt info ids share
	 * one branch that opens the quake's info page.
	 */
	private void onItemAction(int position, final Quake q, final View iv) {
		switch (iv.getId()) {
			case R.id.btnOptions:
				activity.showQuakeOnMap(position);
				break;

			case R.id.btnShowReports:
				activity.openReport(true, position, false);
				break;

			case R.id.btnFeltDetails:
			case R.id.btnFeltInfo:
				activity.openWebPage(Quake.getInfoUrl(q, false));
				break;

			case R.id.btnFeel:
				activity.openReport(false, position, false);
				break;

			case R.id.shareButton:
				activity.shareQuake(q);
				break;
		}
	}

	// update list row contents
	@Override
	public void bindView(View view, final Context c, final Cursor cursor) {
		// Decodes the current cursor row; compactMode from the activity is passed so readRow knows
		// how the row was stored.
		Quake q = Quake.readRow(cursor, activity.compactMode);

		// The holder is normally set by newView; the branch below rebuilds it from the view when
		// the tag is missing.
		ViewHolder vh = (ViewHolder) view.getTag();

		if (vh == null) {
			vh = new ViewHolder();

			vh.magCircleText =     (TextView)        view.findViewById(R.id.magnitudetextview3);
			vh.country =           (TextView)        view.findViewById(R.id.country);
			vh.reportsText =       (TextView)        view.findViewById(R.id.textViewReports);
			vh.relativeTime =      (TextView)        view.findViewById(R.id.relativeTime);
			vh.absoluteTime =      (TextView)        view.findViewById(R.id.absoluteTime);
			vh.distanceText =      (TextView)        view.findViewById(R.id.distanceTextView);
			vh.eventTime =         (TextView)        view.findViewById(R.id.eventTime);
			vh.depthText =         (TextView)        view.findViewById(R.id.depth);
			vh.sourceText =        (TextView)        view.findViewById(R.id.sourceTextView);
			vh.feltText =          (TextView)        view.findViewById(R.id.feeltextview);
			vh.volcanoText =       (TextView)        view.findViewById(R.id.volcanoTextView);
			vh.feltLayout =        (View)            view.findViewById(R.id.feltLayout);
			vh.feltIconLayout =    (View)            view.findViewById(R.id.feltIconLayout);
			vh.volcanoLayout =     (View)            view.findViewById(R.id.volcanoLayout);
			vh.showReportsButton = (View)            view.findViewById(R.id.btnShowReports);
			vh.feelButton =        (View)            view.findViewById(R.id.btnFeel);
			vh.colorStrip =        (View)            view.findViewById(R.id.colorstrip);
			vh.flag =              (ImageView)       view.findViewById(R.id.area_flag);
			vh.magTypeText =       (TextView)        view.findViewById(R.id.magTypeTextView);
			vh.volcanoIcon =       (ImageView)       view.findViewById(R.id.nearbyVolcanoMarkerIcon);

			view.setTag(vh);
		}

		// Preliminary takes precedence over notable; neither leaves the source text empty so a
		// recycled row shows nothing stale.
		if (q.isPreliminary) {
			vh.sourceText.setText(R.string.preliminary);
		} else if (q.isNotable) {
			vh.sourceText.setText(R.string.notable);
		} else {
			vh.sourceText.setText("");
		}

		// country flags
		if (showFlags) {
			// A country with no flag drawable hides the flag view instead of showing a blank
			// image.
			Drawable flg = AppUtils.getFlagDrawable(q.country, c);
			if (flg != null) {
				vh.flag.setImageDrawable(flg);
				vh.flag.setVisibility(View.VISIBLE);
			} else {
				// hide flag icon if no flag was found
				vh.flag.setVisibility(View.GONE);
			}
		} else {
			vh.flag.setVisibility(View.GONE);
		}

		if (showMagType) {
			// An empty label from toMagnitudeLabel hides the view, so unknown types take no space.
			String magType = AppUtils.toMagnitudeLabel(q.magType);
			if (!magType.isEmpty()) {
				vh.magTypeText.setText(magType);
				vh.magTypeText.setVisibility(View.VISIBLE);
			} else {
				vh.magTypeText.setVisibility(View.GONE);
			}
		} else {
			vh.magTypeText.setVisibility(View.GONE);
		}

		// colored strip for quakes near water
		if (q.onWater && MyApplication.getBoolPref("indicateWater")) {
			if (isDarkTheme) {
				// earthquake near water
				vh.colorStrip.setBackgroundResource(R.color.nearwaterquake_strip_list_dark_bg);
			} else {
				vh.colorStrip.setBackgroundResource(R.color.nearwaterquake_strip_list_bg);
			}
		} else {
			vh.colorStrip.setBackgroundColor(Color.TRANSPARENT);
			vh.colorStrip.setVisibility(View.VISIBLE);
		}

		// mag is the color input only; text uses Quake.getMagString, and applyLevelStyles receives
		// both the adjusted and the raw value.
		double mag = q.mag;
		if (useScaledMags) {
			mag = AppUtils.correctIntensity(mag, this.referenceMagnitude);
		}

		// show either the magnitude circle or the plain magnitude text
		vh.magCircleText.setVisibility(showMagCircles ? View.VISIBLE : View.GONE);
		vh.magText.setVisibility(showMagCircles ? View.GONE : View.VISIBLE);

		TextView currentMagnitudeView = showMagCircles ? vh.magCircleText : vh.magText;
		currentMagnitudeView.setText(Quake.getMagString(q));
		RatingColorizer.getInstance().applyLevelStyles(
			c, currentMagnitudeView, vh.country, mag, q.mag,
			isDarkTheme,
			showMagCircles,
			colorQuakeNames
		);

		double d;
		String s = "";
		// Straight-line distance from the user position to the epicenter, formatted in metric or
		// imperial units.
		if (referenceTime > 0 || showUnknownDistance) {
			d = AppUtils.calculateDistance(
				q.lat,
				q.lon,
				userLatitude,
				userLongitude
			);
			s = distanceLabel + ": " + AppUtils.formatDistance(d, this.useMetricUnits);
			vh.distanceText.setText(s);
			vh.distanceText.setVisibility(View.VISIBLE);
		} else {
			vh.distanceText.setVisibility(View.GONE);
		}

		// Relative time is computed once and used by both the condensed and the full layout.
		final String timeago = TimeFormatter.formatTimeAgo(c, q.time);

		// Condensed rows show only the relative time in the absoluteTime slot; eventTime is hidden
		// here and later shown again only for a selected row.
		if (condensedList) {
			vh.absoluteTime.setText(timeago);
			vh.absoluteTime.setVisibility(View.VISIBLE);
			vh.relativeTime.setVisibility(View.GONE);
			vh.eventTime.setVisibility(View.GONE);
		} else {
			//display relative (and optionally the exact) time
			vh.absoluteTime.setVisibility(View.GONE);
			vh.relativeTime.setText(timeago);
			vh.relativeTime.setVisibility(View.VISIBLE);

			StringBuilder sb;
			// Three formats: modeDouble uses the UTC formatter with its flag true, selectedIndex
			// uses formatDate, and any other value uses the UTC formatter with the flag false.
			if (timeDisplayMode == QuakeConfig.modeDouble) {
				sb = new StringBuilder(64);
				sb.append(AppUtils.formatTimestamp(q.time,
					"EEE, d MMM yyyy HH:mm:ss z", "UTC", true));
			} else if (timeDisplayMode == QuakeConfig.selectedIndex) {
				sb = new StringBuilder(AppUtils.formatDate(q.time, "EEE, d MMM yyyy HH:mm:ss z"));
			} else {
				sb = new StringBuilder(AppUtils.formatTimestamp(q.time,
					"EEE, d MMM yyyy HH:mm:ss z", "UTC", false));
			}
			vh.eventTime.setText(sb);
			vh.eventTime.setVisibility(View.VISIBLE);
		}

		// Earthquake Depth
		StringBuilder sb = new StringBuilder();
		sb.append(depthLabel).append(": ");
		sb.append(AppUtils.formatDistance(q.distanceKm, this.useMetricUnits));
		vh.depthText.setText(sb);

		// Zero reports hides the text. Otherwise, for example, reports 3 gives "3 " plus the
		// plural day label and reports 1 gives "1 " plus the singular one.
		if (q.reports == 0) {
			vh.reportsText.setVisibility(View.GONE);
		} else {
			if (q.reports > 1) {
				sb = new StringBuilder(Integer.toString(q.reports));
				sb.append(' ');
				sb.append(pluralDayLabel);
			} else {
				sb = new StringBuilder("1 ");
				sb.append(singularDayLabel);
			}
			vh.reportsText.setText(sb.toString());
			vh.reportsText.setVisibility(View.VISIBLE);
		}

		// Selection is looked up by the quake uid, so it follows the quake rather than its list
		// position.
		final boolean posSelected = isSelected(q.uid);
		// q.time is in seconds and is scaled to milliseconds to get the age against the current
		// clock.
		long quakeAge = System.currentTimeMillis() - (1000L * (long) q.time);

		// felt bar: shown for events the user felt,
		// or for stronger events depending on intensity and age

		int feltLevel = QuakeCache.feltIntensity(q.uid);
		// detailTxt is the bar text, showAlert shows the bar and showFelt additionally shows the
		// felt icon inside it.
		String detailTxt = "";
		boolean showFelt = false;	// felt icon
		boolean showAlert = false;	// felt bar

		// A felt level from the cache always shows the bar, with the level-2 text for values above
		// 1. The icon is left off in this branch.
		if (feltLevel != 0) {
			detailTxt = feltLevel > 1 ? activity.getString(R.string.youfeltthis2) : activity.getString(R.string.youfeltthis1);
			showAlert = true;
		} else if ((!q.isPreliminary || q.reports >= 5) && q.mag > 2.6) {
			showAlert = true;
			if (q.intensity > 6.0) {
				detailTxt = strongLabel;
			} else if (q.intensity > 5.0) {
				detailTxt = significantLabel;
			} else if (q.intensity > 4.0) {
				detailTxt = moderateLabel;
			} else if (q.intensity > 2.5) {
				detailTxt = lightLabel;
			} else if (q.intensity > 1.0) {
				detailTxt = minorLabel;
			} else {
				showAlert = false;
			}

			// Age decides the icon and may drop the bar. Under 2 days both stay; from 2 to 7 days,
			// intensity 4.0 or less keeps the icon but drops the bar; a week or older also drops
			// the bar.
			if (quakeAge < 1000 * 60 * 60 * 24 * 7) {
				if(quakeAge < 1000L * 60L * 60L * 24L * 2L) {
					// less than 2 days ago
					showFelt = true;
				} else if (quakeAge < 1000L * 60L * 60L * 24L * 7L && !(q.intensity > 4.0)) {
					// less than 7 days ago: only stronger events keep the bar
					showFelt = true;
					showAlert = false;
				} else {
					showFelt = true;
				}
			} else {
				// no bar if older than a week
				showFelt = true;
				showAlert = false;
			}
		}

		if (showAlert) {
			vh.feltText.setText(detailTxt);
			vh.feltLayout.setVisibility(View.VISIBLE);
			vh.feltIconLayout.setVisibility(showFelt ? View.VISIBLE : View.GONE);
		} else {
			vh.feltLayout.setVisibility(View.GONE);
			vh.feltIconLayout.setVisibility(View.GONE);
		}

		// link to a nearby volcano
		if ((showVolcanoLinks && q.volcano > 0)
			|| (showNearbyVolcanoes && q.volcano > 0 && q.volcanoDist <= MAX_VOLCANO_LINK_DISTANCE_KM)
			)
		{
			d = q.volcanoDist;
			Volcano v = QuakeCache.volcanoesById.get(q.volcano);
			// Hidden first so the row stays hidden when the volcano is not in the cache or has an
			// empty name.
			vh.volcanoLayout.setVisibility(View.GONE);
			if (v != null) {
				// The listener captures this row's quake; rebinding a recycled row replaces it.
				vh.volcanoLayout.setOnClickListener((final View clickedView) -> this.openVolcano(q, clickedView));

				s = v.name;
				if (!s.isEmpty()) {
					sb = new StringBuilder();
					sb.append(volcanoLabel).append(": ").append(s);
					sb.append(" (").append(AppUtils.formatDistance(d, this.useMetricUnits)).append(')');
					vh.volcanoText.setText(sb);
					vh.volcanoLayout.setVisibility(View.VISIBLE);
				}

				final int status = v.status;

				// Icon bitmap for the volcano's status, requested at 20 dp.
				int iconSize = 20; // dp
				Bitmap icon = AppUtils.getIconBitmap(activity, status, iconSize);
				if (icon != null) {
					vh.volcanoIcon.setImageBitmap(icon);
				}
			}
		} else {
			vh.volcanoLayout.setVisibility(View.GONE);
		}

		// tsunami alerts?
		boolean showEventIcon = QuakeCache.tsunamiAlerts.get(q.uid) > 0;
		// A cached alert value above zero marks the quake. The row is shown only if a feed item
		// exists for its uid; otherwise it is hidden as if there were no alert.
		if (showEventIcon) {
			FeedItem feedAlert = FeedItem.forUid(q.uid);
			if (feedAlert != null) {
				vh.tsunamiTitle.setText(feedAlert.title);
				EventViews.setTextEmphasis(vh.tsunamiTitle, feedAlert.status, isDarkTheme);

				vh.tsunamiSubtitle.setText(feedAlert.subtitle);
				vh.tsunamiIcon.setImageResource(EventViews.statusIcon(feedAlert.status));
				// Selected rows use the detailed dark background and also show the subtitle, when
				// non-empty, and the learn more link.
				if (posSelected) {
					vh.tsunamiLayout.setBackground(activity.getResources().getDrawable(R.drawable.key_tsunami_detailed_dark_bg));
				} else {
					vh.tsunamiLayout.setBackground(activity.getResources().getDrawable(R.drawable.key_tsunami_detailed_bg));
				}
				vh.tsunamiLayout.setVisibility(View.VISIBLE);

				if (posSelected && !TextUtils.isEmpty(feedAlert.subtitle)) {
					vh.tsunamiSubtitle.setVisibility(View.VISIBLE);
				} else {
					vh.tsunamiSubtitle.setVisibility(View.GONE);
				}
				if (posSelected) {
					vh.tsunamiLearnMore.setVisibility(View.VISIBLE);
				} else {
					vh.tsunamiLearnMore.setVisibility(View.GONE);
				}
				vh.tsunamiLearnMore.setOnClickListener((final View clickedView) -> openTsunamiAlerts(clickedView));
			} else {
				// Both hidden paths clear the learn more listener so recycled rows keep no stale
				// click target.
				vh.tsunamiLayout.setVisibility(View.GONE);
				vh.tsunamiSubtitle.setVisibility(View.GONE);
				vh.tsunamiLearnMore.setVisibility(View.GONE);
				vh.tsunamiLearnMore.setOnClickListener(null);
			}
		} else {
			vh.tsunamiLayout.setVisibility(View.GONE);
			vh.tsunamiSubtitle.setVisibility(View.GONE);
			vh.tsunamiLearnMore.setVisibility(View.GONE);
			vh.tsunamiLearnMore.setOnClickListener(null);
		}

		// Show click buttons
		vh.showReportsButton.setVisibility(q.reports > 0 ? View.VISIBLE : View.GONE);
		// The feel button appears only on a selected row of a quake the user has already reported
		// as felt.
		vh.feelButton.setVisibility((posSelected && feltLevel != 0) ? View.VISIBLE : View.GONE);

		// These optional views are absent from some layouts, hence the null checks; each is shown
		// only for the selected row.
		if (vh.arrow != null) {
			vh.arrow.setVisibility(posSelected ? View.VISIBLE : View.GONE);
		}
		if (vh.bindMenu != null) {
			vh.bindMenu.setVisibility(posSelected ? View.VISIBLE : View.GONE);
		}
		if (condensedList && vh.eventTime != null) {
			vh.eventTime.setVisibility(posSelected ? View.VISIBLE : View.GONE);
		}

		// The image is cleared first in both cases so a recycled row never keeps another quake's
		// marker.
		if (vh.optionsButton != null) {
			if (posSelected) {
				// event marker in the expanded row
				vh.optionsButton.setImageDrawable(null);
				AppUtils.drawEventMarker(c, vh.optionsButton, q, iconMode);
			} else {
				// clear the marker
				vh.optionsButton.setImageDrawable(null);
			}
		}

		// Feedback listeners are attached only when the felt icon is shown; the quake uid is
		// passed where onFeedbackClick takes its position argument.
		if (showFelt) {
			final int quakeUid = q.uid;
			View.OnClickListener oclFeedback = (final View iv) -> this.onFeedbackClick(quakeUid, iv);
			if (vh.decreaseFeltButton != null) {
				vh.decreaseFeltButton.setOnClickListener(oclFeedback);
			}
			if (vh.increaseFeltButton != null) {
				vh.increaseFeltButton.setOnClickListener(oclFeedback);
			}
		}

		// Action listeners are attached only for the selected row and capture this row's uid and
		// Quake.
		if (posSelected) {
			final int quakeUid = q.uid;
			View.OnClickListener oclAction = (final View iv) -> this.onItemAction(quakeUid, q, iv);

			if (vh.optionsButton != null) {
				vh.optionsButton.setOnClickListener(oclAction);
			}
			if (vh.showReportsButton != null) {
				vh.showReportsButton.setOnClickListener(oclAction);
			}
			if (vh.feelButton != null) {
				vh.feelButton.setOnClickListener(oclAction);
			}
			if (vh.feltInfoButton != null) {
				vh.feltInfoButton.setOnClickListener(oclAction);
			}
			if (vh.feltDetailsButton != null) {
				vh.feltDetailsButton.setOnClickListener(oclAction);
			}
			if (vh.shareButton != null) {
				vh.shareButton.setOnClickListener(oclAction);
			}
		}

		// Expanded rows get the detailed event binding; collapsed rows get the card binding with
		// the color and unit settings.
		if (posSelected) {
			AppUtils.bindEventView(view, q, useMetricUnits, dayNightMode);
		} else {
			AppUtils.bindEventCard(c, view, q, this.useColorGradient, q.mag, this.referenceMagnitude,
				showFlags, isDarkTheme, this.useGradientFromCircles, useScaledMags,
				useMetricUnits);
		}
	}

	/**
	 * Keys never set read as 0, so unknown quakes count as not selected.
	 */
	public boolean isSelected(int position) {
		return selectedPositions.get(position, 0) == 1;
	}

	/**
	 * Must stay within 0 to getViewTypeCount() - 1; refreshSettings only ever sets 0 to 5.
	 */
	@Override
	public int getItemViewType(int position) {
		return itemViewType;
	}

	/**
	 * Deselecting stores 0 rather than removing the key; isSelected treats both the same.
	 */
	public void setSelected(int position, boolean selected) {
		selectedPositions.put(position, selected ? 1 : 0);
	}

	// reload display settings from preferences
	public void refreshSettings(final Long refTime) {
		// A null refTime keeps the current reference time; the constructor relies on this.
		if (refTime != null) {
			referenceTime = refTime;
		}

		this.dayNightMode = MyApplication.getIntPref("eqListDayNight");

		final boolean isNewTheme = MyApplication.isDarkMode(activity);

		this.showMagCircles = MyApplication.getBoolPref("showMagCircles");
		this.useColorGradient = MyApplication.getBoolPref("useColorGradient");

		// Magnitude types need both entitlement and the preference, which defaults to false.
		this.showMagType = MyApplication.isEntitled() && MyApplication.getBoolPrefWithDefault("showMagType", false);

		// use gradient, even with circles background
		this.useGradientFromCircles = MyApplication.getBoolPref("useGradientFromCircles");

		this.useScaledMags = MyApplication.getBoolPref("useScaledMags");

		this.condensedList = MyApplication.getBoolPref("condensedEQList");
		this.colorQuakeNames = !MyApplication.getBoolPref("noColorQuakeNames");

		this.showNearbyVolcanoes = MyApplication.hasVolcanoes()
			&& MyApplication.getBoolPref("showNearbyVolcanoes");

		// Saved so the list is refreshed only when the row layout actually changes.
		int prevViewType = this.itemViewType;

		final int listLayout = MyApplication.getIntPref("eqListLayout");

		isDarkTheme = isNewTheme
			&& (dayNightMode != 1);

		// eqListLayout 1, 0 and 2 map to light types 0, 2 and 4 or dark types 1, 3 and 5; any
		// other value falls back to the extended layout.
		if (!isDarkTheme) {
			// Day theme
			if (listLayout == 1) {
				layoutResId = R.layout.cell_quake_new_2rows;
				itemViewType = 0;
			} else if (listLayout == 0) {
				layoutResId = R.layout.cell_quake_new_extended;
				itemViewType = 2;
			} else if (listLayout == 2) {
				layoutResId = R.layout.cell_quake_new_short2x2;
				itemViewType = 4;
			} else {
				// Default
				layoutResId = R.layout.cell_quake_new_extended;
				itemViewType = 2;
			}
		} else {
			// Night theme
			if (listLayout == 1) {
				layoutResId = R.layout.cell_quake_new_2rows_dark;
				itemViewType = 1;
			} else if (listLayout == 0) {
				layoutResId = R.layout.cell_quake_new_extended_dark;
				itemViewType = 3;
			} else if (listLayout == 2) {
				layoutResId = R.layout.cell_quake_new_short2x2_dark;
				itemViewType = 5;
			} else {
				layoutResId = R.layout.cell_quake_new_extended_dark;
				itemViewType = 3;
			}
		}

		timeDisplayMode = MyApplication.getIntPref("showTimeOfQuakesInListAs");

		// Flags are only shown without a country filter
		this.condensedList = MyApplication.getBoolPref("condensedEQList");
		// Flags need both an empty country filter and the showFlags preference.
		this.showFlags = MyApplication.getStringPref("filterByCountry").isEmpty()
				&& MyApplication.getBoolPref("showFlags");

		// Must follow the dayNightMode read above, which updateIconMode uses.
		updateIconMode();

		// Redraws the list so rows are rebuilt with the new layout; otherwise only newly bound
		// rows pick up the changed settings.
		if (itemViewType != prevViewType) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Maps eqListLayout 1 to mode 1 and 0 to mode 2; layout 2 gets mode 0 only when not in dark
	 * mode or when dayNightMode is 1, and every other case keeps mode 2.
	 */
	public void updateIconMode() {
		iconMode = 2;

		if (MyApplication.getIntPref("eqListLayout") == 1) {
			iconMode = 1;
		} else if (MyApplication.getIntPref("eqListLayout") == 0){
			iconMode = 2;
		} else if (activity != null && MyApplication.getIntPref("eqListLayout") == 2
				&& (!MyApplication.isDarkMode(activity) || dayNightMode == 1)) {
			iconMode = 0;
		}
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		// Inflates the layout chosen by refreshSettings, so settings read there decide which cell
		// template is built.
		final View v = inflater.inflate(layoutResId, parent, false);
		LayoutInflater inflater = LayoutInflater.from(context);

		// both magnitude views (colored circle and colored text) are added; bindView shows one of them
		FrameLayout layout = (FrameLayout)v.findViewById(R.id.futureLayout);
		View circVw = inflater.inflate(R.layout.magtype_colored_circ, layout, false);
		View textVw = inflater.inflate(R.layout.magtype_colored_text, layout, false);
		layout.addView(circVw);
		layout.addView(textVw);

		// Every child lookup is cached once here so bindView avoids findViewById on each bind;
		// views missing from a layout stay null.
		ViewHolder vh = new ViewHolder();
		vh.magCircleText =     (TextView)    circVw.findViewById(R.id.magnitudetextview3); // colored circle
		vh.magText =           (TextView)    textVw.findViewById(R.id.magnitudetextview1); // colored text
		vh.country =           (TextView)    v.findViewById(R.id.country);
		vh.reportsText =       (TextView)    v.findViewById(R.id.textViewReports);
		vh.relativeTime =      (TextView)    v.findViewById(R.id.relativeTime);							// Relative timestamp of earthquake
		vh.absoluteTime =      (TextView)    v.findViewById(R.id.absoluteTime);
		vh.distanceText =      (TextView)    v.findViewById(R.id.distanceTextView);
		vh.eventTime =         (TextView)    v.findViewById(R.id.eventTime);
		vh.depthText =         (TextView)    v.findViewById(R.id.depth);
		vh.sourceText =        (TextView)    v.findViewById(R.id.sourceTextView);					// preliminary, notable event notice
		vh.feltText =          (TextView)    v.findViewById(R.id.feeltextview);						// felt level text
		vh.volcanoText =       (TextView)    v.findViewById(R.id.volcanoTextView);
		vh.tsunamiTitle =      (TextView)    v.findViewById(R.id.tsunamiTitle);
		vh.tsunamiSubtitle =   (TextView)    v.findViewById(R.id.tsunamiSubtitle);
		vh.tsunamiLearnMore =  (TextView)    v.findViewById(R.id.tsunamiLearnMore);
		vh.magTypeText =       (TextView)    v.findViewById(R.id.magTypeTextView);
		vh.feltLayout =        (View)        v.findViewById(R.id.feltLayout);
		vh.feltIconLayout =    (View)        v.findViewById(R.id.feltIconLayout);
		vh.volcanoLayout =     (View)        v.findViewById(R.id.volcanoLayout);
		vh.tsunamiLayout =     (View)        v.findViewById(R.id.tsunamiLayout);
		vh.showReportsButton = (View)        v.findViewById(R.id.btnShowReports);
		vh.feelButton =        (View)        v.findViewById(R.id.btnFeel);
		vh.colorStrip =        (View)        v.findViewById(R.id.colorstrip);
		vh.arrow =             (View)        v.findViewById(R.id.arrow);
		vh.optionsButton =     (ImageView)   v.findViewById(R.id.btnOptions);
		vh.bindMenu =          (View)        v.findViewById(R.id.ListBindMenu);
		vh.feltInfoButton =    (View)        v.findViewById(R.id.btnFeltInfo);
		vh.feltDetailsButton = (View)        v.findViewById(R.id.btnFeltDetails);
		vh.shareButton =       (View)        v.findViewById(R.id.shareButton);
		vh.decreaseFeltButton = (View)       v.findViewById(R.id.decreaseFeltButton);
		vh.increaseFeltButton = (View)       v.findViewById(R.id.increaseFeltButton);
		vh.flag =              (ImageView)   v.findViewById(R.id.area_flag);
		vh.volcanoIcon =       (ImageView)   v.findViewById(R.id.nearbyVolcanoMarkerIcon);
		vh.tsunamiIcon =       (ImageView)   v.findViewById(R.id.tsunamiLevelIcon);

		v.setTag(vh);

		return v;
	}

	@Override
	public int getViewTypeCount() {
		// Six types cover the three layouts in their light and dark versions.
		return 6;
	}

	/**
	 * Cached child views of one row, filled by newView and read by bindView; fields for views a
	 * layout lacks are null.
	 */
	static final class ViewHolder {
		View arrow;
		ImageView optionsButton;
		TextView magCircleText, magText, country, reportsText, relativeTime, absoluteTime, distanceText, eventTime,
			depthText, sourceText, feltText, volcanoText, tsunamiTitle, tsunamiSubtitle, tsunamiLearnMore, magTypeText;
		ImageView flag, volcanoIcon, tsunamiIcon;
		View feltLayout, feltIconLayout, volcanoLayout, tsunamiLayout, showReportsButton, feelButton, colorStrip,
			bindMenu, feltInfoButton, feltDetailsButton, shareButton, decreaseFeltButton, increaseFeltButton;
	}
}
