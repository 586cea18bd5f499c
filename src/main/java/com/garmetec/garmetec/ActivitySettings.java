/*
 * Drives the settings screen: onCreate binds the data-health, location, cache, backup and debug
 * widgets and starts a database health check, while onResume reloads the stored preferences into
 * the radio groups, language spinner and font sample each time the screen comes back. Radio clicks
 * arrive in onRadioButtonClicked, which writes most choices straight to MyApplication preferences.
 * Choices that change the whole app (layout, language, restored backups, a failed data repair) end
 * in a relaunch through returnToMain or restartApp. Health checks and repairs run on plain threads
 * and post their results back with runOnUiThread. Backup export and import go out as
 * document-picker intents and return in onActivityResult under request codes 1001 and 1002.
 */
package com.garmetec.garmetec;

import app.activity.AppCache;
import app.activity.LocaleHelper;
import app.activity.LocationHelper2;
import app.activity.Notifications;
import app.activity.SafeClickListener;
import app.data.DbManager;
import app.helpers.EventViews;
import app.helpers.LanguageCodes;
import app.helpers.SettingsBackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The location calls used here without a receiver (getLocationStatus, promptLocationPermission,
 * ensureProvidersEnabled, requestUpdates) are not defined in this class and come from
 * LocationActivity or its ancestors.
 */
public class ActivitySettings extends LocationActivity {

	private TextView fontSampleView;
	private TextView fontResetView;
	/**
	 * Size of the font sample in sp as first laid out. Zero means it has not been captured yet,
	 * and applyFontScale multiplies this value rather than the view's current size.
	 */
	private float baseTextSize;
	/**
	 * Scale the user picked but has not saved yet. It is empty when the pick equals the stored
	 * scale, and the reset view's click commits it.
	 */
	private String selectedFontScale = "";
	/**
	 * Read once when the activity object is built, so it stays the same until a restart. Null or
	 * empty selects the Auto radio in onResume.
	 */
	private final String preferredLanguage = MyApplication.getStringPref("preferredLang");

	private TextView locationStatusText;
	private ImageView locationStatusIcon;
	private Button locationActionButton;

	private TextView dataStatusText;
	private Button updateButton;
	private Button redownloadButton;

	private void onLocationActionClick(View view) { onLocationAction(); }

	/**
	 * Picks the action from the same three statuses that updateLocationStatus uses for the button
	 * label, so the label and the action stay in step; any other status does nothing.
	 */
	public void onLocationAction() {
		switch (getLocationStatus()) {
			case READY:
				// Location is ready: open the app's system settings page
				Intent appIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				appIntent.setData(Uri.parse("package:" + getPackageName()));
				startActivity(appIntent);
				break;
			case NO_PERMISSION:
				promptLocationPermission(true);
				break;
			case PROVIDERS_OFF:
				ensureProvidersEnabled(false);
				break;
		}
	}

