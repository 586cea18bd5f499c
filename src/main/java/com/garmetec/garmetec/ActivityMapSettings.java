/*
 * Settings screen for map display options. onCreate builds the screen through the
 * MapSettingsActivity setup calls and then sets each radio group from the stored preferences. It
 * also places the two seek bars from the stored circle and volcano-icon scales and draws previews.
 * After that it attaches seek-bar listeners, which redraw previews while dragging and write the
 * new scale to the preferences on release. When isEntitled() is false, a released value outside
 * the middle band opens the upgrade dialog and is clamped back into that band. Radio clicks go to
 * the superclass first, and then the circles are redrawn from the stored settings.
 */
package com.garmetec.garmetec;

import app.activity.MapSettingsActivity;
import app.activity.QuakeConfig;

import app.marker.MarkerStyle;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

public class ActivityMapSettings extends MapSettingsActivity {

	/**
	 * Ignores its view argument and flips iconColorLayout inside detailView between VISIBLE and
	 * GONE, so each press of the update-icons button shows or hides that panel.
	 */
	private void toggleVisibility(final View view) {
		final View l = detailView.findViewById(R.id.iconColorLayout);

		if (l.getVisibility() == View.VISIBLE) {
			l.setVisibility(View.GONE);
		} else {
			l.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Renders icon indices 0 to 4 at scale s and puts each bitmap into img0 to img4. The views are
	 * found through the activity's own findViewById, not detailView. It is called once at startup
	 * and again whenever the volcano seek bar moves.
	 */
	private void updateVolcanoIcons(final float s) {
		final Bitmap b0 = AppUtils.getIconBitmap(this, 0, s);
		final Bitmap b = AppUtils.getIconBitmap(this, 1, s);
		final Bitmap b2 = AppUtils.getIconBitmap(this, 2, s);
		final Bitmap b3 = AppUtils.getIconBitmap(this, 3, s);
		final Bitmap b4 = AppUtils.getIconBitmap(this, 4, s);

		((ImageView) findViewById(R.id.img0)).setImageBitmap(b0);
		((ImageView) findViewById(R.id.img1)).setImageBitmap(b);
		((ImageView) findViewById(R.id.img2)).setImageBitmap(b2);
		((ImageView) findViewById(R.id.img3)).setImageBitmap(b3);
		((ImageView) findViewById(R.id.img4)).setImageBitmap(b4);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setTitle(R.string.app_settings);
		this.setContentView(R.layout.activity_mapsettings_interactive);

		// Every view lookup below goes through detailView, after this fragment layout has been
		// inflated.
		this.inflateContent(R.layout.fragment_mapsettings);

		// The three ad views are switched to VISIBLE only when isEntitled() returns true;
		// otherwise they keep the visibility set in the layout.
		if (MyApplication.isEntitled()) {
			detailView.findViewById(R.id.ad_top).setVisibility(View.VISIBLE);
			detailView.findViewById(R.id.ad_top_line).setVisibility(View.VISIBLE);
			detailView.findViewById(R.id.ad_bottom).setVisibility(View.VISIBLE);
		}

		super.setupSlidingPanel();
		super.bindSettingsView();
		super.setupQuickfilter();
		super.setupMinLevel();

		// get previous selections
		final int smallQuakesMode = MyApplication.getIntPref("smallQuakesOnZoomOnly");
		final int showReportsMode = MyApplication.getIntPref("showReports");
		final int showCirclesMode = MyApplication.getIntPref("showCircles");
		final int mapTypeMode = MyApplication.getIntPref("showMapTypeControls");
		final boolean showLabels = MyApplication.getBoolPref("showLabels");
		final boolean showScale = MyApplication.getBoolPref("showScale");
		final boolean showLocationButton = MyApplication.getBoolPref("showLocationButton");
		final boolean showVolcanoesFirst = MyApplication.getBoolPref("showVolcanoesFirst");
		final int markerStyle = MyApplication.getIntPref("quakeMarkerStyle");
		final boolean showLatest = MyApplication.getBoolPref("showLatestQuake");

		// weightFilter is an inherited field. When isEntitled() is false, a stored WEIGHT_OFF is
		// replaced by WEIGHT_NORMAL and written back, so the preference and the checked button
		// agree.
		weightFilter = MyApplication.getIntPref("weightOfQuakesOnMap");
		if (!MyApplication.isEntitled() && weightFilter == MarkerStyle.WEIGHT_OFF) {
			weightFilter = MarkerStyle.WEIGHT_NORMAL;
			MyApplication.putIntPref("weightOfQuakesOnMap", weightFilter);
		}

		double eqScale = MyApplication.getDoublePref("scaleOfEQCircles");
		float volcanoScale =  (float) MyApplication.getDoublePref("scaleOfVolcanoIcons");

		// radio buttons
		RadioGroup tmp = detailView.findViewById(R.id.radio_maptype);
		// Only 2 and 0 have their own buttons; 1 and any other stored value check Mode1.
		if (mapTypeMode == 2) {
			tmp.check(R.id.radioMapTypeControlsMode2);
		} else if (mapTypeMode == 0) {
			tmp.check(R.id.radioMapTypeControlsMode0);
		} else {
			tmp.check(R.id.radioMapTypeControlsMode1);
		}

		tmp = detailView.findViewById(R.id.radio_volcanoesfirst);
		if (showVolcanoesFirst) {
			tmp.check(R.id.radioVolcanoesFirst);
		} else {
			tmp.check(R.id.radioEarthquakesFirst);
		}

		tmp = detailView.findViewById(R.id.radio_showlatest);
		if (showLatest) {
			tmp.check(R.id.radioLatestQuakeShow);
		} else {
			tmp.check(R.id.radioLatestQuakeHide);
		}

		tmp = detailView.findViewById(R.id.radio_markerstyle);
		// As with map type, 2 and 0 are matched exactly and every other value checks the
		// ring-and-pie button.
		if (markerStyle == 2) {
			tmp.check(R.id.rbEqCircleStyleRingOnlyBolder);
		} else if (markerStyle == 0) {
			tmp.check(R.id.rbEqCircleStyleRingOnly);
		} else {
			tmp.check(R.id.rbEqCircleStyleRingAndPie);
		}

		tmp = detailView.findViewById(R.id.radio_markerweight);
		// NORMAL checks light, HEAVY checks strong and OFF checks stronger. Any other weight
		// falls through to very light.
		if (weightFilter == MarkerStyle.WEIGHT_NORMAL) {
			tmp.check(R.id.rbAdjustableWeightLight);
		} else if (weightFilter == MarkerStyle.WEIGHT_HEAVY) {
			tmp.check(R.id.rbAdjustableWeightHigh);
		} else if (weightFilter == MarkerStyle.WEIGHT_OFF) {
			tmp.check(R.id.rbAdjustableWeightHigher);
		} else {
			tmp.check(R.id.rbAdjustableWeightVeryLight);
		}

		tmp = detailView.findViewById(R.id.radio_showreports);
		// 1 checks hide, 0 checks include small, and any other value checks the default.
		if (showReportsMode == 1) {
			tmp.check(R.id.radioReportsHide);
		} else if (showReportsMode == 0) {
			tmp.check(R.id.radioReportsIncludeSmall);
		} else {
			tmp.check(R.id.radioReportsDefault);
		}

		tmp = detailView.findViewById(R.id.radio_circles);
		// 2 checks the circles of all locations and 1 checks none. Any other value checks the current list's only.
		if (showCirclesMode == 2) {
			tmp.check(R.id.radioCirclesMode2);
		} else if (showCirclesMode == 1) {
			tmp.check(R.id.radioCirclesMode1);
		} else {
			tmp.check(R.id.radioCirclesMode0);
		}

		tmp = detailView.findViewById(R.id.radio_labels);
		if (showLabels) {
			tmp.check(R.id.radioLabelsShow);
		} else {
			tmp.check(R.id.radioLabelsHide);
		}

		tmp = detailView.findViewById(R.id.radio_showscale);
		if (showScale) {
			tmp.check(R.id.radioScaleShow);
		} else {
			tmp.check(R.id.radioScaleHide);
		}

		tmp = detailView.findViewById(R.id.radio_showlocation);
		if (showLocationButton) {
			tmp.check(R.id.radioLocationButtonShow);
		} else {
			tmp.check(R.id.radioLocationButtonHide);
		}

		tmp = detailView.findViewById(R.id.radio_smallquakes);
		// Only a stored 1 checks No; 0 and any other value check Yes.
		if (smallQuakesMode == 1) {
			tmp.check(R.id.radioIncludeSmallQuakesNo);
		} else {
			tmp.check(R.id.radioIncludeSmallQuakesYes);
		}

		// Runs after every radio group has been checked, so it sees the restored selections.
		this.updateModeSelection();

		detailView.findViewById(R.id.button_updateicons).setOnClickListener(v -> this.toggleVisibility(v));

		// Maps the stored circle scale linearly onto progress 0 to 100. For example, if scaleMin
		// were 0.5 and scaleMax 2.5, a stored 1.5 gives (1.0 / 2.0) * 100 = 50.
		final int pos = (int) Math.round(((eqScale - QuakeConfig.scaleMin) / (QuakeConfig.scaleMax - QuakeConfig.scaleMin)) * 100);
		final SeekBar s = detailView.findViewById(R.id.scale_circles);
		s.setProgress(Math.round(pos));
		this.drawCircles(eqScale);


		// Same linear mapping for volcano icons over the range spacingSmall to spacingXLarge.
		final int volcanoPos = Math.round(((volcanoScale - QuakeConfig.spacingSmall) / (QuakeConfig.spacingXLarge - QuakeConfig.spacingSmall)) * 100);
		final SeekBar v = detailView.findViewById(R.id.scale_volcano);
		v.setProgress(Math.round(volcanoPos));
		this.updateVolcanoIcons(volcanoScale);


		// The listeners are attached only after both setProgress calls above, so restoring the
		// saved positions does not fire onProgressChanged or onStopTrackingTouch.
		s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Inverse of the startup mapping. The raw value always goes to the _temp
				// preference, but the real preference takes it unchanged only inside scaleLow to
				// scaleHigh inclusive, or when isEntitled() is true.
				final double dia = QuakeConfig.scaleMin + ((QuakeConfig.scaleMax - QuakeConfig.scaleMin) * seekBar.getProgress()) / 100.0;
				MyApplication.putDoublePref("scaleOfEQCircles_temp", dia);

				if (dia >= QuakeConfig.scaleLow && dia <= QuakeConfig.scaleHigh) {
					MyApplication.putDoublePref("scaleOfEQCircles", dia);
				} else {
					if (MyApplication.isEntitled()) {
						MyApplication.putDoublePref("scaleOfEQCircles", dia);
					} else {
						// Clamps to whichever bound was crossed. A release below scaleLow stores
						// scaleLow and moves the thumb there, and the setProgress call triggers
						// onProgressChanged, which redraws the circles at that position.
						MyApplication.showUpgradeDialog(ActivityMapSettings.this, 1);
						double clipped = dia;
						if (dia <= QuakeConfig.scaleLow) {
							clipped = QuakeConfig.scaleLow;
						} else if (dia >= QuakeConfig.scaleHigh) {
							clipped = QuakeConfig.scaleHigh;
						}
						MyApplication.putDoublePref("scaleOfEQCircles", clipped);
						final int pos0 = (int) Math.round((clipped - QuakeConfig.scaleMin) * 100 / (QuakeConfig.scaleMax- QuakeConfig.scaleMin));
						seekBar.setProgress(pos0);
					}
				}

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Live preview only: nothing is saved while dragging, only when the touch is
				// released.
				final double dia = QuakeConfig.scaleMin + ((QuakeConfig.scaleMax - QuakeConfig.scaleMin) * seekBar.getProgress()) / 100.0;
				ActivityMapSettings.this.drawCircles(dia);
			}
		});

