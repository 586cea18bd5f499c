/*
 * Builds the rows of an earthquake home-screen widget's list. The host calls onDataSetChanged
 * first, which rebuilds the items list from the widget's stored settings, its current size options
 * and an EarthquakeDao query. After that, getCount, getViewAt and getItemId read that list to draw
 * and identify each row. The items list is the only state the methods share, and each refresh
 * replaces it completely. Each row shows the magnitude, coloured by its whole-number part, and a
 * short age, with a larger round style used from magnitude 5.0 upward.
 */
package com.garmetec.garmetec.aq_widget;

import earthquake.list.EarthquakeDao;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

import earthquake.list.EarthquakeRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QuakeWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

	private final Context context;
	private final int appWidgetId;

	// internal max requested by provider / config
	private int maxItems;

	private final List<EarthquakeRow> items = new ArrayList<>();

	/**
	 * The application context is kept so the factory does not hold on to the caller's context. A
	 * missing widget id extra becomes INVALID_APPWIDGET_ID, and onDataSetChanged then leaves the
	 * list empty.
	 */
	public QuakeWidgetFactory(Context ctx, Intent intent) {
		this.context = ctx.getApplicationContext();
		this.appWidgetId = intent.getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID
		);

		this.maxItems = intent.getIntExtra("max_items", 5);
		// The "max_items" extra defaults to 5 and is clamped to 1..AQWidgetProvider.maxListItems,
		// so 0 becomes 1.
		if (this.maxItems < 1) this.maxItems = 1;
		if (this.maxItems > AQWidgetProvider.maxListItems) this.maxItems = AQWidgetProvider.maxListItems;
	}

	@Override
	public void onCreate() {
		// no-op
	}

	@Override
	public void onDataSetChanged() {
		// The list is cleared before the early return, so an invalid widget id shows an empty list
		// rather than rows left over from an earlier refresh.
		items.clear();

		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;

		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		Bundle opts = mgr.getAppWidgetOptions(appWidgetId);

		// The capacity comes from the widget's current options, as read by
		// AQWidgetProvider.getItemCount, and is at least 1.
		int capacity = AQWidgetProvider.getItemCount(opts);
		if (capacity < 1) capacity = 1;

		// The "maxAge" preference is the upper bound that loadSettings applies to maxAgeSec, but
		// only when it is positive.
		long maxAgeMaxSeconds = MyApplication.getIntPref("maxAge");
		WidgetConfigStore.WidgetSettings s = WidgetConfigStore.loadSettings(context, appWidgetId, maxAgeMaxSeconds);

		int modeFilterType = s.filterMode;

		int maxNumItems = s.maxNum;
		// clampSettings already keeps maxNum within 1..100, so this default of 25 only guards
		// against a non-positive value.
		if(maxNumItems <= 0) {
			maxNumItems = 25;
		}

		// the manual limit, when enabled, is bounded by maxNum and replaces it
		int limit = s.manualLimitEnabled ? Math.max(1, Math.min(s.manualMaxItems, maxNumItems)) : maxNumItems;

		// With capacity 8, maxNum 25 and no manual limit, limit is 25 and capacity stays 8. With a
		// manual limit of 3, limit is min(3, 25) = 3, so capacity becomes 3.
		capacity = Math.min(capacity, limit);
		if (capacity < 1) capacity = 1;

		double mag = ActivityWidgetConfigure.getMinRadius(s);
		// The effective minimum is the larger of the two values: minMag 2.5 and 4.0 from
		// getMinRadius give 4.0.
		double minMag = Math.max(s.minMag,mag);

		long nowSec = System.currentTimeMillis() / 1000L;
		long maxAgeSec = s.maxAgeSec;
		if(maxAgeSec <= 0L) {
			maxAgeSec = 24L * 3600L;
		}
		// minTime is a cutoff in epoch seconds. A maxAgeSec of 3600 keeps only events from the
		// last hour.
		long minTime = nowSec - maxAgeSec;

		EarthquakeDao dao = new EarthquakeDao(context);

		int stateId = 0;

		// Filter mode 3 picks the state id that belongs to the country. Any country other than US,
		// CA or AU falls back to country-only mode 2 with no state.
		if(modeFilterType == 3) {
			if(s.country.equals("US")) {
				stateId = s.stateUS;
			}
			else if(s.country.equals("CA")) {
				stateId = s.stateCA;
			}
			else if(s.country.equals("AU")) {
				stateId = s.stateAU;
			}
			else {
				modeFilterType = 2;
				stateId = 0;
			}
		}

		// Capacity is passed as the query's row limit. The guard below still trims the result if
		// more rows come back.
		List<EarthquakeRow> rows = dao.queryEarthquakes(
				minMag,
				minTime,
				s.sorting,
				capacity,
				modeFilterType,
				s.continent,
				s.country,
				stateId
		);

		items.addAll(rows);

		// final guard: never exceed capacity
		if (items.size() > capacity) items.subList(capacity, items.size()).clear();
	}

	@Override
	public void onDestroy() {
		items.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		// A position outside the list returns null instead of throwing.
		if (position < 0 || position >= items.size()) return null;

		EarthquakeRow row = items.get(position);

		// A magnitude of 4.9 uses the plain views and 5.0 uses the round ones. Both views of each
		// pair get the same text, so visibility alone decides which one is shown.
		boolean round = (row.magnitude >= 5.0);

		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.aq_widget_list_item);

		// Locale.US keeps the decimal point as '.' on every device, so 4.36 becomes "M4.4".
		String mag = "M" + String.format(java.util.Locale.US, "%.1f", row.magnitude);
		String ago = formatTimeAgo(row);

		rv.setViewVisibility(R.id.tvMag, round ? View.GONE : View.VISIBLE);
		rv.setViewVisibility(R.id.tvMagRound, round ? View.VISIBLE : View.GONE);

		rv.setViewVisibility(R.id.tvAgo, round ? View.GONE : View.VISIBLE);
		rv.setViewVisibility(R.id.tvAgoRound, round ? View.VISIBLE : View.GONE);

		rv.setTextViewText(R.id.tvMag, mag);
		rv.setTextViewText(R.id.tvMagRound, mag);
		rv.setTextViewText(R.id.tvAgo, ago);
		rv.setTextViewText(R.id.tvAgoRound, ago);

		int colorRes = magnitudeColorRes(row.magnitude);        // resource id
		// getColor resolves the resource id to an ARGB value, which is what setTextColor expects.
		int colorInt = androidx.core.content.ContextCompat.getColor(context, colorRes); // actual color int

		rv.setTextColor(R.id.tvMag, colorInt);
		rv.setTextColor(R.id.tvMagRound, colorInt);

		// An empty fill-in intent is merged into the list's click template, so tapping any row
		// fires that template unchanged.
		rv.setOnClickFillInIntent(R.id.root, new Intent());
		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		return new RemoteViews(context.getPackageName(), R.layout.aq_widget_loading);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// The event id serves as the row id. Because hasStableIds returns true, the host can match
		// rows across refreshes by this id.
		return items.get(position).eventId ;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	private static int magnitudeColorRes(double magnitude) {
		// The magnitude is floored and then clamped to 0..9: 4.9 maps to mag_4, a negative value
		// to mag_0, and 10.2 to mag_9.
		int mag = (int) Math.floor(magnitude);
		mag = Math.max(0, Math.min(9, mag));
		return switch (mag) {
			case 0 -> R.color.mag_0;
			case 1 -> R.color.mag_1;
			case 2 -> R.color.mag_2;
			case 3 -> R.color.mag_3;
			case 4 -> R.color.mag_4;
			case 5 -> R.color.mag_5;
			case 6 -> R.color.mag_6;
			case 7 -> R.color.mag_7;
			case 8 -> R.color.mag_8;
			default -> R.color.mag_9;
		};
	}

	// short age with a localized unit suffix, followed by the location if present
	private String formatTimeAgo(EarthquakeRow row) {
		// row.time is in epoch seconds. An event time in the future is clamped to an age of zero.
		long eventMillis = row.time * 1000L;
		long now = System.currentTimeMillis();

		long diffMillis = now - eventMillis;
		if (diffMillis < 0) diffMillis = 0;

		long minutes = diffMillis / (1000L * 60L);

		Locale locale = Locale.getDefault();
		// The language code picks the unit suffixes. Any language not listed uses the default set.
		String lang = locale !=  null ? locale.getLanguage() : "en";
		if(lang == null) { lang = "en";}

		String unitH, unitD, unitM, unitY, unitMinute;

		switch (lang) {
			case "de" -> {
				unitMinute = "m";
				unitH = "h";
				unitD = "d";
				unitM = "m";
				unitY = "j";
			}
			case "fr" -> {
				unitMinute = "m";
				unitH = "h";
				unitD = "j";
				unitM = "m";
				unitY = "a";
			}
			case "ja" -> {
				unitMinute = "\u5206";      // 分
				unitH = "\u6642";         // 時
				unitD = "\u65E5";       // 日
				unitM = "\u6708";       // 月
				unitY = "\u5E74";       // 年
			}
			case "ko" -> {
				unitMinute = "\uBD84";
				unitH = "\uC2DC";         // 시
				unitD = "\uC77C";       // 일
				unitM = "\uC6D4";       // 월
				unitY = "\uB144";       // 년
			}
			case "zh" -> {
				unitMinute = "\u5206";
				unitH = "\u65F6";         // 时
				unitD = "\u5929";       // 天
				unitM = "\u6708";       // 月
				unitY = "\u5E74";       // 年
			}
			case "fa" -> {
				unitMinute = "\u062F";    // د
				unitH = "\u0633";         // س
				unitD = "\u0631";       // ر
				unitM = "\u0645";       // م
				unitY = "\u0633";       // س
			}
			case "ar" -> {
				unitMinute = "\u062F";    // د
				unitH = "\u0633";         // س
				unitD = "\u064A";       // ي
				unitM = "\u0634";       // ش
				unitY = "\u0633";       // س
			}
			case "th" -> {
				unitMinute = "\u0E19";    // น
				unitH = "\u0E0A";         // ช
				unitD = "\u0E27";       // ว
				unitM = "\u0E14";       // ด
				unitY = "\u0E1B";       // ป
			}
			default -> {
				// "en" and everything else
				unitMinute = "m";
				unitH = "h";
				unitD = "d";
				unitM = "m";
				unitY = "y";
			}
		}

		String ageStr;

		// 89 minutes gives "89m". 90 minutes gives round(1.5) = "2h". 2220 minutes (37 h) gives
		// round(1.54) = "2d". 72000 minutes (50 days) gives round(72000/43920) = "2m". 720000
		// minutes gives round(1.37) = "1y".
		if (minutes < 90) {
			ageStr = (Math.round((double) minutes) + unitMinute);
		} else if (minutes < 60 * 37) {
			ageStr = (Math.round((double) minutes / 60) + unitH);
		} else if (minutes < 60 * 24 * 50) {
			ageStr = (Math.round((double) minutes / 1440) + unitD);
		} else if (minutes < 60 * 24 * 500) {
			ageStr = (Math.round((double) minutes / (1440 * 30.5)) + unitM);
		} else {
			ageStr = (Math.round((double) minutes / (1440 * 365.25)) + unitY);
		}

		// A non-empty short location is appended after a middle-dot separator.
		String locationStr = row.shortLocation;

		if ((locationStr != null) && (!locationStr.isEmpty()))
			ageStr += " · " + row.shortLocation;

		return ageStr;
	}

}
