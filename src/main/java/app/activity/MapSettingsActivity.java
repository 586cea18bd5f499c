/*
 * Reads stored MyApplication prefs into radio groups, quick-filter buttons and colored level bars
 * found through detailView, and writes the user's picks back from onRadioButtonClicked and
 * installed click listeners. Preview markers come from MarkerIcons, styled by the weightFilter
 * field and the quakeMarkerStyle pref, and are drawn into ImageViews with an optional magnitude
 * label. Several choices test MyApplication.isEntitled and, when it is false, open an upgrade
 * dialog and either skip the write or revert the radios. detailView must hold the settings layout
 * before these methods run, and selectedQuickfilterButton carries the quick-filter selection
 * between clicks.
 */
package app.activity;

import app.data.DbManager;

import app.data.QuakeCache;

import app.marker.MarkerIcons;
import app.marker.MarkerStyle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmetec.garmetec.ActivityIAP;
import com.garmetec.garmetec.BaseActivity;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

import java.util.Locale;

/**
 * Abstract, so a subclass supplies the concrete screen; the methods here reach views through
 * detailView or findViewById and prefs through MyApplication.
 */
public abstract class MapSettingsActivity extends BaseActivity {

    /**
     * Marker weight passed to MarkerStyle.setWeight for every preview; starts at 0 and changes
     * only in the weight radio cases, including the WEIGHT_HIGHER case where non-entitled users
     * get no pref write.
     */
    public int weightFilter = 0;
    /**
     * Quick-filter button currently shown as selected; kept as a field so the shared listener can
     * clear the previous button before marking the new one.
     */
    public Button selectedQuickfilterButton = null;

    // update selection state of a button, bold text when selected
    private void setButtonSelected(View v, boolean isSelected) {

        // Null input returns with nothing changed.
        if (v == null) {
            return;
        }

        // Button is a TextView subclass, so buttons get bold or normal text; a null base typeface
        // lets TextView pick its default family with the given style.
        try {
            if (isSelected) {
                ((TextView) v).setTypeface(null, Typeface.BOLD);
            }
            else {
                ((TextView) v).setTypeface(null, Typeface.NORMAL);
            }
        } catch (Exception ex) {
            // not a TextView, only the selection state is updated
        }

        // buttons
        v.setSelected(isSelected);
    }

    /**
     * Preview without the magnitude label; delegates with addMagText false.
     */
    public void drawMarker(double magnitude, int quakeAgeHours, double distanceKm, double scale, boolean highlight,
                    final int imageViewID) {
        drawMarkerToView(magnitude, quakeAgeHours, distanceKm, scale, highlight, imageViewID, false);
    }

    public void drawMarkerToView(double magnitude, int quakeAgeHours, double distanceKm, double scale, boolean highlight,
                                  final int imageViewID, boolean addMagText) {

        // Style is rebuilt on each call from the scale, weightFilter and the quakeMarkerStyle
        // pref: code 0 sets ringOnly, 2 sets boldRing, and any other code, such as 1, leaves both
        // false.
        MarkerStyle mStyle = new MarkerStyle();
        mStyle.scale = scale;
        mStyle.setWeight(weightFilter);
        mStyle.ringOnly = MyApplication.getIntPref("quakeMarkerStyle") == 0;
        mStyle.boldRing = MyApplication.getIntPref("quakeMarkerStyle") == 2;

        // The returned object goes straight into createIconBitmap; callers vary only the magnitude
        // and distanceKm arguments between preview rows.
        app.data.Quake colorIndex = MarkerIcons.newEarthquake(magnitude, quakeAgeHours, distanceKm);
        Bitmap circleImage = MarkerIcons.createIconBitmap(this, colorIndex, false, highlight, mStyle,
                4.0f, true, false);
        // With no bitmap the target ImageView keeps whatever image it already had.
        if (circleImage == null) {
            return;
        }

        // Canvas drawing needs a mutable bitmap, so a mutable ARGB_8888 copy is made and the label
        // is drawn on that copy, not on the bitmap createIconBitmap returned.
        circleImage = circleImage.copy(Bitmap.Config.ARGB_8888, true);

        if (addMagText) {

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            // Text size and shadow radius scale with screen density; at density 2 the text is 22
            // px and the shadow radius 3 px.
            paint.setTextSize(11 * MyApplication.density);
            paint.setColor(getResources().getColor(R.color._text_reverse));
            paint.setShadowLayer(1.5f * MyApplication.density, 0, 0, getResources().getColor(android.R.color.black));

            Canvas canvas = new Canvas(circleImage);
            // Locale.US fixes the decimal point and one decimal place, so 4.0 renders as "4.0"
            // under any device locale.
            String text = String.format(Locale.US, "%.1f", magnitude);
            // Icons narrower or shorter than 20 dp get no label; at density 3 that cutoff is 60
            // px.
            if (  (circleImage.getWidth() < (20f * MyApplication.density)) ||
                  (circleImage.getHeight() < (20f * MyApplication.density)) ) {
                // estimated size too small, skip drawing
            } else {
                // x is the horizontal center because the paint aligns text to center; y shifts the
                // baseline so the glyph box sits centered: with height 60, ascent -11 and descent
                // 3, y = 30 - (-8 / 2) = 34.
                canvas.drawText(text,
                        circleImage.getWidth() / 2,
                        (int) ((circleImage.getHeight() / 2.0f) - ((paint.descent() + paint.ascent()) / 2.0f)),
                        paint);
            }
        }

        // The view is used without a null check, so imageViewID must exist in the current content
        // view.
        ImageView imageView = findViewById(imageViewID);
        imageView.setImageBitmap(circleImage);
    }