		v.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				final float dia = QuakeConfig.spacingSmall + ((QuakeConfig.spacingXLarge - QuakeConfig.spacingSmall) * seekBar.getProgress()) / 100.0F;
				MyApplication.putDoublePref("scaleOfVolcanoIcons_temp", dia);

				// The volcano scale uses spacingMedium to spacingLarge inclusive as its band for
				// non-entitled users.
				if (dia >= QuakeConfig.spacingMedium && dia <= QuakeConfig.spacingLarge) {
					MyApplication.putDoublePref("scaleOfVolcanoIcons", dia);
				} else {
					if (MyApplication.isEntitled()) {
						MyApplication.putDoublePref("scaleOfVolcanoIcons", dia);
					} else {
						MyApplication.showUpgradeDialog(ActivityMapSettings.this, 1);
						float clipped = dia;
						if (dia <= QuakeConfig.spacingMedium) {
							clipped = QuakeConfig.spacingMedium;
						} else if (dia >= QuakeConfig.spacingLarge) {
							clipped = QuakeConfig.spacingLarge;
						}
						MyApplication.putDoublePref("scaleOfVolcanoIcons", clipped);
						final int pos0 = Math.round((clipped - QuakeConfig.spacingSmall) * 100 / (QuakeConfig.spacingXLarge- QuakeConfig.spacingSmall));
						seekBar.setProgress(pos0);
						// Redraws with the exact clipped value, because the preview from
						// onProgressChanged is recomputed from the rounded integer progress and
						// may differ slightly.
						ActivityMapSettings.this.updateVolcanoIcons(clipped);
					}
				}

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				final float dia = QuakeConfig.spacingSmall + ((QuakeConfig.spacingXLarge - QuakeConfig.spacingSmall) * seekBar.getProgress()) / 100;
				ActivityMapSettings.this.updateVolcanoIcons(dia);
			}
		});


	}

	@Override
	public void onRadioButtonClicked(final View view) {
		// Lets the superclass handle the selection first, then redraws the circle preview from the
		// stored settings.
		super.onRadioButtonClicked(view);
		this.drawCirclesFromSettings();
	}

}