	/**
	 * Dividing by scaledDensity also removes the user's system font scale, e.g. 48 px at a
	 * scaledDensity of 3.0 gives 16 sp.
	 */
	private float pxToSp(float px)
	{
		return px / getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * Restarts from a fresh process: it launches a new task from the launcher intent, finishes
	 * every activity with this affinity, then kills the process, so nothing held in memory carries
	 * over.
	 */
	private void restartApp(Activity act )
	{
		Intent mStartActivity = act.getPackageManager()
				.getLaunchIntentForPackage(act.getPackageName());
		// Without a launch intent the method returns before finishing or killing anything, so the
		// caller stays on screen.
		if (mStartActivity == null) {
			return;
		}

		act.startActivity(Intent.makeRestartActivityTask(mStartActivity.getComponent()));
		act.finishAffinity();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * Unlike restartApp, this keeps the process alive and only clears the task, so MainActivity
	 * starts as the only activity.
	 */
	private void returnToMain()
	{
		Intent intent = new Intent(ActivitySettings.this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	// ---- Data update ----

	private void confirmDataUpdate() {
		// Redownloading needs a confirmation, and only the positive button starts it; cancel
		// leaves the buttons and badge as they are.
		new AlertDialog.Builder(this)
				.setTitle(R.string.settings_data_update_confirm_title)
				.setMessage(R.string.settings_data_update_confirm_msg)
				.setPositiveButton(R.string.settings_data_update_btn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startDataUpdate();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Both buttons are disabled while repair runs so a second tap cannot start a parallel repair;
	 * on success onDataUpdateFinished enables them again.
	 */
	private void startDataUpdate() {
		dataStatusText.setText(R.string.data_status_updating);
		dataStatusText.setBackgroundResource(R.drawable.bg_badge_neutral);
		updateButton.setEnabled(false);
		redownloadButton.setEnabled(false);

		new Thread(() -> {
			// repair() reports success as true, so the value is inverted here and captured in a
			// final local for the UI lambda.
			boolean downloadFailed = !DbManager.getInstance().repair();
			runOnUiThread(() -> onDataUpdateFinished(downloadFailed));
		}).start();
	}

	private void onDataUpdateFinished(boolean downloadFailed) {
		// On failure the buttons stay disabled because the app is restarted at once.
		if (downloadFailed) {
			MyApplication.showToast(getString(R.string.settings_data_update_failed), 0);
			restartApp(this);
		} else {
			updateButton.setEnabled(true);
			redownloadButton.setEnabled(true);
			MyApplication.showToast(getString(R.string.settings_data_update_success), 1);
			// the loads of a first run fill the new database: quakes (past task 6's pause), volcanoes, faults
			MyApplication.lastImmediateLoad = 0;
			requestUpdates(true);
			MyApplication.scheduleTaskWithUid(2, 0);
			MyApplication.scheduleTaskWithUid(19, 0);
			// refresh the status badge; the loads above have only started
			startDataUpdateCheck(false);
		}
	}

	/**
	 * Runs the database health check on a background thread and updates
	 * the in-page status badge once a result is available.
	 */
	private void startDataUpdateCheck(boolean countLastLoad) {
		// Update is greyed out and redownload hidden until updateDataStatus runs, which enables
		// update again and decides whether redownload is shown.
		updateButton.setEnabled(false);
		updateButton.setAlpha(0.5f);
		redownloadButton.setVisibility(View.GONE);
		dataStatusText.setText(R.string.data_status_checking);
		dataStatusText.setBackgroundResource(R.drawable.bg_badge_neutral);

		new Thread(() -> {
            // Short delay before the check
            try { Thread.sleep(1000); } catch (InterruptedException ignored) {}

            // The flag is passed through unchanged: both buttons and the check on open pass true,
            // while the check after a successful repair passes false.
            DbManager.HealthStatus status = DbManager.checkHealth(countLastLoad);
            runOnUiThread(() -> updateDataStatus(status));
        }).start();
	}

	/**
	 * Each case sets text, background and text color, because the same badge is reused across
	 * checks and would otherwise keep the colors of the previous result.
	 */
	private void updateDataStatus(DbManager.HealthStatus status) {
		// Re-enable update button now that the check is done
		updateButton.setEnabled(true);
		updateButton.setAlpha(1f);
		dataStatusText.setAlpha(1f);

		switch (status) {
			case OK:
				dataStatusText.setText(R.string.data_status_ok);
				dataStatusText.setBackgroundResource(R.drawable.bg_badge_success);
				dataStatusText.setTextColor(getColor(R.color.white));
				redownloadButton.setVisibility(View.GONE);
				break;
			case CORRUPTED:
				dataStatusText.setText(R.string.data_status_corrupted);
				dataStatusText.setBackgroundResource(R.drawable.bg_badge_error);
				dataStatusText.setTextColor(getColor(R.color.white));
				redownloadButton.setVisibility(View.VISIBLE);
				break;
			// Any status other than OK and CORRUPTED lands here and offers redownload, the same as
			// a corrupted database.
			default:
				dataStatusText.setText(R.string.data_status_not_found);
				dataStatusText.setTextColor(getColor(R.color.ve_warning));
				dataStatusText.setBackgroundResource(R.drawable.bg_badge_neutral);
                redownloadButton.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * onCreate wires the one-time listeners; the preference-driven widgets are filled in onResume,
	 * which runs after this and again on every return.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Disable Force darkmode if possible
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			View decorView = getWindow().getDecorView();
			decorView.setForceDarkAllowed(false);
		}

		setContentView(R.layout.activity_settings);
		// When extended settings are off these two sections keep the visibility the layout gives
		// them.
		if(MyApplication.isExtendedSettingsEnabled()) {
			findViewById(R.id.s_layout_design).setVisibility(View.VISIBLE);
			findViewById(R.id.s_notifications).setVisibility(View.VISIBLE);
		}

		// Bind data update views
		dataStatusText = findViewById(R.id.settings_data_status);
		updateButton = findViewById(R.id.settings_btn_update);
		redownloadButton = findViewById(R.id.settings_btn_redownload);

		// A manual check uses the same countLastLoad value as the automatic check started below.
		updateButton.setOnClickListener(v -> startDataUpdateCheck(true));
		redownloadButton.setOnClickListener(v -> confirmDataUpdate());

		// Auto-check data health on open
		startDataUpdateCheck(true);

		// review area visibility
		setupReviewPrompt();

		// scroll to news section if requested by the caller
		Intent scrollIntent = getIntent();
		// equals is called on the constant, so an intent without this extra compares against null
		// and simply skips the scroll.
		if ("news_settings".equals(scrollIntent.getStringExtra("scroll_to"))) {
			final android.widget.ScrollView scrollView = findViewById(R.id.settings_scroll_view);
			final View newsSection = findViewById(R.id.section_news);
			if (scrollView != null && newsSection != null) {
				// Posting delays the scroll until after layout, when newsSection.getTop() holds
				// its real position instead of zero.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.smoothScrollTo(0, newsSection.getTop());
					}
				});
			}
		}

		// bind location card
		locationStatusText   = findViewById(R.id.settings_location_status);
		locationStatusIcon   = findViewById(R.id.settings_location_icon);
		locationActionButton = findViewById(R.id.settings_location_button);
		locationActionButton.setOnClickListener(this::onLocationActionClick);

		findViewById(R.id.settings_btn_clear_cache)
				.setOnClickListener(this::showClearCacheDialog);

		findViewById(R.id.settings_btn_backup).setOnClickListener(this::onBackupClick);
		findViewById(R.id.settings_btn_restore).setOnClickListener(this::onRestoreClick);

		// The debug panel is set both ways here, so the layout's own visibility for it has no
		// effect.
		findViewById(R.id.settings_debug_panel)
				.setVisibility(MyApplication.isDebugEnabled(this) ? View.VISIBLE : View.GONE);
	}

	private void onLanguagePickerClick(View view) { showNewsLanguagePicker(); }

	/**
	 * The picker reads its defaults from the newsLanguages preference, and saving it also zeroes
	 * the per-language article timestamps.
	 */
	private void showNewsLanguagePicker() {
		// Build arrays: "English" always first (hardcoded), then the rest from resources
		android.content.res.Resources res = getResources();
		String[] allNames = res.getStringArray(R.array.news_language_display_names);
		String[] allCodes = res.getStringArray(R.array.news_language_codes);

		// English is always forced first; resource entries from index 1 follow
		java.util.List<String> checkedNames = new java.util.ArrayList<>();
		java.util.List<String> checkedCodes = new java.util.ArrayList<>();
		checkedNames.add("English");
		checkedCodes.add("en");
		// Starting at 1 drops resource entry 0 in favour of the English entry added above; the
		// code array must be at least as long as the name array, since both are read at the same
		// index.
		for (int i = 1; i < allNames.length; i++) {
			checkedNames.add(allNames[i]);
			checkedCodes.add(allCodes[i]);
		}

		final String[] displayNames = checkedNames.toArray(new String[0]);
		final String[] codes = checkedCodes.toArray(new String[0]);

		// Determine current selection; fall back to device-locale default
		String saved = MyApplication.getStringPref("newsLanguages");
		// Holds codes rather than indexes, so saved codes that are no longer listed just match no
		// checkbox.
		Set<String> selectedCodes = new HashSet<>();
		if (saved == null || saved.trim().isEmpty()) {
			// Derive default from the device locale
			String languageTag = Locale.getDefault().toLanguageTag();
			String defaultCode = languageTag;
			// e.g. "de-DE" becomes "de"; Chinese (China) is kept as "zh-CN" because the code list
			// uses the full form for it. A code that is not listed falls back to "en".
			if (languageTag.contains("-")) defaultCode = languageTag.substring(0, languageTag.indexOf('-'));
			if (languageTag.equals("zh-CN") || languageTag.equals("zh-rCN")) defaultCode = "zh-CN";
			if (checkedCodes.contains(defaultCode)) {
				selectedCodes.add(defaultCode);
			} else {
				selectedCodes.add("en");
			}
		} else {
			// Parses the same comma format written on OK, e.g. "en, de,," yields {en, de}, with
			// blanks and surrounding spaces dropped.
			for (String part : saved.split(",")) {
				String trimmed = part.trim();
				if (!trimmed.isEmpty()) selectedCodes.add(trimmed);
			}
		}

		// The dialog toggles this array in place and the OK handler reads it, so OK sees the final
		// state; cancel discards the changes because nothing is saved.
		boolean[] checked = new boolean[codes.length];
		for (int i = 0; i < codes.length; i++) {
			checked[i] = selectedCodes.contains(codes[i]);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this, MyApplication.getDialogTheme(this));
		builder.setTitle(R.string.s_news_languages_title);
		builder.setMultiChoiceItems(displayNames, checked, (dialog, idx, isChecked) -> {
			checked[idx] = isChecked;
		});
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
			List<String> result = new ArrayList<>();
			for (int i = 0; i < codes.length; i++) {
				if (checked[i]) result.add(codes[i]);
			}
			// An empty selection is not stored: it becomes the current app language if listed,
			// otherwise "en".
			if (result.isEmpty()) {
				// ensure at least one is selected; default to current language
				String fallback = LanguageCodes.currentLanguage();
				if (checkedCodes.contains(fallback)) result.add(fallback);
				else result.add("en");
			}
			String preference = TextUtils.join(",", result);
			MyApplication.putStringPref("newsLanguages", preference);
			// Reset article update timestamps (one per language and category)
			for (String code : codes) {
				MyApplication.putIntPref("articlesUpdatedAtV" + code, 0);
				MyApplication.putIntPref("articlesUpdatedAtEQ" + code, 0);
				MyApplication.putIntPref("articlesUpdatedAtTS" + code, 0);
				MyApplication.putIntPref("articlesUpdatedAt" + code, 0);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	private void onBackupClick(View view) { startBackupExport(); }
	private void onRestoreClick(View view) { startBackupImport(); }

	/**
	 * The suggested file name depends on isAllQuakes; the chosen document comes back to
	 * onActivityResult under request code 1001.
	 */
	private void startBackupExport() {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/xml");
		String fname = MyApplication.isAllQuakes() ? "allquakes_settings_backup.xml" : "ve_settings_backup.xml";
		intent.putExtra(Intent.EXTRA_TITLE, fname);
		startActivityForResult(intent, 1001);
	}

	/**
	 * Any MIME type is allowed, with XML types given as hints, so files that a provider labels
	 * loosely can still be picked; the result returns under 1002.
	 */
	private void startBackupImport() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/xml", "text/xml"});
		startActivityForResult(intent, 1002);
	}

	/**
	 * A cancelled picker or a result without a URI does nothing for either request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) return;
		Uri uri = data.getData();
		if (uri == null) return;
		if (requestCode == 1001) {
			// export
			SettingsBackup.saveLocationsBackup();
			boolean ok = SettingsBackup.exportPrefs(this, uri);
			SettingsBackup.clearLocationsBackup();
			if (ok) MyApplication.showToast(getString(R.string.backup_exported), 0);
			else MyApplication.showToast(getString(R.string.backup_export_failed), 0);
		} else if (requestCode == 1002) {
			// import
			boolean ok = SettingsBackup.importPrefs(this, uri);
			// A successful import restarts the app so the restored preferences are read by a new
			// process; a failure leaves the screen as it is.
			if (ok) {
				MyApplication.showToast(getString(R.string.backup_imported), 1);
				restartApp(this);
			} else {
				MyApplication.showToast(getString(R.string.backup_import_failed), 1);
			}
		}
	}

	/**
	 * Preferences are saved before the superclass teardown, which covers changes written by the
	 * radio handlers on this screen.
	 */
	@Override
	protected void onDestroy() {
		MyApplication.savePreferences();
		super.onDestroy();
	}

	/**
	 * The location card is refreshed after any permission dialog, whatever the request code or
	 * result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		updateLocationStatus();

	}

	/**
	 * Runs on every return to the screen and is also called directly after a preference reset, so
	 * it checks radios and rebinds listeners again each time.
	 */
	@Override
	public final void onResume() {
		super.onResume();

		updateLocationStatus();
		refreshCacheSize();

		boolean areNotificationsEnabled = LocationActivity.hasNotificationPermission();
		// The notification hint is shown only while permission is missing; the listener is set
		// each time it is shown.
		if (!areNotificationsEnabled)
		{
			findViewById(R.id.settings_notifications_status).setVisibility(View.VISIBLE);
			findViewById(R.id.settings_notifications_button).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
				// The package is passed under the older "app_package"/"app_uid" extras and under
				// Settings.EXTRA_APP_PACKAGE, so the settings screen finds the app whichever key
				// it reads.
				Intent intent = new Intent();
				intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("app_package", getPackageName());
				intent.putExtra("app_uid", getApplicationInfo().uid);
				intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
				startActivity(intent);

			} });
		} else
		{
			findViewById(R.id.settings_notifications_status).setVisibility(View.GONE);
		}

		String prefFontScale = MyApplication.getStringPref("font_scale");

		boolean prefShowVaac = MyApplication.getBoolPref("showVaac");
		boolean prefShowEqNews = MyApplication.getBoolPref("showEqNews");
		boolean isPermitted = LocationHelper2.hasLocationPermission();
		boolean isEnabled = LocationHelper2.isLocationEnabled(this);
		boolean prefShowWebNews = MyApplication.getBoolPref("showNewsWeb");
		boolean prefExcludeHiddenNews = MyApplication.getBoolPref("excludeHiddenNews");
		int prefCat = MyApplication.getIntPref("showNewsWebCategories");
		boolean prefWideLayout = MyApplication.getBoolPref("useWideLayout");
		boolean prefShowNotifications = MyApplication.getBoolPref("showNotifications");
		boolean prefMiles = MyApplication.getBoolPref("unitsMiles");

		// Capture base size of the font sample text, once: later resumes find it already scaled
		fontSampleView = findViewById(R.id.settings_font_size_example);
		if (fontSampleView != null && baseTextSize == 0) {
			baseTextSize = pxToSp(fontSampleView.getTextSize());
		}

		// The hint appears when either the permission is missing or location is switched off, and
		// it opens the system location settings.
		if (!isPermitted || !isEnabled) {
			findViewById(R.id.settings_location_info_hint).setVisibility(View.VISIBLE);
			findViewById(R.id.settings_location_info_hint).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(myIntent);
				} });
		} else {
			findViewById(R.id.settings_location_info_hint).setVisibility(View.GONE);
		}

		TextView currChosenLang = (TextView) findViewById(R.id.s_current_news_langs_tw);
		currChosenLang.setOnClickListener(this::onLanguagePickerClick);

		RadioGroup rg_vaac = (RadioGroup) findViewById(R.id.radio_group_vaac);
		if(prefShowVaac){ rg_vaac.check(R.id.vaac_r_1);} else {rg_vaac.check(R.id.vaac_r_0);}

		RadioGroup rg_newsweb = (RadioGroup) findViewById(R.id.radio_group_newsweb);
		if(prefShowWebNews){rg_newsweb.check(R.id.news_r_1);} else { rg_newsweb.check(R.id.news_r_0);}

		RadioGroup rg_opp_excl = (RadioGroup) findViewById(R.id.s_radio_group_opp_excl);
		// The exclude radios are inverted: a false preference checks exclude_1, matching the click
		// handler, where exclude_1 stores false.
		if(!prefExcludeHiddenNews){
			rg_opp_excl.check(R.id.s_rb_exclude_1);
		} else {
			rg_opp_excl.check(R.id.s_rb_exclude_0);
		}

		RadioGroup rg_newsweb_cat = (RadioGroup) findViewById(R.id.radio_group_newsweb_cat);
		// Values other than 1 and 2, including a missing preference read as 0, select category 0.
		if(prefCat==2){rg_newsweb_cat.check(R.id.news_cat_r_2);}
		else if(prefCat==1){rg_newsweb_cat.check(R.id.news_cat_r_1);} else {rg_newsweb_cat.check(R.id.news_cat_r_0);}

		RadioGroup rg_wide_layout = (RadioGroup) findViewById(R.id.radio_group_layout);
		if(prefWideLayout){
			rg_wide_layout.check(R.id.layout_radio_2);
		} else {
			rg_wide_layout.check(R.id.layout_radio_1);
		}

		fontResetView = (TextView) findViewById(R.id.settings_font_size_reset_tw);

		RadioGroup rg_font_size = (RadioGroup) findViewById(R.id.radio_group_fontsize);
		RadioButton rb_system = (RadioButton) findViewById(R.id.radio_font_size_default);
		RadioButton rb_xs = (RadioButton) findViewById(R.id.radio_font_size_xs);
		RadioButton rb_s  = (RadioButton) findViewById(R.id.radio_font_size_s);
		RadioButton rb_m  = (RadioButton) findViewById(R.id.radio_font_size_m);
		RadioButton rb_l  = (RadioButton) findViewById(R.id.radio_font_size_l);
		RadioButton rb_xl = (RadioButton) findViewById(R.id.radio_font_size_xl);

		// Each label is drawn at 16 sp times its own multiplier from applyFontScale, e.g. xs 16 ×
		// 0.9 = 14.4 and l 16 × 1.33 = 21.28, so it previews its size; system and s both use 16.
		rb_system.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
		rb_xs.setTextSize(TypedValue.COMPLEX_UNIT_SP,     14.4f);
		rb_s.setTextSize(TypedValue.COMPLEX_UNIT_SP,      16f);
		rb_m.setTextSize(TypedValue.COMPLEX_UNIT_SP,      18.4f);
		rb_l.setTextSize(TypedValue.COMPLEX_UNIT_SP,      21.28f);
		rb_xl.setTextSize(TypedValue.COMPLEX_UNIT_SP,     25.6f);

		// Maps the stored values "" and "1.0" to system and "0.9" to s; applyFontScale does the
		// same mapping, so both compare against the same names.
		if(prefFontScale.equals("") || prefFontScale.equals("1.0")) prefFontScale = "system";
		if(prefFontScale.equals("0.9"))  prefFontScale = "s";

		RadioButton selectedRb;
		if (prefFontScale.equals("system")) { rg_font_size.check(R.id.radio_font_size_default);	selectedRb = rb_system;}
		else if (prefFontScale.equals("l")) { rg_font_size.check(R.id.radio_font_size_l);			selectedRb = rb_l;}
		else if (prefFontScale.equals("m")) { rg_font_size.check(R.id.radio_font_size_m);		selectedRb = rb_m;}
		else if (prefFontScale.equals("s")) { rg_font_size.check(R.id.radio_font_size_s);		selectedRb = rb_s;}
		else if (prefFontScale.equals("xl"))  { rg_font_size.check(R.id.radio_font_size_xl);  selectedRb = rb_xl;}
		else if (prefFontScale.equals("xs")) {  rg_font_size.check(R.id.radio_font_size_xs);  selectedRb = rb_xs;}
		else { rg_font_size.check(R.id.radio_font_size_default); selectedRb = rb_system; }
		if (selectedRb != null) selectedRb.setTypeface(selectedRb.getTypeface(), Typeface.BOLD);
		// Called with the stored scale, so the comparison inside finds them equal, hides the reset
		// view and clears selectedFontScale; e.g. stored "m" shows the sample at base × 1.15.
		applyFontScale(prefFontScale);

		fontResetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					// The reset view is only visible while a different scale is pending, so a
					// non-empty value is normally committed before the app returns to the main
					// screen.
					MyApplication.putStringCommit("font_scale", selectedFontScale);
					returnToMain();
			}
		});

		RadioGroup rg_eq_news = (RadioGroup) findViewById(R.id.radio_group_eq);
		if(prefShowEqNews){rg_eq_news.check(R.id.radio_eq_1);} else {rg_eq_news.check(R.id.radio_eq_0);}

		RadioGroup rg_units = (RadioGroup) findViewById(R.id.radio_group_units);
		if (prefMiles) rg_units.check(R.id.radio_units_2); else rg_units.check(R.id.radio_units_1);

		RadioGroup rg_notifications = (RadioGroup) findViewById(R.id.radio_group_notifications);
		if(prefShowNotifications){ rg_notifications.check(R.id.notifications_radio_2);} else { rg_notifications.check(R.id.notifications_radio_1);}

		findViewById(R.id.s_notify_cfg_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), ActivitySettingsNotify.class);
				startActivity(intent, null);
		} });

		RadioGroup rg_language = (RadioGroup) findViewById(R.id.radio_group_language);
		// Only Auto and English have radios; any other stored code checks neither radio and is
		// shown by the spinner below.
		if (preferredLanguage == null || preferredLanguage.isEmpty() ){
			rg_language.check(R.id.lang_radio_0); // Auto
		} else {
			if(preferredLanguage.equals("en")){
				rg_language.check(R.id.lang_radio_1); // English
			}
		}

		Spinner langSpinner = (Spinner) findViewById(R.id.spinner_language);
		final String[] codes = getResources().getStringArray(R.array.news_language_codes);
		// Index 0 stays selected when the stored language matches no code, including when it is
		// null.
		int idx = 0;
		for (int i = 0; i < codes.length; i++) {
			if (preferredLanguage != null && preferredLanguage.equalsIgnoreCase(codes[i])) { idx = i; break; }
		}
		langSpinner.setSelection(idx);
		langSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			// The listener also fires for the selection that is already in place, so that first
			// callback is skipped to keep the restart dialog from opening just because the screen
			// was shown.
			boolean firstSelectionIgnored = true;
			@Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
				if (firstSelectionIgnored) { firstSelectionIgnored = false; return; }
				String selected = codes[position];
				if (preferredLanguage.equalsIgnoreCase(selected)) return;
				confirmLanguageChange(selected);
			}
			@Override public void onNothingSelected(android.widget.AdapterView<?> parent) { }
		});

		findViewById(R.id.s_settings_map).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				Intent intent = new Intent(v.getContext(), ActivityMapSettings.class);
				startActivity(intent);


			} });

		findViewById(R.id.settings_eq_filter_geo).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				Intent intent = new Intent(v.getContext(), ActivityEQFilter.class);
				startActivity(intent);


			} });

		findViewById(R.id.settings_support_the_devel_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				Intent intent = new Intent(v.getContext(), ActivityIAP.class);
				startActivity(intent);

			} });

		// The support area is set both ways, so it follows the current IAP availability on each
		// resume.
		if(!MyApplication.isIapAvailable()) { findViewById(R.id.settings_support_the_devel_area).setVisibility(View.GONE);} else { findViewById(R.id.settings_support_the_devel_area).setVisibility(View.VISIBLE);}

		findViewById(R.id.s_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				finish();
			} });

		findViewById(R.id.s_reset_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {

				String message;
				message = getString(R.string.settings_erase_pref_content);

				final SafeClickListener deleteListener =
						SafeClickListener.of(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								// After the reset, onResume is called directly so the radios and
								// sample reload from the default values without leaving the
								// screen.
								MyApplication.resetPreferencesToDefaults();
								onResume();
							}
						});

				final AlertDialog dialog = new AlertDialog.Builder(ActivitySettings.this, MyApplication.getDialogTheme(ActivitySettings.this))
						.setTitle(R.string.settings_erase_pref_title)
						.setMessage(message)
						.setPositiveButton(R.string.general_text_yes, deleteListener)
						.setNegativeButton(R.string.general_text_no, null)
						.create();
				dialog.show();
				// attachTo receives the dialog only after show, and the listener object is created
				// before the dialog.
				deleteListener.attachTo(dialog);
			} });
	}

	// Handler for all radio buttons on the settings page
	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch(view.getId()) {

			// The language and font cases act even when the button is not checked; all other cases
			// write their preference only for the button that became checked.
			case R.id.lang_radio_0:
				confirmLanguageChange("");
				break;
			case R.id.lang_radio_1:
				confirmLanguageChange("en");
				break;

			case R.id.vaac_r_0:
				if (checked) MyApplication.putBooleanPref("showVaac", false);
				break;

			case R.id.vaac_r_1:
				if (checked) MyApplication.putBooleanPref("showVaac", true);
				break;

			case R.id.news_r_0:
				if (checked) MyApplication.putBooleanPref("showNewsWeb", false);
				break;
			case R.id.news_r_1:
				if (checked) MyApplication.putBooleanPref("showNewsWeb", true);
				break;

			case R.id.s_rb_exclude_0:
				// Inverted on purpose relative to the ids: exclude_0 stores true, matching how
				// onResume checks these radios.
				if (checked) MyApplication.putBooleanPref("excludeHiddenNews", true);
				break;
			case R.id.s_rb_exclude_1:
				if (checked) MyApplication.putBooleanPref("excludeHiddenNews", false);
				break;

			case R.id.news_cat_r_0:
				if (checked) MyApplication.putIntPref("showNewsWebCategories", 0);
				break;
			case R.id.news_cat_r_2:
				if (checked) MyApplication.putIntPref("showNewsWebCategories", 2);
				break;
			case R.id.news_cat_r_1:
				if (checked) MyApplication.putIntPref("showNewsWebCategories", 1);
				break;

			case R.id.layout_radio_1:
				// The opposite radio id is passed so that declining the dialog can check the
				// previous choice again.
				if (checked) confirmWideLayout(false, R.id.layout_radio_2);
				break;
			case R.id.layout_radio_2:
				if (checked) confirmWideLayout(true, R.id.layout_radio_1);
				break;

			// Font radios only update the preview and the pending scale; nothing is stored until
			// the reset view is tapped.
			case R.id.radio_font_size_xs:
				applyFontScale("xs");
				break;
			case R.id.radio_font_size_s:
				applyFontScale("s");
				break;
			case R.id.radio_font_size_m:
				applyFontScale("m");
				break;
			case R.id.radio_font_size_l:
				applyFontScale("l");
				break;
			case R.id.radio_font_size_xl:
				applyFontScale("xl");
				break;
			case R.id.radio_font_size_default:
				applyFontScale("system");
				break;

			case R.id.radio_eq_0:
				if (checked) MyApplication.putBooleanPref("showEqNews", false);
				break;
			case R.id.radio_eq_1:
				if (checked) MyApplication.putBooleanPref("showEqNews", true);
				break;

			case R.id.notifications_radio_1:
				if (checked) {
					MyApplication.putBooleanPref("showNotifications", false);
					Notifications.registerForPush();
				}
				break;
			case R.id.notifications_radio_2:
				if (checked) {
					MyApplication.putBooleanPref("showNotifications", true);
					Notifications.initNotifications();
				}
				break;

			case R.id.radio_units_1:
				if (checked) MyApplication.putBooleanPref("unitsMiles", false);
				break;
			case R.id.radio_units_2:
				if (checked) MyApplication.putBooleanPref("unitsMiles", true);
				break;

		}

		return;
	}

	/**
	 * Trace: stored false, user taps layout_radio_2, so wide is true and differs, and the dialog
	 * opens; No checks layout_radio_1 again, Yes stores true and returns to the main screen.
	 */
	private void confirmWideLayout(final boolean wide, final int otherRadioId) {
		boolean current = MyApplication.getBoolPref("useWideLayout");
		if (current == wide) return;
		new AlertDialog.Builder(this, MyApplication.getDialogTheme(this))
				.setTitle(R.string.app_name)
				.setMessage(R.string.settings_hint_app_restart)
				.setPositiveButton(android.R.string.yes, (dialog, which) -> {
					MyApplication.putBooleanPref("useWideLayout", wide);
					returnToMain();
				})
				.setNegativeButton(android.R.string.no, (dialog, which) -> {
					dialog.dismiss();
					((RadioButton) findViewById(otherRadioId)).setChecked(true);
				})
				.show();
	}

	/**
	 * Compared against the value captured when this activity was built, not the preference's
	 * current value; Yes uses the commit variant and applies the locale before the process is
	 * killed by restartApp.
	 */
	private void confirmLanguageChange(final String languageCode) {
		if (languageCode.equals(preferredLanguage)) return;
		new AlertDialog.Builder(this, MyApplication.getDialogTheme(this))
				.setTitle(R.string.app_name)
				.setMessage(R.string.language_restart_message)
				.setPositiveButton(android.R.string.yes, (dialog, which) -> {
					MyApplication.putStringCommit("preferredLang", languageCode);
					LocaleHelper.applyLanguage(getBaseContext());
					restartApp(ActivitySettings.this);
				})
				.setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
				.show();
	}

	/**
	 * Does nothing until the sample view exists. It compares the requested scale with the stored
	 * one after the same mapping as onResume, then sizes the sample from baseTextSize, e.g. 16 sp
	 * × 1.33 for "l" gives 21.28 sp.
	 */
	private void applyFontScale(String scale) {
		if (fontSampleView == null) return;
		String currentScale = MyApplication.getStringPref("font_scale");
		if(currentScale.equals("") || currentScale.equals("1.0")) currentScale = "system";
		if(currentScale.equals("0.9"))  currentScale = "s";
		if (currentScale.equals(scale)) {
			fontResetView.setVisibility(View.GONE);
			selectedFontScale = "";
		} else {
			fontResetView.setVisibility(View.VISIBLE);
			selectedFontScale = scale;
		}
		float multiplier;
		switch (scale) {
			case "xs": multiplier = 0.9f; break;
			case "s":  multiplier = 1.0f; break;
			case "m":  multiplier = 1.15f; break;
			case "l":  multiplier = 1.33f; break;
			case "xl": multiplier = 1.6f; break;
			// "system" and any unknown name fall here and use 1.0, the same as "s".
			default:   multiplier = 1.0f; break;
		}
		fontSampleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize * multiplier);
	}

	/**
	 * Integer division truncates, so 1.9 MB shows as 1 and anything under 1 MB shows as 0.
	 */
	private void refreshCacheSize() {
		long sizeMb = AppCache.getCacheSize(this) / (1024 * 1024);
		((TextView) findViewById(R.id.settings_cache_size))
				.setText(getString(R.string.settings_cache_size, sizeMb));
	}

	private void showClearCacheDialog(View v) {
		new AlertDialog.Builder(this, MyApplication.getDialogTheme(this))
				.setTitle(R.string.settings_btn_clear_cache)
				.setMessage(R.string.settings_clear_cache_confirm)
				.setPositiveButton(R.string.general_title_dialog_ok, (d, w) -> {
					long freed = AppCache.clearCache(this);
					long freedMb = freed / (1024 * 1024);
					// The freed byte count is also truncated to whole MB, so freeing 700 KB
					// reports the zero message.
					if (freedMb <= 0) {
						MyApplication.showToast(getString(R.string.settings_cache_cleared_zero), 1500);
					} else {
						MyApplication.showToast(getString(R.string.settings_cache_cleared, freedMb), 1500);
					}
					refreshCacheSize();
				})
				.setNegativeButton(R.string.general_text_cancel, null)
				.show();
	}

	/**
	 * No default case: a status other than these three leaves the card as it was.
	 */
	private void updateLocationStatus() {
		switch (getLocationStatus()) {
			case READY:
				locationStatusText.setText(R.string.settings_location_status_ok);
				locationStatusIcon.setImageResource(R.drawable.ic_circle_check);
				locationActionButton.setText(R.string.settings_location_btn_manage);
				EventViews.tintImage(locationStatusIcon, R.color.ve_success);
				break;
			case NO_PERMISSION:
				locationStatusText.setText(R.string.settings_location_status_no_permission);
				locationStatusIcon.setImageResource(R.drawable.ic_circle_xmark);
				locationActionButton.setText(R.string.general_text_allow);
				EventViews.tintImage(locationStatusIcon, R.color.ve_error);
				break;
			case PROVIDERS_OFF:
				locationStatusText.setText(R.string.settings_location_status_providers_off);
				locationStatusIcon.setImageResource(R.drawable.ic_warning);
				locationActionButton.setText(R.string.btn_enable);
				EventViews.tintImage(locationStatusIcon, R.color.ve_warning);
				break;
		}
	}

	private void setupReviewPrompt() {
		long renderStartTime = MyApplication.getLongPref("installTime");
		int renderCount = MyApplication.getIntPref("useCount");
		long currentTime = System.currentTimeMillis();

		long minRendertime = 60L * 60 * 24 * 7 * 1000; // 7 days in milliseconds

		// Both conditions must hold, e.g. 8 days since installTime with only 49 uses keeps the
		// section hidden; the click listener is attached only when the section is shown.
		boolean isElapsed = (currentTime - renderStartTime) >= minRendertime;
		boolean isEnough = renderCount >= 50;
		boolean canReview = isElapsed && isEnough;

		Button buttonReview = findViewById(R.id.settings_btn_review);
		// Hide section entirely if review conditions not met
		findViewById(R.id.section_review).setVisibility(canReview ? View.VISIBLE : View.GONE);

		// Wire up the review button
		if (canReview) buttonReview.setOnClickListener(this::onReviewClick);
	}

	private void onReviewClick(View view) {
		AppUtils.requestAppReview(this);
	}

}