    public void drawCirclesFromSettings() {
        // Scale comes from the stored scaleOfEQCircles double pref.
        drawCircles(MyApplication.getDoublePref("scaleOfEQCircles"));
    }
    
    public void drawCircles(double scale) {
        // Non-pro path, so the six magnitude samples are drawn as well.
        drawCirclesWithOptions(scale, false);
    }

    // render example preview circles according to current settings
    public void drawCirclesWithOptions(final double scale, boolean isPro) {
        // draw example circles with magnitude 2,3,4,5,6,7

        if (!isPro) {
            // Magnitudes 2 to 7 share age 60, distanceKm 10 and highlight, so only the magnitude
            // and its printed label differ between these six views; isPro true skips them.
            drawMarkerToView(2.0, 60, 10, scale, true, R.id.imageViewMapCircle1, true);
            drawMarkerToView(3.0, 60, 10, scale, true, R.id.imageViewMapCircle2, true);
            drawMarkerToView(4.0, 60, 10, scale, true, R.id.imageViewMapCircle3, true);
            drawMarkerToView(5.0, 60, 10, scale, true, R.id.imageViewMapCircle4, true);
            drawMarkerToView(6.0, 60, 10, scale, true, R.id.imageViewMapCircle5, true);
            drawMarkerToView(7.0, 60, 10, scale, true, R.id.imageViewMapCircle6, true);
        }

        // These rows fix magnitude 4.0 and age 60 and vary only distanceKm (5, 20, 40, 70, 120,
        // 300), drawn without highlight or label.
        drawMarker(4.0, 60, 5, scale, false, R.id.imageViewMapCircleShallow);
        drawMarker(4.0, 60, 20, scale, false, R.id.imageViewMapCircleIntermediate);
        drawMarker(4.0, 60, 40, scale, false, R.id.imageViewMapCircleDeep);

        drawMarker(4.0, 60, 70, scale, false, R.id.imageViewMapCircleOrange);
        drawMarker(4.0, 60, 120, scale, false, R.id.imageViewMapCircleLightOrange);
        drawMarker(4.0, 60, 300, scale, false, R.id.imageViewMapCircleYellow);

        // age legend circles

        drawMarker(4.0, 60, 5, scale, false,
                R.id.imageViewAgeColorLegend1);
        // With the call above, the age legend reuses distanceKm 5, 40 and 70 from the preview
        // rows, so each legend marker matches its preview.
        drawMarker(4.0, 60, 40, scale, false,
                R.id.imageViewAgeColorLegend2);
        drawMarker(4.0, 60, 70, scale, false,
                R.id.imageViewAgeColorLegend3);
    }

    // draw small bars to highlight setting for min level
    public void highlightLevelBars(int levelNr) {
        // Bars are colored as a cascade where each higher levelNr returns earlier: 4 or more
        // leaves level1 gray and levels 2 to 5 red; 2 leaves levels 1 to 3 gray and 4 to 5 red.
        int cRed = getResources().getColor(R.color.material_red_500);
        int cGray = getResources().getColor(R.color.material_gray_400);

        detailView.findViewById(R.id.level1).setBackgroundColor(cGray);
        if (levelNr > 3) {
            detailView.findViewById(R.id.level2).setBackgroundColor(cRed);
            detailView.findViewById(R.id.level3).setBackgroundColor(cRed);
            detailView.findViewById(R.id.level4).setBackgroundColor(cRed);
            detailView.findViewById(R.id.level5).setBackgroundColor(cRed);
            return;
        }
        detailView.findViewById(R.id.level2).setBackgroundColor(cGray);
        if (levelNr > 2) {
            detailView.findViewById(R.id.level3).setBackgroundColor(cRed);
            detailView.findViewById(R.id.level4).setBackgroundColor(cRed);
            detailView.findViewById(R.id.level5).setBackgroundColor(cRed);
            return;
        }
        detailView.findViewById(R.id.level3).setBackgroundColor(cGray);
        if (levelNr > 1) {
            detailView.findViewById(R.id.level4).setBackgroundColor(cRed);
            detailView.findViewById(R.id.level5).setBackgroundColor(cRed);
            return;
        }
        detailView.findViewById(R.id.level4).setBackgroundColor(cGray);
        // level5 turns red for any levelNr of 1 or more; only 0 or below reaches the final line,
        // leaving all five bars gray.
        if (levelNr > 0) {
            detailView.findViewById(R.id.level5).setBackgroundColor(cRed);
            return;
        }
        detailView.findViewById(R.id.level5).setBackgroundColor(cGray);
    }

