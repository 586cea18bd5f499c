/*
 * Lets the user set up one home-screen widget identified by the id in the launching intent, then
 * stores the choices and redraws that widget. onCreate loads a WidgetSettings object for the id,
 * binds the views and wires the listeners, and onResume rebuilds the saved-location radio buttons,
 * corrects inconsistent filter values, copies the settings into the views and clears the change
 * flag. Every radio, spinner, seek bar and label handler writes straight into the shared settings
 * object, marks a change only when a value really differs, and then calls updateSectionVisibility,
 * which also refreshes the automatic label. saveWidget persists the settings, updates related app
 * preferences and returns RESULT_OK. Leaving with unsaved edits goes through hasDetailPanel, which
 * offers save or discard.
 */
package com.garmetec.garmetec.aq_widget;

import app.activity.CountryPickerDialog;
import app.activity.LocationDialogs;
import app.activity.LocationHelper2;
import app.activity.OnCountrySelectedListener;
import app.activity.QuakeConfig;

import app.data.Location2;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmetec.garmetec.ActivityLocations;
import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.LocationActivity;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;
import com.garmetec.garmetec.aq_widget.WidgetConfigStore.WidgetSettings;

import java.util.Locale;

/**
 * Serves as the item-selected listener for all four spinners, telling them apart by the parent
 * view id in onItemSelected.
 */
public class ActivityWidgetConfigure extends LocationActivity implements AdapterView.OnItemSelectedListener {
    // type: 0 = world list, 1 = local area, 2 = saved location
    // filterMode: 0 = global, 1 = region, 2 = country, 3 = country and state
    private WidgetSettings settings;
    /**
     * Holds the widget label; its watcher copies sanitized text into settings.name unless
     * updatingFields is set.
     */
    private EditText labelField;
    private Spinner regionSpinner;
    private Spinner usStateSpinner;
    private Spinner caProvinceSpinner;
    private Spinner auStateSpinner;
    private RadioGroup locationGroup;
    private RadioGroup regionFilterGroup;
    private RadioGroup distanceGroup;
    private RadioGroup visibilityGroup;
    private RadioGroup flagGroup;
    /**
     * Progress is the item count minus one, so progress 0 to maxListItemsAlt - 1 stands for 1 to
     * maxListItemsAlt items.
     */
    private SeekBar daysSeekBar;
    /**
     * Progress is in tenths of a magnitude. With a maximum of 70 the bar covers 0.0 to 7.0, the
     * same range clampRadius enforces.
     */
    private SeekBar radiusSeekBar;
    private TextView daysLabel;
    private TextView radiusLabel;
    private View worldOptionsView;
    private View countryOptionsView;
    private View flagSectionView;
    private View enabledSectionView;
    private View proButton;
    private View proButtonAlt;
    /**
     * Field initializers run when the instance is built, before onCreate, so the unit preference
     * is read once per activity instance.
     */
    private final boolean milesUnits = MyApplication.getBoolPref("unitsMiles");
    private final String distanceUnit = milesUnits ? "mi" : "km";
    /**
     * Stays invalid unless the launching intent carries a widget id, in which case onCreate leaves
     * at once.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Set only while populateViews writes into the views, so the label watcher does not treat that
     * programmatic text as a user edit.
     */
    private boolean updatingFields = false;
    /**
     * Read by hasDetailPanel to decide whether leaving needs the unsaved-changes dialog, and
     * cleared after each save and at the end of onResume.
     */
    private boolean hasChanges = false;
    /**
     * Once true, refreshAutoLabel stops replacing the name when filters change.
     */
    private boolean labelEdited = false;
    /**
     * Index i of this array belongs to the dynamic radio button with id 28672 + i.
     * onRadioButtonClicked maps a clicked id back to a site through that index.
     */
    private Location2[] quakeSites = new Location2[0];

    @Override
    public void onBackPressed() {
        // Sends the system back key through onBackAction, the same route the Cancel button takes.
        onBackAction();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // By the app-widget configuration rule, the host drops a new widget unless the activity
        // finishes with RESULT_OK. Starting as cancelled means that leaving before any save
        // discards it. saveWidget later switches the result to RESULT_OK.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        if (intent != null) {
            widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a widget id there is nothing to configure.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            closeDetailOrFinish();
            return;
        }

        // When the count reported for this widget reaches the limit for the user's tier, only an
        // alert is shown and the rest of setup is skipped. settings then stays null, which
        // onResume checks for.
        int maxWidgets = MyApplication.isEntitled() ? AQWidgetProvider.proWidgetLimit : AQWidgetProvider.freeWidgetLimit;
        if (WidgetConfigStore.countWidgets(this, widgetId) >= maxWidgets) {
            MyApplication.showAlertDialog(this, getString(R.string.widget_title), getString(R.string.aq_widget_limit));
            return;
        }

        settings = WidgetConfigStore.loadSettings(this, widgetId, MyApplication.getIntPref("maxAge"));
        // A stored empty name is replaced by the generated label before anything compares against
        // it.
        if (settings.name.isEmpty()) {
            settings.name = buildLabel(settings);
        }

        // On first configuration, saveWidget(false) stores the defaults and sets RESULT_OK without
        // finishing. The widget therefore survives even if the user backs out without pressing
        // Save.
        if (!WidgetConfigStore.isConfigured(this, widgetId)) {
            saveWidget(false);
        } else if (LocationHelper2.shouldPromptForLocation()) {
            requestLocationPermission();
        }

        setContentView(R.layout.activity_widget_configure);
        inflateContent(2131492910);
        setupSlidingPanel();
        // Filter values are corrected before the label checks below, so the automatic label is
        // computed from the same settings the screen will show.
        normalizeSettings();
        if (settings.name == null || settings.name.trim().isEmpty()) {
            settings.name = buildLabel(settings);
        }
        // Compares the stored name with the label generated from the current settings. For
        // example, a stored name "Home" against a generated "Local M2.5" gives true, and later
        // filter changes will not overwrite "Home".
        labelEdited = !settings.name.equals(buildLabel(settings));

        // bindViews must run first because the adapter setup and the listeners use the fields it
        // fills.
        bindViews();
        setupSpinnerAdapters();
        attachListeners();

        // These four buttons are found in detailView, like every other control on this screen.
        detailView.findViewById(R.id.buttonCancel).setOnClickListener(this::onCancelClick);
        detailView.findViewById(R.id.buttonSave).setOnClickListener(this::onSaveClick);
        detailView.findViewById(R.id.buttonLocations).setOnClickListener(this::onLocationsClick);
        detailView.findViewById(R.id.country_card).setOnClickListener(this::onCountryClick);
    }

    private void bindViews() {
        labelField = detailView.findViewById(R.id.edit_label);
        locationGroup = detailView.findViewById(R.id.location_group);
        regionFilterGroup = detailView.findViewById(R.id.region_filter_group);
        visibilityGroup = detailView.findViewById(R.id.visibility_group);
        distanceGroup = detailView.findViewById(R.id.distance_units_group);
        flagGroup = detailView.findViewById(R.id.flag_group);
        regionSpinner = detailView.findViewById(R.id.option_region);
        usStateSpinner = detailView.findViewById(R.id.option_state_us);
        caProvinceSpinner = detailView.findViewById(R.id.option_state_ca);
        auStateSpinner = detailView.findViewById(R.id.option_state_au);
        enabledSectionView = detailView.findViewById(R.id.options_enabled_section);
        proButton = detailView.findViewById(R.id.pro_button);
        proButtonAlt = detailView.findViewById(R.id.pro_button_alt);
        // The pro buttons get click handlers only for users without the entitlement. For entitled
        // users they stay inert, and updateSectionVisibility clears their backgrounds.
        if (!MyApplication.isEntitled()) {
            proButton.setOnClickListener(this::onProButtonClick);
            proButtonAlt.setOnClickListener(this::onProAltButtonClick);
        }
        daysSeekBar = detailView.findViewById(R.id.options_max_num_days);
        daysLabel = detailView.findViewById(R.id.label_max_num_days);
        flagSectionView = detailView.findViewById(R.id.aq_options_show_flag_for_num_items);
        radiusSeekBar = detailView.findViewById(R.id.min_mag);
        radiusLabel = detailView.findViewById(R.id.min_mag_text);
        worldOptionsView = detailView.findViewById(R.id.options_world);
        countryOptionsView = detailView.findViewById(R.id.country_card);
    }

    private void setupSpinnerAdapters() {
        ArrayAdapter<CharSequence> continentAdapter = ArrayAdapter.createFromResource(this, R.array.continents, android.R.layout.simple_spinner_item);
        continentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regionSpinner.setAdapter(continentAdapter);

        ArrayAdapter<CharSequence> usAdapter = ArrayAdapter.createFromResource(this, R.array.us_states, android.R.layout.simple_spinner_item);
        usAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        usStateSpinner.setAdapter(usAdapter);

        ArrayAdapter<CharSequence> caAdapter = ArrayAdapter.createFromResource(this, R.array.ca_provinces, android.R.layout.simple_spinner_item);
        caAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        caProvinceSpinner.setAdapter(caAdapter);

        ArrayAdapter<CharSequence> auAdapter = ArrayAdapter.createFromResource(this, R.array.au_states, android.R.layout.simple_spinner_item);
        auAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        auStateSpinner.setAdapter(auAdapter);

        // One less than the largest item count, because progress 0 already means one item.
        daysSeekBar.setMax(AQWidgetProvider.maxListItemsAlt - 1);
        // Math.round(70.0) is 70, giving 70 tenth-steps up to magnitude 7.0.
        radiusSeekBar.setMax((int) Math.round(70.0));
    }

    private void attachListeners() {
        regionSpinner.setOnItemSelectedListener(this);
        usStateSpinner.setOnItemSelectedListener(this);
        caProvinceSpinner.setOnItemSelectedListener(this);
        auStateSpinner.setOnItemSelectedListener(this);

        daysSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates only the text while dragging. The stored limit changes in
                // onStopTrackingTouch.
                daysLabel.setText(getString(R.string.max_num_aq_items, progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts progress back to an item count and clamps it to 1 to maxListItemsAlt.
                // Progress 4, for example, stores 5 items.
                int progress = seekBar.getProgress() + 1;
                settings.manualMaxItems = clampInt(progress, 1, AQWidgetProvider.maxListItemsAlt);
                markChanged();
            }
        });

        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only previews the value while dragging. The floor check and the stored value
                // wait for the release.
                double value = clampRadius(AppUtils.addTenths(progress, 0.0));
                AppUtils.setMagnitudeText(radiusLabel, value, false);
                AppUtils.applyMagnitudeAlpha(radiusLabel, value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, a value below the floor for the current type and tier is snapped up
                // to that floor, and the bar is moved to the matching tenth.
                double progress = clampRadius(AppUtils.addTenths(seekBar.getProgress(), 0.0));
                double minAllowed = getMinRadius(settings);
                double minDialog = getMinRadiusFor(settings, true);
                if (progress < minAllowed) {
                    radiusSeekBar.setProgress(AppUtils.getTenthsDifference(minAllowed, 0.0));
                    progress = minAllowed;
                    // The upgrade dialog appears only for non-entitled users, and only when their
                    // floor is not below the floor an entitled user would get.
                    if (minAllowed >= minDialog && !MyApplication.isEntitled()) {
                        MyApplication.showUpgradeDialog(ActivityWidgetConfigure.this, 1);
                    }
                }
                AppUtils.setMagnitudeText(radiusLabel, progress, false);
                AppUtils.applyMagnitudeAlpha(radiusLabel, progress);
                // settings.minMag is a float, so comparing it with a double picks up tiny rounding
                // gaps. With a 0.09 tolerance, a release at 2.3 over a stored 2.3f is not counted
                // as an edit, while any difference of at least one tenth step is.
                if (Math.abs(progress - settings.minMag) > 0.09) {
                    markChanged();
                }
                settings.minMag = (float) progress;
                // Redraws the sections and may refresh the automatic label, since that label
                // includes the magnitude when sorting by date.
                updateSectionVisibility();
            }
        });

        labelField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Ignores text written by populateViews.
                if (updatingFields) {
                    return;
                }
                String text = editable != null ? editable.toString() : "";
                String sanitized = sanitizeLabel(text);
                if (!sanitized.equals(text.trim())) { // a space typed at the end stays in the field
                    // setText fires this watcher again. On that second pass the text already
                    // equals its sanitized form, so the replacement does not repeat. The selection
                    // then moves the cursor to the end.
                    labelField.setText(sanitized);
                    labelField.setSelection(sanitized.length());
                }
                // The stored name is the sanitized text even when the field keeps the raw text.
                // Typing "Home " leaves the trailing space in the field but stores "Home".
                settings.name = sanitized;
                // A text other than the automatic label is the user's own; once set, refreshAutoLabel
                // stops replacing the name.
                if (!sanitized.equals(buildLabel(settings))) {
                    labelEdited = true;
                }
                markChanged();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // settings is null when onCreate stopped early at the widget-limit check, so there is
        // nothing to show.
        if (settings == null) {
            return;
        }
        // Runs before normalizeSettings so that a saved location deleted elsewhere has already
        // dropped the widget back to the local type.
        refreshLocationOptions();
        normalizeSettings();
        // Raises the threshold when the floor has grown, for example after the maxAge preference
        // changed for a non-entitled user.
        double minAllowed = getMinRadius(settings);
        if (settings.minMag < minAllowed) {
            settings.minMag = (float) minAllowed;
        }
        populateViews();
        updateSectionVisibility();
        // Comes last because populateViews and updateSectionVisibility can call markChanged, for
        // instance when refreshAutoLabel rewrites the name. Merely resuming should not count as an
        // edit.
        clearChanged();
    }

    private void refreshLocationOptions() {
        if (locationGroup == null) {
            return;
        }
        // Walks backwards so that removing a child does not shift the indexes still to be visited.
        for (int index = locationGroup.getChildCount() - 1; index >= 0; index -= 1) {
            if ("dyn_loc_radio".equals(locationGroup.getChildAt(index).getTag())) {
                locationGroup.removeViewAt(index);
            }
        }
        // Both fixed options are made visible again each time the list is rebuilt.
        View localRadio = detailView.findViewById(R.id.option_local);
        View worldRadio = detailView.findViewById(R.id.option_aq_world);
        if (worldRadio != null) {
            worldRadio.setVisibility(View.VISIBLE);
        }
        if (localRadio != null) {
            localRadio.setVisibility(View.VISIBLE);
        }
        // Reloads the saved locations on every resume, so edits made in the locations screen show
        // up here. A null result becomes an empty array, so the loops below need no check.
        quakeSites = Location2.loadAll();
        if (quakeSites == null) {
            quakeSites = new Location2[0];
        }
        // A widget tied to a saved location that no longer exists falls back to the local type
        // with no location id.
        if (settings.type == 2 && !findLocationById(quakeSites, settings.locationId)) {
            settings.type = 1;
            settings.locationId = 0;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int index = 0; index < quakeSites.length; index += 1) {
            Location2 site = quakeSites[index];
            if (site == null) {
                continue;
            }
            // Inflated without attaching so its id, text and tag can be set before addView. The
            // tag lets the next rebuild find and remove it.
            RadioButton button = (RadioButton) inflater.inflate(R.layout.widget_radio, locationGroup, false);
            // ids of the saved-location radio buttons start at 28672
            button.setId(28672 + index);
            button.setText(site.name);
            button.setTag("dyn_loc_radio");
            locationGroup.addView(button);
            // Checks the button whose row id matches the stored location.
            if (settings.type == 2 && settings.locationId == site.rowId) {
                locationGroup.check(button.getId());
            }
        }
        // If no saved location matched, the fixed option for the type is checked: local for type
        // 1, world otherwise.
        if (locationGroup.getCheckedRadioButtonId() == View.NO_ID) {
            if (settings.type == 1) {
                locationGroup.check(R.id.option_local);
            } else {
                locationGroup.check(R.id.option_aq_world);
            }
        }
    }

    private void onCancelClick(View view) {
        onBackAction();
    }

    private void onSaveClick(View view) {
        saveAndExit();
    }

    private void onLocationsClick(View view) {
        // Opens the locations list. When this screen resumes, refreshLocationOptions rebuilds the
        // radio buttons from the edited list.
        Intent intent = new Intent(view.getContext(), ActivityLocations.class);
        startActivity(intent, null);
    }

    private void onCountryClick(View view) {
        showCountryPicker();
    }

    private void onProButtonClick(View view) {
        MyApplication.showUpgradeDialog(this, 1);
    }

    private void onProAltButtonClick(View view) {
        MyApplication.showUpgradeDialog(this, 1);
    }

    /**
     * Builds the automatic label from the location type: the local string for type 1, the trimmed
     * saved-location name for type 2 (or a generic string if it is missing or blank), and
     * describeLocation for the world list. When sorting by date the threshold is appended. For
     * example, type 1 with sorting 0 and minMag 2.5 gives the local string plus " M2.5".
     */
    private String buildLabel(WidgetSettings source) {
        String label;
        if (source.type == 1) {
            label = getString(R.string.locations_local);
        } else if (source.type == 2) {
            Location2 site = findQuakeSite(source.locationId);
            label = site != null && site.name != null && !site.name.trim().isEmpty() ? site.name.trim() : getString(R.string.locations);
        } else {
            label = describeLocation(source);
        }
        if (source.sorting == 0) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale is.
            label += " " + String.format(Locale.US, "M%.1f", Double.valueOf(source.minMag));
        }
        // Labels longer than 22 characters are cut to 22 and trimmed. This stays under the
        // 24-character cap that sanitizeLabel applies to typed names.
        return label.length() > 22 ? label.substring(0, 22).trim() : label;
    }

    private Location2 findQuakeSite(long locationId) {
        // Reads the location from storage on each call rather than from quakeSites.
        return Location2.loadById(locationId);
    }

    /**
     * Skips null entries and reports whether any entry has the given row id.
     */
    private static boolean findLocationById(Location2[] locations, long locationId) {
        for (Location2 location : locations) {
            if (location != null && location.rowId == locationId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks in this order: an unknown country under a country mode, then a region, then a country
     * with an optional state, and finally the global wording. Which wording is used depends on
     * whether the list sorts by date.
     */
    private String describeLocation(WidgetSettings source) {
        boolean isDateSort = source.sorting == 0;
        String code;
        if ((source.filterMode == 2 || source.filterMode == 3) && source.country != null) {
            code = source.country;
        } else {
            code = "";
        }
        // A country mode with an unknown code gets the same text as the global fallback.
        if ((source.filterMode == 2 || source.filterMode == 3) && AppUtils.isUnknownCountry(code)) {
            return isDateSort ? getString(R.string.quake_notifications) : getString(R.string.noquakes);
        }
        // Continent 0 means no region is chosen, so only indexes above 0 name a continent. The
        // bounds check below guards against stored values beyond the resource array.
        if (source.filterMode == 1 && source.continent > 0) {
            String[] continents = getResources().getStringArray(R.array.continents);
            if (source.continent >= 0 && source.continent < continents.length) {
                return continents[source.continent];
            }
        }
        if (source.filterMode == 2 || source.filterMode == 3) {
            String countryName = AppUtils.getCountryName(code);
            // State index 0 means the whole country. A positive index is used directly in the
            // resource array, so it must lie within that array.
            if ("US".equals(code) && source.stateUS > 0) {
                return "US: " + getResources().getStringArray(R.array.us_states)[source.stateUS];
            }
            if ("CA".equals(code) && source.stateCA > 0) {
                return "CA: " + getResources().getStringArray(R.array.ca_provinces)[source.stateCA];
            }
            if ("AU".equals(code) && source.stateAU > 0) {
                return "AU: " + getResources().getStringArray(R.array.au_states)[source.stateAU];
            }
            // Falls back to a generic unknown-country string when no name is found for the code.
            if (countryName == null || countryName.isEmpty()) {
                return getString(R.string.country_unknown);
            }
            return countryName;
        }
        return isDateSort ? getString(R.string.quake_notifications) : getString(R.string.noquakes);
    }

    private void populateViews() {
        // Blocks the label watcher while the fields are written, so loading values does not count
        // as typing.
        updatingFields = true;
        labelField.setText(settings.name == null ? "" : settings.name);
        visibilityGroup.check(settings.showTitle ? R.id.visibility_show : R.id.visibility_hide);
        distanceGroup.check(settings.sorting == 1 ? R.id.sort_by_magnitude : R.id.sort_by_date);
        flagGroup.check(settings.manualLimitEnabled ? R.id.aq_num_max_enabled_show_flag : R.id.aq_num_max_disabled_show_flag);

        int maxItems = clampInt(settings.manualMaxItems, 1, AQWidgetProvider.maxListItemsAlt);
        daysSeekBar.setProgress(maxItems - 1);
        daysLabel.setText(getString(R.string.max_num_aq_items, maxItems));

        double minValue = clampRadius(settings.minMag);
        radiusSeekBar.setProgress(AppUtils.getTenthsDifference(minValue, 0.0));
        AppUtils.setMagnitudeText(radiusLabel, minValue, false);
        AppUtils.applyMagnitudeAlpha(radiusLabel, minValue);

        // Passing false sets each spinner without an animation.
        regionSpinner.setSelection(settings.continent, false);
        usStateSpinner.setSelection(settings.stateUS, false);
        caProvinceSpinner.setSelection(settings.stateCA, false);
        auStateSpinner.setSelection(settings.stateAU, false);

        // Filter modes 2 and 3 share the country radio. The state spinner shows which one applies.
        if (settings.filterMode == 0) {
            regionFilterGroup.check(R.id.region_filter_global);
        } else if (settings.filterMode == 1) {
            regionFilterGroup.check(R.id.region_filter_region);
        } else {
            regionFilterGroup.check(R.id.region_filter_country);
        }

        // Type 2 is not checked here, because refreshLocationOptions has already checked the
        // matching dynamic button.
        if (settings.type == 1) {
            locationGroup.check(R.id.option_local);
        }
        if (settings.type == 0) {
            locationGroup.check(R.id.option_aq_world);
        }

        updatingFields = false;
    }

    /**
     * For a non-entitled user this shows the upgrade dialog, redraws the sections so they match
     * the unchanged settings, and returns false. Callers then revert the radio selection.
     */
    private boolean ensurePremium() {
        if (!MyApplication.isEntitled()) {
            MyApplication.showUpgradeDialog(this, 1);
            updateSectionVisibility();
            return false;
        }
        return true;
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Keeps magnitudes within 0 to 7, matching the seek bar range.
     */
    private static double clampRadius(double value) {
        if (value < 0) {
            return 0;
        }
        return value > 7 ? 7 : value;
    }

    /**
     * Lowers the app-wide minimum for this widget's source only when that minimum is higher. A
     * preference of 4.0 with a widget value of 2.5 becomes 2.5, while a preference of 2.0 stays as
     * it is. The same step switches on the list behind that source.
     */
    private void saveMinMagnitude(double value) {
        switch (settings.type) {
            case 1:
                if (MyApplication.getDoublePref("minMagLoc") > value) {
                    MyApplication.putDoublePref("minMagLoc", value);
                }
                MyApplication.putBooleanPref("showLocalQuakes", true);
                break;
            case 0:
                if (MyApplication.getDoublePref("defaultMinMagWorld") > value) {
                    MyApplication.putDoublePref("defaultMinMagWorld", value);
                }
                MyApplication.putBooleanPref("useMainList", true);
                break;
            case 2:
                // For a saved location, the list threshold is set to the widget's value without
                // comparing, and the location is marked to show in the list before it is saved.
                Location2 site = findQuakeSite(settings.locationId);
                if (site != null) {
                    site.showInList = true;
                    site.setMinMagList(value);
                    Location2.save(site);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses the current entitlement. getMinRadiusFor lets callers ask about either tier.
     */
    public static double getMinRadius(WidgetSettings source) {
        return getMinRadiusFor(source, MyApplication.isEntitled());
    }

    public static double getMinRadiusFor(WidgetSettings source, boolean isPremium) {
        // When the maxAge preference is above 86400 and the user is not premium, the floor is 3.0
        // whatever the type.
        if (MyApplication.getIntPref("maxAge") > 86400 && !isPremium) {
            return clampRadius(3.0);
        }
        // Otherwise each type picks one of two QuakeConfig values by tier, clamped to 0 to 7. An
        // unknown type uses freeMaxMagnitude.
        switch (source.type) {
            case 0:
                return clampRadius(isPremium ? QuakeConfig.freeMinMagnitude : QuakeConfig.freeMaxMagnitude);
            case 1:
                return clampRadius(isPremium ? QuakeConfig.proMinMagnitude : QuakeConfig.proMaxMagnitude);
            case 2:
                return clampRadius(isPremium ? QuakeConfig.baseMagnitude : QuakeConfig.alertMagnitude);
            default:
                return clampRadius(QuakeConfig.freeMaxMagnitude);
        }
    }

    private void markChanged() {
        hasChanges = true;
    }

    private void clearChanged() {
        hasChanges = false;
    }

    /**
     * Trims the text, caps it at 24 characters, and then replaces newline and section-sign
     * characters with spaces. Null becomes an empty string.
     */
    private static String sanitizeLabel(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.length() > 24) {
            trimmed = trimmed.substring(0, 24);
        }
        trimmed = trimmed.replace(LocationDialogs.newline, " ");
        return trimmed.replace(LocationDialogs.sectionSign, " ");
    }

    /**
     * Only the world list uses these filter fields, so other types are left untouched.
     */
    private void normalizeSettings() {
        if (settings.type != 0) {
            return;
        }
        // Any filter mode outside 0 to 3 is reset to global.
        if (settings.filterMode != 0
                && settings.filterMode != 1
                && settings.filterMode != 2
                && settings.filterMode != 3) {
            settings.filterMode = 0;
        }
        // A country mode without a known country drops to global and clears the country and all
        // three state indexes.
        if ((settings.filterMode == 2 || settings.filterMode == 3)
                && AppUtils.isUnknownCountry(settings.country)) {
            settings.filterMode = 0;
            settings.country = "";
            settings.stateAU = 0;
            settings.stateCA = 0;
            settings.stateUS = 0;
        }
        // The state mode is kept only for US, CA and AU. Any other known country drops to mode 2,
        // for example "FR" with mode 3 becomes mode 2 with the states cleared. An unknown country
        // drops to mode 0.
        if (settings.filterMode == 3) {
            String code = settings.country == null ? "" : settings.country;
            if (!"US".equals(code) && !"CA".equals(code) && !"AU".equals(code)) {
                settings.filterMode = AppUtils.isUnknownCountry(code) ? 0 : 2;
                settings.stateAU = 0;
                settings.stateCA = 0;
                settings.stateUS = 0;
            }
        }
        // Region mode with continent 0 has no region selected, so it becomes global.
        if (settings.filterMode == 1 && settings.continent == 0) {
            settings.filterMode = 0;
        }
    }

    private void onExitSaveClick(DialogInterface dialog, int which) {
        saveAndExit();
    }

    private void onExitDiscardClick(DialogInterface dialog, int which) {
        // Clears the flag before leaving, so the unsaved-changes check finds nothing pending.
        hasChanges = false;
        onBackAction();
    }

    private void saveAndExit() {
        saveWidget(true);
    }

    /**
     * Raises the threshold to the floor, stores the settings, updates the related app preferences,
     * tells the widget host that the collection data changed, and redraws the widget. It then
     * clears the change flag and returns RESULT_OK with the widget id. With finishActivity false
     * the screen stays open.
     */
    private void saveWidget(boolean finishActivity) {
        double minAllowed = getMinRadius(settings);
        if (settings.minMag < minAllowed) {
            settings.minMag = (float) minAllowed;
        }
        WidgetConfigStore.saveSettings(this, settings, MyApplication.getIntPref("maxAge"));
        saveMinMagnitude(settings.minMag);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, 2131296895);
        AQWidgetProvider.updateWidget(this, appWidgetManager, widgetId);
        clearChanged();
        Intent resultIntent = new Intent();
        // The host expects the widget id in the result intent that accepts the configuration.
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultIntent);
        if (finishActivity) {
            onBackAction();
        }
    }

    @Override
    protected boolean hasDetailPanel() {
        // Returns true when nothing is pending. Otherwise it shows the save-or-discard dialog and
        // returns false.
        if (!hasChanges) {
            return true;
        }
        showUnsavedDialog();
        return false;
    }

    private void showUnsavedDialog() {
        // The neutral button has no listener, so it only closes the dialog and leaves the screen
        // open with its edits.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, MyApplication.getDialogTheme(this));
        builder.setTitle(R.string.discard_changes)
                .setMessage(R.string.unsaved_changes)
                .setPositiveButton(R.string.dialog_save_changes, (dialog, which) -> onExitSaveClick(dialog, which))
                .setNegativeButton(R.string.discard, (dialog, which) -> onExitDiscardClick(dialog, which))
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    private void refreshAutoLabel() {
        // Skipped once the user has typed a name of their own.
        if (labelEdited) {
            return;
        }
        String newLabel = buildLabel(settings);
        if (!newLabel.equals(settings.name)) {
            settings.name = newLabel;
            // updatingFields is false here, so the watcher runs, stores the sanitized label and
            // usually finds it equal to the automatic label. labelEdited therefore stays false.
            labelField.setText(newLabel);
            labelField.setSelection(newLabel.length());
            markChanged();
        }
    }

    private void updateSectionVisibility() {
        // Runs first so that the label follows every change that leads here.
        refreshAutoLabel();
        enabledSectionView.setVisibility(settings.showTitle ? View.VISIBLE : View.GONE);
        if (MyApplication.isEntitled()) {
            proButtonAlt.setBackground(null);
            proButton.setBackground(null);
        }
        flagSectionView.setVisibility(settings.manualLimitEnabled ? View.VISIBLE : View.GONE);

        // Saved-location and local widgets hide all world filter options.
        if (settings.type != 0) {
            worldOptionsView.setVisibility(View.GONE);
            return;
        }

        worldOptionsView.setVisibility(View.VISIBLE);
        if (settings.filterMode == 0) {
            countryOptionsView.setVisibility(View.GONE);
            regionSpinner.setVisibility(View.GONE);
            usStateSpinner.setVisibility(View.GONE);
            caProvinceSpinner.setVisibility(View.GONE);
            auStateSpinner.setVisibility(View.GONE);
            return;
        }
        // A country mode without a known country is reset to global and the method calls itself.
        // That second pass takes the filterMode 0 branch and returns, so the recursion ends there.
        if (settings.filterMode == 2 && AppUtils.isUnknownCountry(settings.country)) {
            settings.filterMode = 0;
            regionFilterGroup.check(R.id.region_filter_global);
            settings.country = "";
            updateSectionVisibility();
            return;
        }
        if (settings.filterMode == 2 || settings.filterMode == 3) {
            countryOptionsView.setVisibility(View.VISIBLE);
            regionSpinner.setVisibility(View.GONE);
            String code = settings.country != null ? settings.country : "";
            String countryName = AppUtils.getCountryName(code);
            ImageView flagView = (ImageView) detailView.findViewById(R.id.option_country_flag);
            // An empty code or "--" hides the flag with INVISIBLE, which keeps its space in the
            // layout.
            if (!code.isEmpty() && !code.equals("--")) {
                flagView.setImageDrawable(AppUtils.getFlagDrawable(code, this));
                flagView.setVisibility(View.VISIBLE);
            } else {
                flagView.setVisibility(View.INVISIBLE);
            }
            // Only the spinner for the selected country is shown. Any other country shows none.
            usStateSpinner.setVisibility("US".equals(code) ? View.VISIBLE : View.GONE);
            caProvinceSpinner.setVisibility("CA".equals(code) ? View.VISIBLE : View.GONE);
            auStateSpinner.setVisibility("AU".equals(code) ? View.VISIBLE : View.GONE);
            // A positive state index is appended to the country name, for example the US name
            // followed by ": " and the state at that index.
            if ("US".equals(code) && settings.stateUS > 0) {
                countryName = countryName + ": " + getResources().getStringArray(R.array.us_states)[settings.stateUS];
            } else if ("CA".equals(code) && settings.stateCA > 0) {
                countryName = countryName + ": " + getResources().getStringArray(R.array.ca_provinces)[settings.stateCA];
            } else if ("AU".equals(code) && settings.stateAU > 0) {
                countryName = countryName + ": " + getResources().getStringArray(R.array.au_states)[settings.stateAU];
            }
            ((TextView) detailView.findViewById(R.id.country_name)).setText(countryName);
            return;
        }
        // Reached only in region mode, which shows just the continent spinner.
        countryOptionsView.setVisibility(View.GONE);
        regionSpinner.setVisibility(View.VISIBLE);
        usStateSpinner.setVisibility(View.GONE);
        caProvinceSpinner.setVisibility(View.GONE);
        auStateSpinner.setVisibility(View.GONE);
    }

    private void showCountryPicker() {
        CountryPickerDialog picker = CountryPickerDialog.newInstance(getString(R.string.title_select_country));
        picker.show(getFragmentManager(), "COUNTRY_PICKER");
        // The listener is attached after show. It is called only when the user picks a country.
        picker.setOnCountrySelectedListener(new OnCountrySelectedListener() {
            @Override
            public void onCountrySelected(String countryName, String countryCode) {
                String code = countryCode != null ? countryCode : "";
                // Counts as an edit when the code differs or the mode was not already country.
                if (!code.equals(settings.country) || settings.filterMode != 2) {
                    markChanged();
                }
                // An unknown pick clears the country and states and returns to global. A known
                // pick selects country mode 2, and any stored state index stays as it was.
                if (AppUtils.isUnknownCountry(code)) {
                    settings.country = "";
                    settings.stateAU = settings.stateCA = settings.stateUS = 0;
                    settings.filterMode = 0;
                } else {
                    settings.country = code;
                    settings.filterMode = 2;
                }
                updateSectionVisibility();
            }
        });
    }

    /**
     * Every branch marks a change only when the value really differs, writes the new value, and
     * redraws through updateSectionVisibility. Branches that are refused revert the radio
     * selection instead.
     */
    public void onRadioButtonClicked(View view) {
        int id = view.getId();
        if (id == R.id.visibility_show) {
            if (!settings.showTitle) {
                markChanged();
            }
            settings.showTitle = true;
            updateSectionVisibility();
            return;
        }
        if (id == R.id.visibility_hide) {
            if (settings.showTitle) {
                markChanged();
            }
            settings.showTitle = false;
            updateSectionVisibility();
            return;
        }
        if (id == R.id.sort_by_magnitude) {
            if (settings.sorting != 1) {
                markChanged();
            }
            settings.sorting = 1;
            updateSectionVisibility();
            return;
        }
        if (id == R.id.sort_by_date) {
            if (settings.sorting != 0) {
                markChanged();
            }
            settings.sorting = 0;
            updateSectionVisibility();
            return;
        }
        if (id == R.id.aq_num_max_disabled_show_flag) {
            if (settings.manualLimitEnabled) {
                markChanged();
            }
            settings.manualLimitEnabled = false;
            updateSectionVisibility();
            return;
        }
        if (id == R.id.aq_num_max_enabled_show_flag) {
            if (!settings.manualLimitEnabled) {
                markChanged();
            }
            settings.manualLimitEnabled = true;
            // Turning the limit on with no valid count stored uses 5 items.
            if (settings.manualMaxItems < 1) {
                settings.manualMaxItems = 5;
            }
            updateSectionVisibility();
            return;
        }
        if (id == R.id.option_aq_world) {
            if (settings.type != 0) {
                markChanged();
            }
            settings.type = 0;
            settings.locationId = 0;
            // Guards against a stored filter mode outside 0 to 3 when switching back to the world
            // list.
            if (settings.filterMode != 0
                    && settings.filterMode != 1
                    && settings.filterMode != 2
                    && settings.filterMode != 3) {
                settings.filterMode = 0;
            }
            updateSectionVisibility();
            return;
        }

        if (id == R.id.option_local) {
            // The local option needs the entitlement. Without it the world option is checked
            // again.
            if (!ensurePremium()) {
                locationGroup.check(R.id.option_aq_world);
                return;
            }
            // Without location permission or an enabled provider, the permission flow is started
            // and the widget stays on the world list.
            if (!LocationHelper2.hasLocationPermission() || !areLocationProvidersEnabled()) {
                handleLocationPermission(false, getString(2131886510), getString(2131886292));
                locationGroup.check(R.id.option_aq_world);
                settings.type = 0;
                settings.locationId = 0;
                updateSectionVisibility();
                return;
            }
            checkLocationEnabled();
            if (settings.type != 1) {
                markChanged();
            }
            settings.type = 1;
            settings.locationId = 0;
            updateSectionVisibility();
            return;
        }
        // Ids from 28672 upward belong to the saved-location buttons. The index is checked against
        // quakeSites before use.
        if (id >= 28672) {
            int index = id - 28672;
            if (index >= 0 && index < quakeSites.length) {
                Location2 site = quakeSites[index];
                if (site != null) {
                    if (!ensurePremium()) {
                        locationGroup.check(R.id.option_aq_world);
                        return;
                    }
                    if (settings.type != 2 || settings.locationId != site.rowId) {
                        markChanged();
                    }
                    settings.type = 2;
                    settings.locationId = site.rowId;
                    updateSectionVisibility();
                    return;
                }
            }
        }
        if (id == R.id.region_filter_global || id == R.id.region_filter_region || id == R.id.region_filter_country) {
            // Choosing any region filter moves a local or saved-location widget back to the world
            // list, because only that type uses these filters.
            if (settings.type != 0) {
                markChanged();
                settings.type = 0;
                settings.locationId = 0;
                locationGroup.check(R.id.option_aq_world);
            }
            if (id == R.id.region_filter_global) {
                if (settings.filterMode != 0) {
                    markChanged();
                }
                settings.filterMode = 0;
                updateSectionVisibility();
                return;
            }
            if (id == R.id.region_filter_region) {
                if (!ensurePremium()) {
                    regionFilterGroup.check(R.id.region_filter_global);
                    return;
                }
                if (settings.filterMode != 1) {
                    markChanged();
                }
                settings.filterMode = 1;
                updateSectionVisibility();
                return;
            }
            if (id == R.id.region_filter_country) {
                if (!ensurePremium()) {
                    regionFilterGroup.check(R.id.region_filter_global);
                    return;
                }
                // Country mode without a known country opens the picker instead. Its listener then
                // sets the country and mode 2.
                if (AppUtils.isUnknownCountry(settings.country)) {
                    showCountryPicker();
                    return;
                }
                if (settings.filterMode != 2) {
                    markChanged();
                }
                settings.filterMode = 2;
                updateSectionVisibility();
                return;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
        // Position 0 in each spinner means no subdivision. The region spinner sets global mode for
        // 0 and region mode otherwise, and the state spinners set mode 2 for 0 and mode 3
        // otherwise. For example, US position 5 stores stateUS 5 with filterMode 3.
        switch (parent.getId()) {
            case R.id.option_region:
                if (settings.continent != position) {
                    markChanged();
                }
                settings.continent = position;
                settings.filterMode = (position == 0) ? 0 : 1;
                break;
            case R.id.option_state_us:
                // A state change counts as an edit whenever the picked index differs from the stored one.
                if (settings.stateUS != position) {
                    markChanged();
                }
                settings.stateUS = position;
                settings.filterMode = (position == 0) ? 2 : 3;
                break;
            case R.id.option_state_ca:
                if (settings.stateCA != position) {
                    markChanged();
                }
                settings.stateCA = position;
                settings.filterMode = (position == 0) ? 2 : 3;
                break;
            case R.id.option_state_au:
                if (settings.stateAU != position) {
                    markChanged();
                }
                settings.stateAU = position;
                settings.filterMode = (position == 0) ? 2 : 3;
                break;
            default:
                break;
        }
        updateSectionVisibility();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