    /**
     * Reads the stored map prefs once and mirrors them into the layout; its only write is the
     * ageColorScale reset that updateAgeLegend makes for non-entitled users.
     */
    public void bindSettingsView() {
        // set listeners

        findViewById(R.id.expandable1Header).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the header closes this screen.
                finish();
            }
        });

        // init IAP button
        if (MyApplication.isEntitled()) {
            // hide button for premium users
            detailView.findViewById(R.id.buttonOpenIapFromDownloads).setVisibility(View.GONE);
        }
        else {
            // Non-entitled users get a button that starts ActivityIAP from the tapped view's
            // context.
            detailView.findViewById(R.id.buttonOpenIapFromDownloads).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intentIap = new Intent(v.getContext(), ActivityIAP.class);
                    startActivity(intentIap);
                }
            });
        }

        // init

        final int mapType = MyApplication.getIntPref("mapType");
        final int showOnMap = MyApplication.getIntPref("showOnMap");
        final boolean showPlates = MyApplication.getBoolPref("showPlates");
        final boolean showArrows = MyApplication.getBoolPref("showArrows");
        // showFaults and showSmallerFaults default to false when unset; the other booleans use
        // whatever getBoolPref returns for a missing key.
        final boolean showFaults = MyApplication.getBoolPrefWithDefault("showFaults", false);
        final boolean showSmallerFaults = MyApplication.getBoolPrefWithDefault("showSmallerFaults", false);
        final boolean showMagBar = MyApplication.getBoolPref("showMagBar");
        final boolean showAge = MyApplication.getBoolPref("showQuakesByAge");
        final int ageScale = MyApplication.getIntPref("ageColorScale");

        // The plate direction section shows only while plates are shown; radioPlatesShow and
        // radioPlatesHide keep it in step afterwards.
        if (!showPlates)
            detailView.findViewById(R.id.mapsettings_plate_direction_section).setVisibility(View.GONE);
        else
            detailView.findViewById(R.id.mapsettings_plate_direction_section).setVisibility(View.VISIBLE);

        // age color legend
        updateAgeLegend(showAge, ageScale);

        // radio groups

        RadioGroup rgMapview = detailView.findViewById(R.id.rgShowOnMap);
        // showOnMap 1 selects earthquakes, 2 volcanoes, any other value both.
        if (showOnMap == 1) rgMapview.check(R.id.rbShowQuakesOnMap);
        else if (showOnMap == 2) rgMapview.check(R.id.rbShowVolcanoesOnMap);
        else rgMapview.check(R.id.rbShowEarthquakesAndVolcanoesOnMap);

        RadioGroup rgMaptype = detailView.findViewById(R.id.radiogroupMapType);
        // mapType 2 and 4 are satellite without or with labels and 3 terrain; every other code
        // selects standard.
        if (mapType == 2 || mapType == 4) rgMaptype.check(R.id.radioMapTypeSatellite);
        else if (mapType == 3) rgMaptype.check(R.id.radioMapTypeTerrain);
        else rgMaptype.check(R.id.radioMapTypeStandard);

        // Each remaining group checks its Show or Hide radio from the matching boolean read above.
        RadioGroup rgMaptype2 = detailView.findViewById(R.id.radiogroupAgeColors);
        if (showAge) rgMaptype2.check(R.id.radioAgeColorsShow);
        else rgMaptype2.check(R.id.radioAgeColorsHide);

        RadioGroup rgMagbar = detailView.findViewById(R.id.radiogroupMagbar);
        if (showMagBar) rgMagbar.check(R.id.radioMagbarShow);
        else rgMagbar.check(R.id.radioMagbarHide);

        RadioGroup rgPlates = detailView.findViewById(R.id.radiogroupPlates);
        if (showPlates) rgPlates.check(R.id.radioPlatesShow);
        else rgPlates.check(R.id.radioPlatesHide);

        RadioGroup rgArrows = detailView.findViewById(R.id.radiogroupPlateArrows);
        if (showArrows) rgArrows.check(R.id.radioPlateArrowsShow);
        else rgArrows.check(R.id.radioPlateArrowsHide);

        RadioGroup rgFaults = detailView.findViewById(R.id.radiogroupFaults);
        if (showFaults) rgFaults.check(R.id.radioFaultsShow);
        else rgFaults.check(R.id.radioFaultsHide);
        // The fault-lines section is only hidden here; with showFaults true its visibility stays
        // as the layout sets it until radioFaultsShow or radioFaultsHide change it.
        if (!showFaults)
            detailView.findViewById(R.id.faultslines_section).setVisibility(View.GONE);

        RadioGroup rgSmallerFaults = detailView.findViewById(R.id.radiogroupFaultsSmaller);
        if (showSmallerFaults) rgSmallerFaults.check(R.id.radioFaultsSmallerShow);
        else rgSmallerFaults.check(R.id.radioFaultsSmallerHide);

        // faults/plate boundaries update progress

        final int faultCount = DbManager.count("faults", "");
        final int plateBoundaryCount = DbManager.count("pboundaries", "");
        // The manual progress bar hides only when faults reach 8374 rows and pboundaries 6500
        // rows; if either is short a percentage is shown instead.
        if (  faultCount >= 8374 && plateBoundaryCount >= 6500 ) {
            detailView.findViewById(R.id.progressbarVolcanoDownloadManual).setVisibility(View.GONE);
        }
        else {
            detailView.findViewById(R.id.progressbarDownloadsVolcanoes).setVisibility(View.VISIBLE);
            ProgressBar progressbar = detailView.findViewById(R.id.progressbarVolcanoDownloadManual);
            // Integer division runs before Math.round, so the percent is truncated: 7000 + 5000
            // rows give 1200000 / 14940 = 80; totals above 14940 are capped at 100.
            int perc = Math.round((faultCount + plateBoundaryCount) * 100 / 14940 );
            if (perc > 100) perc = 100;
            progressbar.setProgress(perc);
        }
    }

    /**
     * Stored codes 3, 4, 5 and 6 select the 24, 48, 168 and 720 buttons; 0 and any other value
     * fall back to the 1 button, and clicking it writes 0.
     */
    public void setupQuickfilter() {
        final int quickfilterHours = MyApplication.getIntPref("mapQuickfilter");
        final Button buttonQuickFilter1 = detailView.findViewById(R.id.buttonQuickfilter1);
        final Button buttonQuickFilter24 = detailView.findViewById(R.id.buttonQuickfilter24);
        final Button buttonQuickFilter48 = detailView.findViewById(R.id.buttonQuickfilter48);
        final Button buttonQuickFilter168 = detailView.findViewById(R.id.buttonQuickfilter168);
        final Button buttonQuickFilter720 = detailView.findViewById(R.id.buttonQuickfilter720);

        // init map quickfilter selection state
        selectedQuickfilterButton = null;
        if (quickfilterHours == 3) selectedQuickfilterButton = buttonQuickFilter24;
        else if (quickfilterHours == 4) selectedQuickfilterButton = buttonQuickFilter48;
        else if (quickfilterHours == 5) selectedQuickfilterButton = buttonQuickFilter168;
        else if (quickfilterHours == 6) selectedQuickfilterButton = buttonQuickFilter720;
        else {
            selectedQuickfilterButton = buttonQuickFilter1;
        }
        setButtonSelected(selectedQuickfilterButton, true);

        // listeners
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View w) {

                // The old selection is captured before the switch overwrites the shared field, so
                // it can be cleared afterwards.
                final Button previousSelectedButton = selectedQuickfilterButton;
                // Starts from the code read when the listener was built; an id outside the five
                // cases keeps that code and the current selection.
                int newQuickfilter = quickfilterHours;
                switch (w.getId()) {
                    case R.id.buttonQuickfilter1:
                        selectedQuickfilterButton = buttonQuickFilter1;
                        newQuickfilter = 0;
                        break;
                    case R.id.buttonQuickfilter24:
                        selectedQuickfilterButton = buttonQuickFilter24;
                        newQuickfilter = 3;
                        break;
                    case R.id.buttonQuickfilter48:
                        selectedQuickfilterButton = buttonQuickFilter48;
                        newQuickfilter = 4;
                        break;
                    case R.id.buttonQuickfilter168:
                        selectedQuickfilterButton = buttonQuickFilter168;
                        newQuickfilter = 5;
                        break;
                    case R.id.buttonQuickfilter720:
                        selectedQuickfilterButton = buttonQuickFilter720;
                        newQuickfilter = 6;
                        break;
                }

                // clear/set button states
                setButtonSelected(previousSelectedButton, false);
                // Clearing runs before setting, so tapping the already selected button leaves it
                // selected.
                setButtonSelected(selectedQuickfilterButton, true);

                // skip saving when the stored filter is already selected
                if (MyApplication.getIntPref("mapQuickfilter") == newQuickfilter) {
                    return;
                }

                // Only a changed code is written, compared with the pref read now rather than the
                // value captured at setup.
                MyApplication.putIntPref("mapQuickfilter", newQuickfilter);
            }
        };
        // One listener serves all five buttons and tells them apart by view id.
        buttonQuickFilter1.setOnClickListener(ocl);
        buttonQuickFilter24.setOnClickListener(ocl);
        buttonQuickFilter48.setOnClickListener(ocl);
        buttonQuickFilter168.setOnClickListener(ocl);
        buttonQuickFilter720.setOnClickListener(ocl);
    }

    public void setupMinLevel() {
        View.OnClickListener ocl = new View.OnClickListener() {
            public void onClick(View v) {
                // Bars map to levels in reverse: level1 gives 4, level2 3, level3 2, level4 1, and
                // level5 or any other id 0; tapping level2 stores 3 and turns levels 3 to 5 red.
                int minLevel = 0;
                switch (v.getId()) {
                    case R.id.level4: minLevel = 1; break;
                    case R.id.level3: minLevel = 2; break;
                    case R.id.level2: minLevel = 3; break;
                    case R.id.level1: minLevel = 4; break;
                }
                MyApplication.putIntPref("minLevel", minLevel);
                highlightLevelBars(minLevel);
            }
        };

        // Bars are painted from the stored pref before listeners attach, so the screen opens
        // showing the saved level.
        highlightLevelBars(MyApplication.getIntPref("minLevel"));

        detailView.findViewById(R.id.level1).setOnClickListener(ocl);
        detailView.findViewById(R.id.level2).setOnClickListener(ocl);
        detailView.findViewById(R.id.level3).setOnClickListener(ocl);
        detailView.findViewById(R.id.level4).setOnClickListener(ocl);
        detailView.findViewById(R.id.level5).setOnClickListener(ocl);
    }

    /**
     * Shows and fills the age legend; for non-entitled users the ageScale argument is replaced by
     * 0 and that 0 is written back to ageColorScale.
     */
    public void updateAgeLegend(boolean showAge, int ageScale) {
        RadioGroup rgAgeScale = detailView.findViewById(R.id.radiogroupAgeScale);
        View ageScaleBox = detailView.findViewById(R.id.radiogroupAgeScaleBox);

        // With age colors off, the scale box and its group hide, rbReportsGroup shows and
        // radiogroupReports stays hidden; the early return leaves the legend texts unchanged.
        if (!showAge) {
            ageScaleBox.setVisibility(View.GONE);
            detailView.findViewById(R.id.rbAgeScaleGroup).setVisibility(View.GONE);
            detailView.findViewById(R.id.rbReportsGroup).setVisibility(View.VISIBLE);
            detailView.findViewById(R.id.radiogroupReports).setVisibility(View.GONE);
            return;
        }
        
        ageScaleBox.setVisibility(View.VISIBLE);
        detailView.findViewById(R.id.rbReportsGroup).setVisibility(View.GONE);
        detailView.findViewById(R.id.rbAgeScaleGroup).setVisibility(View.VISIBLE);

        // without premium only the default scale is available
        if (!MyApplication.isEntitled()) {
            // Non-entitled users are pinned to scale 0: radio, stored pref and local value all
            // reset, and the box dims to 0.7 alpha. Trace: picking 48h stores 1, then this block
            // stores 0 and checks the 7 radio.
            rgAgeScale.check(R.id.radioAgeScale7);
            ageScaleBox.setAlpha(0.7f);
            MyApplication.putIntPref("ageColorScale", 0);
            ageScale = 0;
        }
        else {
            // Entitled users get the box at full alpha with its background and click listener
            // cleared.
            ageScaleBox.setBackground(null);
            ageScaleBox.setAlpha(1.0f);
            ageScaleBox.setOnClickListener(null);

            // Scale codes map to radios as 0 to the 7 radio, 1 to 48h, 2 to 30days, and any other
            // value to Today.
            if (ageScale == 0) {
                rgAgeScale.check(R.id.radioAgeScale7);
            }
            else if (ageScale == 1) {
                rgAgeScale.check(R.id.radioAgeScale48h);
            }
            else if (ageScale == 2) {
                rgAgeScale.check(R.id.radioAgeScale30days);
            }
            else {
                rgAgeScale.check(R.id.radioAgeScaleToday);
            }
        }

        // legend texts for the selected age scale

        int maxHours = QuakeCache.maxAge();
        // Defaults fill the ###X### placeholder with 6; scale 2, and scale 0 with maxAge below
        // 172800, keep these texts.
        String legendTitle = getString(R.string.legend_title_one_week);
        String legendText1 = getString(R.string.legend_text_age_151).replace("###X###", "6");
        String legendText2 = getString(R.string.legend_text_age2_30).replace("###X###", "6");

        // Scale 1, and scale 0 when maxAge exceeds 172800, switch to the today title and texts;
        // scale 3, and scale 0 when maxAge equals 172800, keep the default title but fill in 24.
        // Example: scale 0 with maxAge 200000 takes the today branch.
        if (ageScale == 1) {
            legendTitle = getString(R.string.legend_title_today);
            legendText1 = getString(R.string.legend_description_today);
            legendText2 = getString(R.string.legend_text_age1_24);
        }
        else if (ageScale == 3) {
            legendText1 = getString(R.string.legend_text_age_151).replace("###X###", "24");
            legendText2 = getString(R.string.legend_text_age2_30).replace("###X###", "24");
        }
        else if (ageScale == 0 && maxHours == 172800) {
            legendText1 = getString(R.string.legend_text_age_151).replace("###X###", "24");
            legendText2 = getString(R.string.legend_text_age2_30).replace("###X###", "24");
        }
        else if (ageScale == 0 && maxHours > 172800) {
            legendTitle = getString(R.string.legend_title_today);
            legendText1 = getString(R.string.legend_description_today);
            legendText2 = getString(R.string.legend_text_age1_24);
        }
        ((TextView) detailView.findViewById(R.id.hMapAgeLegend1)).setText(legendTitle);
        ((TextView) detailView.findViewById(R.id.pMapAgeLegend1)).setText(legendText1);
        ((TextView) detailView.findViewById(R.id.pMapAgeLegend2)).setText(legendText2);
    }

    /**
     * The display-mode flag starts true when the useMultipleMaps pref is set or the switchModesMap
     * feature and pref are both on.
     */
    public void updateModeSelection() {
        boolean switchModes = MyApplication.isFeatureEnabled("switchModesMap");
        boolean useMultipleMaps = false;
        if ( MyApplication.getBoolPref("useMultipleMaps")
                || ( switchModes && MyApplication.getBoolPref("switchModesMap") ) ) {
            useMultipleMaps = true;
        }

        // Multiple maps need entitlement or the feature. Example: not entitled, feature off,
        // useMultipleMaps pref true gives isPro false, so the group hides and radioModeSingle is
        // checked without changing the stored pref.
        boolean isPro = MyApplication.isEntitled() || switchModes;
        if (!isPro)
            useMultipleMaps = false;

        if (useMultipleMaps) {
            detailView.findViewById(R.id.rbGroupDisplayMode).setVisibility(View.VISIBLE);
        }
        else {
            detailView.findViewById(R.id.rbGroupDisplayMode).setVisibility(View.GONE);
        }

        // The checked radio always matches the computed flag, so it reflects entitlement as well
        // as the stored pref.
        RadioGroup rgMapMode = detailView.findViewById(R.id.radiogroupModes);
        if (useMultipleMaps)
            rgMapMode.check(R.id.radioModesOfView);
        else
            rgMapMode.check(R.id.radioModeSingle);

        // The limit-to-global-magnitude radios follow their own pref, independent of the mode
        // decision above.
        RadioGroup rgMapMode2 = detailView.findViewById(R.id.radiogroupLimitToGlobalMag);
        if ( MyApplication.getBoolPref("limitToGlobalMag") )
            rgMapMode2.check(R.id.radioModeSingleLimitToM);
        else
            rgMapMode2.check(R.id.radioModeSingleNoLimit);
    }


    // react to user choice in settings
    public void onRadioButtonClicked(View view) {

        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {

            // general map settings

            case R.id.rbShowQuakesOnMap:
                // Most cases write only when the clicked radio ended up checked; showOnMap codes
                // are 1 earthquakes, 2 volcanoes and 0 both, matching how bindSettingsView reads
                // them.
                if (checked)
                    MyApplication.putIntPref("showOnMap", 1);
                break;
            case R.id.rbShowVolcanoesOnMap:
                if (checked)
                    MyApplication.putIntPref("showOnMap", 2);
                break;
            case R.id.rbShowEarthquakesAndVolcanoesOnMap:
                if (checked)
                    MyApplication.putIntPref("showOnMap", 0);
                break;

            // Without entitlement or the switchModesMap feature nothing is written: an upgrade
            // dialog opens and radioModeSingle is checked instead; updateModeSelection then
            // repaints from the stored prefs either way.
            case R.id.radioModesOfView: {
                boolean switchModes = MyApplication.isFeatureEnabled("switchModesMap");
                if (checked) {
                    boolean isPro = MyApplication.isEntitled() || switchModes;
                    if (!isPro) {
                        MyApplication.showUpgradeDialog(this, 1);
                        RadioButton rbSingleMap = detailView.findViewById(R.id.radioModeSingle);
                        rbSingleMap.setChecked(true);
                    }
                    else {
                        MyApplication.putBooleanPref("useMultipleMaps", true);
                    }
                    updateModeSelection();
                }
                break;
            }
            // Writes useMultipleMaps false, yet updateModeSelection still shows multiple maps
            // while the switchModesMap feature and pref are both on.
            case R.id.radioModeSingle:
                if (checked) {
                    MyApplication.putBooleanPref("useMultipleMaps", false);
                    updateModeSelection();
                }
                break;
            case R.id.radioModeSingleLimitToM:
                if (checked) {
                    MyApplication.putBooleanPref("limitToGlobalMag", true);
                }
                break;
            case R.id.radioModeSingleNoLimit:
                if (checked) {
                    MyApplication.putBooleanPref("limitToGlobalMag", false);
                }
                break;

            case R.id.radioMapTypeSatellite:
                // Satellite is stored as 2 without labels and 4 with labels, so the code also
                // carries the label choice.
                if (checked) {
                    if (!MyApplication.getBoolPref("showLabels"))
                        MyApplication.putIntPref("mapType", 2); // has no labels
                    else
                        MyApplication.putIntPref("mapType", 4); // has labels
                }
                break;
            // Standard is written as 1; bindSettingsView treats any code other than 2, 3 and 4 as
            // standard too.
            case R.id.radioMapTypeStandard:
                if (checked)
                    MyApplication.putIntPref("mapType", 1);
                break;
            case R.id.radioMapTypeTerrain:
                if (checked)
                    MyApplication.putIntPref("mapType", 3);
                break;

            case R.id.radioLabelsHide: // hide map labels
                if (checked) {
                    // Changing labels keeps a satellite map code in step: 4 becomes 2 and 2 becomes
                    // 4. Standard and terrain codes are left alone.
                    MyApplication.putBooleanPref("showLabels", false);
                    if (MyApplication.getIntPref("mapType") == 4) {
                        MyApplication.putIntPref("mapType", 2);
                    }
                }
                break;
            case R.id.radioLabelsShow:
                if (checked) {
                    MyApplication.putBooleanPref("showLabels", true);
                    if (MyApplication.getIntPref("mapType") == 2) {
                        MyApplication.putIntPref("mapType", 4);
                    }
                }
                break;

            case R.id.radioMagbarHide:
                if (checked)
                    MyApplication.putBooleanPref("showMagBar", false);
                break;
            // Showing the magnitude bar also clears magbarCollapsed, so the bar reappears
            // expanded.
            case R.id.radioMagbarShow:
                if (checked) {
                    MyApplication.putBooleanPref("showMagBar", true);
                    MyApplication.putBooleanPref("magbarCollapsed", false);
                }
                break;

            // Plate visibility and the plate direction section change together, as in
            // bindSettingsView.
            case R.id.radioPlatesHide:
                if (checked) {
                    MyApplication.putBooleanPref("showPlates", false);
                    detailView.findViewById(R.id.mapsettings_plate_direction_section).setVisibility(View.GONE);
                }
                break;
            case R.id.radioPlatesShow:
                if (checked) {
                    MyApplication.putBooleanPref("showPlates", true);
                    detailView.findViewById(R.id.mapsettings_plate_direction_section).setVisibility(View.VISIBLE);
                }
                break;

            // Both age-color cases pass 0 as the scale to updateAgeLegend rather than the stored
            // ageColorScale.
            case R.id.radioAgeColorsHide:
                if (checked) {
                    MyApplication.putBooleanPref("showQuakesByAge", false);
                    updateAgeLegend(false, 0);
                }
                break;
            case R.id.radioAgeColorsShow:
                if (checked) {
                    MyApplication.putBooleanPref("showQuakesByAge", true);
                    updateAgeLegend(true, 0);
                }
                break;
            // Scale 0 is open to all users, so no upgrade prompt follows.
            case R.id.radioAgeScale7:
                if(checked) {
                    MyApplication.putIntPref("ageColorScale", 0);
                    updateAgeLegend(true, 0);
                }
                break;
            // Pref and legend are written before the prompt; for non-entitled users
            // updateAgeLegend has already reset the pref to 0 and checked the 7 radio, so the
            // dialog opens with the default scale restored.
            case R.id.radioAgeScale48h:
                if(checked) {
                    MyApplication.putIntPref("ageColorScale", 1);
                    updateAgeLegend(true, 1);
                    // prompt for an upgrade when not premium
                    if (!MyApplication.isEntitled()) {
                        MyApplication.showUpgradeDialog(this, 1);
                    }
                }
                break;
            // Same order as the 48h case, storing 2.
            case R.id.radioAgeScale30days:
                if(checked) {
                    MyApplication.putIntPref("ageColorScale", 2);
                    updateAgeLegend(true, 2);
                    // prompt for an upgrade when not premium
                    if (!MyApplication.isEntitled()) {
                        MyApplication.showUpgradeDialog(this, 1);
                    }
                }
                break;
            // Same order as the 48h case, storing 3.
            case R.id.radioAgeScaleToday:
                if(checked) {
                    MyApplication.putIntPref("ageColorScale", 3);
                    updateAgeLegend(true, 3);
                    // prompt for an upgrade when not premium
                    if (!MyApplication.isEntitled()) {
                        MyApplication.showUpgradeDialog(this, 1);
                    }
                }
                break;
            // showReports codes are 2 default, 0 include small and 1 hide.
            case R.id.radioReportsDefault:
                if (checked) MyApplication.putIntPref("showReports", 2);
                break;
            case R.id.radioReportsIncludeSmall:
                if (checked) MyApplication.putIntPref("showReports", 0);
                break;
            case R.id.radioReportsHide:
                if (checked) MyApplication.putIntPref("showReports", 1);
                break;

            case R.id.radioPlateArrowsHide:
                if (checked)
                    MyApplication.putBooleanPref("showArrows", false);
                break;
            case R.id.radioPlateArrowsShow:
                if (checked)
                    MyApplication.putBooleanPref("showArrows", true);
                break;

            // showCircles and showMapTypeControls store the number in the radio id's Mode suffix.
            case R.id.radioCirclesMode2:
                if (checked)
                    MyApplication.putIntPref("showCircles", 2);
                break;
            case R.id.radioCirclesMode0:
                if (checked)
                    MyApplication.putIntPref("showCircles", 0);
                break;
            case R.id.radioCirclesMode1:
                if (checked)
                    MyApplication.putIntPref("showCircles", 1);
                break;

            case R.id.radioMapTypeControlsMode2:
                if (checked)
                    MyApplication.putIntPref("showMapTypeControls", 2);
                break;
            case R.id.radioMapTypeControlsMode0:
                if (checked)
                    MyApplication.putIntPref("showMapTypeControls", 0);
                break;
            case R.id.radioMapTypeControlsMode1:
                if (checked)
                    MyApplication.putIntPref("showMapTypeControls", 1);
                break;

            // Acts only when the stored value differs from the tapped choice; non-entitled users
            // get the dialog and the radios flip back to the stored state, leaving the pref
            // unchanged.
            case R.id.radioVolcanoesFirst:
                if (checked) {
                    if ( !MyApplication.getBoolPref("showVolcanoesFirst") ) {
                        if ( MyApplication.isEntitled() ) {
                            MyApplication.putBooleanPref("showVolcanoesFirst", true);
                        }
                        else {
                            MyApplication.showUpgradeDialog(this, 1);
                            RadioButton rb = detailView.findViewById(R.id.radioVolcanoesFirst);
                            rb.setChecked(false);
                            rb = detailView.findViewById(R.id.radioEarthquakesFirst);
                            rb.setChecked(true);
                        }
                    }
                }
                break;
            // Mirror of the volcanoes-first case with the roles swapped.
            case R.id.radioEarthquakesFirst:
                if (checked) {
                    if ( MyApplication.getBoolPref("showVolcanoesFirst") ) {
                        if ( MyApplication.isEntitled() ) {
                            MyApplication.putBooleanPref("showVolcanoesFirst", false);
                        }
                        else {
                            MyApplication.showUpgradeDialog(this, 1);
                            RadioButton rb = detailView.findViewById(R.id.radioEarthquakesFirst);
                            rb.setChecked(false);
                            rb = detailView.findViewById(R.id.radioVolcanoesFirst);
                            rb.setChecked(true);
                        }
                    }
                }
                break;

            // The fault-lines section follows this choice here, while bindSettingsView only ever
            // hides it.
            case R.id.radioFaultsHide:
                if (checked) {
                    MyApplication.putBooleanPref("showFaults", false);
                    detailView.findViewById(R.id.faultslines_section).setVisibility(View.GONE);
                }
                break;
            case R.id.radioFaultsShow:
                if (checked) {
                    MyApplication.putBooleanPref("showFaults", true);
                    detailView.findViewById(R.id.faultslines_section).setVisibility(View.VISIBLE);
                }
                break;

            // Hiding smaller faults is open to everyone, while showing them needs entitlement.
            case R.id.radioFaultsSmallerHide:
                if (checked)
                    MyApplication.putBooleanPref("showSmallerFaults", false);
                break;

            // Non-entitled users see the dialog and the radios revert to Hide; the pref keeps its
            // old value.
            case R.id.radioFaultsSmallerShow:
                if (checked) {
                    if ( MyApplication.isEntitled() ) {
                        MyApplication.putBooleanPref("showSmallerFaults", true);
                    }
                    else {
                        MyApplication.showUpgradeDialog(this, 1);
                        RadioButton rb = detailView.findViewById(R.id.radioFaultsSmallerHide);
                        rb.setChecked(true);
                        rb = detailView.findViewById(R.id.radioFaultsSmallerShow);
                        rb.setChecked(false);
                    }
                }
                break;

            case R.id.radioLatestQuakeHide:
                if (checked)
                    MyApplication.putBooleanPref("showLatestQuake", false);
                break;
            case R.id.radioLatestQuakeShow:
                if (checked)
                    MyApplication.putBooleanPref("showLatestQuake", true);
                break;

            case R.id.radioLocationButtonHide:
                if (checked)
                    MyApplication.putBooleanPref("showLocationButton", false);
                break;
            case R.id.radioLocationButtonShow:
                if (checked)
                    MyApplication.putBooleanPref("showLocationButton", true);
                break;

            case R.id.radioScaleHide:
                if (checked)
                    MyApplication.putBooleanPref("showScale", false);
                break;
            case R.id.radioScaleShow:
                if (checked)
                    MyApplication.putBooleanPref("showScale", true);
                break;

            // Yes stores 0 and shows a hint toast; No stores 1 without a toast.
            case R.id.radioIncludeSmallQuakesYes:
                if (checked) {
                    MyApplication.putIntPref("smallQuakesOnZoomOnly", 0);
                    MyApplication.showToast(getString(R.string.hint_toogle_smallquakes_filter), 1);
                }
                break;
            case R.id.radioIncludeSmallQuakesNo:
                if (checked)
                    MyApplication.putIntPref("smallQuakesOnZoomOnly", 1);
                break;

            // additional features

            case R.id.rbAdjustableWeightHigher:
                // weightFilter changes in every weight case so later previews use it;
                // WEIGHT_HIGHER is stored only for entitled users, others get an alert and the
                // pref keeps its old value.
                if (checked) {
                    weightFilter = MarkerStyle.WEIGHT_HIGHER;
                    if (MyApplication.isEntitled()) {
                        MyApplication.putIntPref("weightOfQuakesOnMap", weightFilter);
                    }
                    else
                        MyApplication.showAlertDialog(this, getString(R.string.upgrade_to_levelx),
                            getString(R.string.marker_weight_higher_upgrade_hint));
                }
                break;
            // The remaining weights are stored for every user.
            case R.id.rbAdjustableWeightHigh:
                if (checked) {
                    weightFilter = MarkerStyle.WEIGHT_HIGH;
                    MyApplication.putIntPref("weightOfQuakesOnMap", weightFilter);
                }
                break;
            case R.id.rbAdjustableWeightLight:
                if (checked) {
                    weightFilter = MarkerStyle.WEIGHT_LIGHT;
                    MyApplication.putIntPref("weightOfQuakesOnMap", weightFilter);
                }
                break;
            case R.id.rbAdjustableWeightVeryLight:
                if (checked) {
                    weightFilter = MarkerStyle.WEIGHT_VERY_LIGHT;
                    MyApplication.putIntPref("weightOfQuakesOnMap", weightFilter);
                }
                break;

            // Marker style codes read by drawMarkerToView: 0 sets ringOnly, 2 sets boldRing, and 1
            // leaves both off.
            case R.id.rbEqCircleStyleRingAndPie: {
                MyApplication.putIntPref("quakeMarkerStyle", 1);
                break;
            }
            case R.id.rbEqCircleStyleRingOnlyBolder: {
                MyApplication.putIntPref("quakeMarkerStyle", 2);
                break;
            }
            case R.id.rbEqCircleStyleRingOnly: {
                MyApplication.putIntPref("quakeMarkerStyle", 0);
                break;
            }
        }
    }
}
