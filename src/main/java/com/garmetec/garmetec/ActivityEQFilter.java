/*
 * Shows the earthquake filter and display settings screen. onResume reads each stored preference
 * through MyApplication, checks the matching radio buttons and wires the magnitude and distance
 * sliders; onRadioButtonClicked, onItemSelected and the slider listeners write each change back
 * under the same keys. Options gated by MyApplication.isEntitled() open the upgrade dialog or snap
 * back to their free setting. The time-range radios and both magnitude sliders share the
 * minmagWAutoSet/minmagLAutoSet flags and the *_short values, so a minimum raised for a wide range
 * can be restored when the range narrows to a day. Distances are stored in km and shown in miles
 * when unitsMiles is set.
 */
package com.garmetec.garmetec;

import app.activity.CountryPickerDialog;
import app.activity.LocationHelper2;
import app.activity.OnCountrySelectedListener;
import app.activity.QuakeConfig;
import app.theme.RatingColorizer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Also serves as the item-selected listener for all four filter spinners (continent, US, CA, AU),
 * each attached at the end of onResume.
 */
public class ActivityEQFilter extends LocationActivity implements AdapterView.OnItemSelectedListener {
	
	/**
	 * Read once in the constructor, so a unit change elsewhere only shows after this screen is
	 * created again; MaxDistanceClickListener and MaxDistanceConfirmListener read these fields
	 * directly.
	 */
	final boolean useMiles;
	final String DISTANCE_UNIT;
	final int MAX_DISTANCE_MIN;
	/**
	 * Slider and dialog bounds in the display unit: 20 to 2000 for miles, 25 to 3000 for km.
	 */
	final int MAX_DISTANCE_MAX;
	
	/**
	 * Preferences are read here, before onCreate, so MyApplication's preference store must already
	 * be usable when the activity is constructed.
	 */
	public ActivityEQFilter() {
		super();
		useMiles = MyApplication.getBoolPref("unitsMiles");
		DISTANCE_UNIT = useMiles ? "mi" : "km"; 
		MAX_DISTANCE_MIN = useMiles ? 20 : 25;
		MAX_DISTANCE_MAX = useMiles ? 2000 : 3000;
		// Snapshot of the "sortByReports" key at construction; onResume and the radio handlers use
		// the separate "sortByReportsUpdate" key.
		sortByReports = MyApplication.getBoolPrefWithDefault("sortByReports", false);
	}
	
	/**
	 * Rewrites the max-distance label from the stored km value. For example, 100 km with miles on
	 * becomes round(100 / 1.609344) = 62, shown as "62 mi".
	 */
	private void refreshMaxDistanceLabel() {
		int cur = MyApplication.getIntPref("maxDistance");
		TextView label = detailView.findViewById(R.id.textViewMaxDistance);
		String unit = "km";
		if (useMiles) {
			unit = "mi";
			// 1.609344 km per mile; the stored value stays in km and only the displayed number is
			// converted.
			cur = (int) Math.round(cur / 1.609344);
		}
		// The label never shows less than the slider minimum: a stored 10 km shows as "25 km", and
		// 20 km in miles (12) shows as "20 mi".
		cur = Math.max(cur, MAX_DISTANCE_MIN);
		label.setText(String.valueOf(cur) + " " + unit);
	}
	
	/**
	 * Called with the new maxAge in seconds from the time-range radios. Over a week it only moves
	 * the sliders up to M6. Between a day and a week, for non-entitled users, it raises both
	 * stored minimums to M3 and sets the AutoSet flags. At a day or less, it puts back the *_short
	 * values the sliders saved while the range was short. Example for a free user: set world M2.5
	 * on 1 day, pick 2 days (raised to 3.0, flag set, toast), pick 1 day again (2.5 restored,
	 * floored at freeMaxMagnitude).
	 */
	private void adjustMinMagnitudes(int maxAge) {
		// The comparisons are strict: the 1-week radio passes exactly 604800, which is not larger
		// than a week, so it lands in the day-to-week branch.
		boolean isLargerThanWeek = (maxAge > 60*60*24*7);
		boolean isLargerThanDay = (maxAge > 60*60*24);
		boolean isSmallerThanDay = (maxAge <= 60*60*24) ;
		SeekBar minMagnitudeWorldSlider = detailView.findViewById(R.id.minMagnitudeWorldSlider);
		SeekBar minMagnitudeLocalSlider = detailView.findViewById(R.id.minMagnitudeLocalSlider);
		double valueW = MyApplication.getDoublePref("defaultMinMagWorld");
		double valueL = MyApplication.getDoublePref("minMagLoc");
		
		if (isLargerThanWeek) {
			// time range larger than a week -> limit min. magnitude to M6	
			if (valueW < 6) {
				// This branch changes only the slider positions; no preference is written here.
				minMagnitudeWorldSlider.setProgress(AppUtils.getTenthsDifference(6, 0));
			}
			if (valueL < 6) {
				minMagnitudeLocalSlider.setProgress(AppUtils.getTenthsDifference(6, 0));
			}
		} 
		else if (isLargerThanDay && !MyApplication.isEntitled()) {
			// time range less than a week but larger than a day -> limit min. magnitude to M3
			boolean shownMessage = false;
			// Each side is raised only when below 3, so a user minimum of 4.2 on a 2-day range is
			// left alone and no toast appears.
			if (valueW < 3) {
				MyApplication.putDoublePref("defaultMinMagWorld", 3.0);
				minMagnitudeWorldSlider.setProgress(AppUtils.getTenthsDifference(3, 0));
				// The flag marks the value as raised automatically, which the day-or-less branch
				// below uses to decide whether to restore the remembered short-range value.
				MyApplication.putBooleanPref("minmagWAutoSet", true);
				shownMessage = true;
			}
			if (valueL < 3) {
				MyApplication.putDoublePref("minMagLoc", 3.0);
				minMagnitudeLocalSlider.setProgress(AppUtils.getTenthsDifference(3, 0));
				MyApplication.putBooleanPref("minmagLAutoSet", true);
				shownMessage = true;
			}
			if (shownMessage) {
				MyApplication.showToast(getString(R.string.message_minmag_restricted), 5);	
			}
		}
		else if (isSmallerThanDay) {
			// if time range is up to a day, restore min mag if auto-set
			if (MyApplication.getBoolPrefWithDefault("minmagWAutoSet", false)) {
				// Falls back to the current stored minimum when no short-range value was ever
				// saved.
				double minW = MyApplication.getDoublePrefWithDefault("defaultMinMagWorld_short", valueW);
				if (!MyApplication.isEntitled()) {
					// Non-entitled users are never restored below QuakeConfig.freeMaxMagnitude
					// (the local slider below uses QuakeConfig.proMaxMagnitude instead).
					minW = Math.max(minW, QuakeConfig.freeMaxMagnitude);
				} 
				// Clamps to the slider range 0 to 7.0 before storing and moving the slider.
				minW = Math.max(0, Math.min(7.0, minW));
				MyApplication.putDoublePref("defaultMinMagWorld", minW);
				minMagnitudeWorldSlider.setProgress(AppUtils.getTenthsDifference(minW, 0));
			}
			if (MyApplication.getBoolPrefWithDefault("minmagLAutoSet", false)) {
				double minL = MyApplication.getDoublePrefWithDefault("defaultMinMagLocal_short", valueL);	
				if (!MyApplication.isEntitled()) {
					minL = Math.max(minL, QuakeConfig.proMaxMagnitude);
				}	
				minL = Math.max(0, Math.min(7.0, minL));
				MyApplication.putDoublePref("minMagLoc", minL);
				minMagnitudeLocalSlider.setProgress(AppUtils.getTenthsDifference(minL, 0));
			}
		}
	}
	
	/**
	 * Writes the chosen depth only for entitled users; otherwise it shows the upgrade dialog and
	 * forces both the radio and the stored value back to the 10 km option, which stores 0.
	 */
	private void setMaxDepth(int maxDepth) {
		if (!MyApplication.isEntitled()) {
			MyApplication.showUpgradeDialog(this, 1);
			RadioButton r = detailView.findViewById(R.id.radio10km);
			r.setChecked(true);
			MyApplication.putIntPref("maxDepth", 0);
		} else {
			MyApplication.putIntPref("maxDepth", maxDepth);
		}
 	}
	
	/**
	 * Opens the store app through the market: scheme; when no activity handles that intent,
	 * ActivityNotFoundException sends the same package to the store web page instead.
	 */
	private void openStoreListing(String packageName, View v) {
		try {
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(intent);
		} catch (android.content.ActivityNotFoundException anfe) {
		    startActivity(new Intent(Intent.ACTION_VIEW,
		    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}
	
	private void openPremiumPrompt(View v) {
		MyApplication.showUpgradeDialog(this, 1);	
	}
	
	/**
	 * Maps a stored maxDepth back to its radio. Each radio stores the value of the option one step
	 * below its label (radio20km stores 10, radio500km stores 200). Unknown values fall back to
	 * radio10km.
	 */
	private void checkDepthOption(int depth) {
		RadioGroup group = detailView.findViewById(R.id.RadioGroupContainer9);
		if (depth == 0) {
			group.check(R.id.radio10km);
        } else if (depth == 10) {
        	group.check(R.id.radio20km);
        } else if (depth == 20) {
        	group.check(R.id.radio40km);
        } else if (depth == 40) {
        	group.check(R.id.radio60km);
        } else if (depth == 60) {
        	group.check(R.id.radio100km);
        } else if (depth == 100) {
        	group.check(R.id.radio150km);
        } else if (depth == 150) {
        	group.check(R.id.radio200km);
        } else if (depth == 200) {
        	group.check(R.id.radio500km);
        } else {
        	group.check(R.id.radio10km);
        }
	}
	
	/**
	 * Redraws the country filter area from filterMode: 0 shows everything, 2 and 3 show the
	 * country row (3 when a state is chosen), and any other value shows the continent spinner.
	 * Called after every filter change so the visible controls match the stored keys.
	 */
	private void updateFilterSpinners() {
		int filterMode = MyApplication.getIntPref("filterMode");
		String code = MyApplication.getStringPref("filterByCountry");
		 
		RadioGroup group = detailView.findViewById(R.id.RadioGroupFilterQuakes);
		Spinner spinUS = detailView.findViewById(R.id.spinnerUS);
		Spinner spinCA = detailView.findViewById(R.id.spinnerCA);
		Spinner spinAU = detailView.findViewById(R.id.spinnerAU);
		Spinner spinContinent = detailView.findViewById(R.id.spinnerContinent);

		if (filterMode == 2 || filterMode == 3) {
			group.check(R.id.radioFilterByCountry);
			
			detailView.findViewById(R.id.filterCountryRow).setVisibility(View.VISIBLE);
			String displayText = AppUtils.getCountryName(code);
			ImageView flag = detailView.findViewById(R.id.imageFilterFlag);
			// An empty code or "--" means no country is set, so the flag is hidden; INVISIBLE
			// keeps the row layout the same.
			if (!code.isEmpty() && !code.equals("--")) {
				flag.setImageDrawable(AppUtils.getFlagDrawable(code, this));
				flag.setVisibility(View.VISIBLE);
			} else {
				flag.setVisibility(View.INVISIBLE);
			}
			
			spinContinent.setVisibility(View.GONE);
			
			// Only US, CA and AU have a state spinner. Index 0 means the whole country, so a name
			// is appended only for index > 0; for example US with filterByStateUS 5 shows the
			// country name, ": " and us_states[5].
			if (code.equals("US")) {
				spinUS.setVisibility(View.VISIBLE);
				if (MyApplication.getIntPref("filterByStateUS") > 0) {
				    displayText += ": " + getResources().getStringArray(R.array.us_states)[MyApplication.getIntPref("filterByStateUS")];   
				}
			} else {
				spinUS.setVisibility(View.GONE);
			}
			if (code.equals("CA")) {
				spinCA.setVisibility(View.VISIBLE);
				if (MyApplication.getIntPref("filterByStateCA") > 0) {
				    displayText += ": " + getResources().getStringArray(R.array.ca_states)[MyApplication.getIntPref("filterByStateCA")];   
				}
			} else {
				spinCA.setVisibility(View.GONE);
			}
			if (code.equals("AU")) {
				spinAU.setVisibility(View.VISIBLE);
				if (MyApplication.getIntPref("filterByStateAU") > 0) {
				    displayText += ": " + getResources().getStringArray(R.array.au_states)[MyApplication.getIntPref("filterByStateAU")];   
				}
			} else {
				spinAU.setVisibility(View.GONE);
			}
			
			TextView textCountry = detailView.findViewById(R.id.textFilterCountry);
			textCountry.setText(displayText);
		} else if (filterMode == 0) {
			group.check(R.id.radioShowAllCountries);
		    
			detailView.findViewById(R.id.filterCountryRow).setVisibility(View.GONE);
			spinContinent.setVisibility(View.GONE);
			spinUS.setVisibility(View.GONE);
			spinCA.setVisibility(View.GONE);
			spinAU.setVisibility(View.GONE);
			
		} else {
			// filterMode 1 and any unexpected value both land here and show the continent spinner.
			group.check(R.id.radioFilterByContinent);
		    
			detailView.findViewById(R.id.filterCountryRow).setVisibility(View.GONE);
			spinContinent.setVisibility(View.VISIBLE);
			spinUS.setVisibility(View.GONE);
			spinCA.setVisibility(View.GONE);
			spinAU.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Free users get the "hide" radio forced on and the row dimmed to 70% opacity; entitled users
	 * get full opacity with the row background and padding removed.
	 */
	public void updateMagTypeOption() {
		RadioGroup magType = detailView.findViewById(R.id.RadioGroupContainer17);
		// Looked up on the activity rather than detailView, like the sortByReports row below.
		View magTypeRow = findViewById(R.id.magType);
		
		if (!MyApplication.isEntitled()) {
			magType.check(R.id.radioHideMagType);
			magTypeRow.setAlpha(0.7f);
		} else {
			magTypeRow.setAlpha(1.0f);
			magTypeRow.setBackground(null);
			magTypeRow.setPadding(0, 0, 0, 0);
		}
	}
	/**
	 * Set once in the constructor from the "sortByReports" key; onResume declares a local of the
	 * same name read from "sortByReportsUpdate", which hides this field there.
	 */
	private final boolean sortByReports;
	public void updateSortByReportsOption() {
		RadioGroup sortByReportsGroup = detailView.findViewById(R.id.RadioGroupContainerSortByReports);
		View sortByReportsRow = findViewById(R.id.sortByReports);
		
		// A free user whose snapshot flag is true keeps whatever radio is checked; otherwise the
		// radio is forced to "no sort" and the row dimmed.
		if (!MyApplication.isEntitled()) {
			if (!sortByReports) {
				sortByReportsGroup.check(R.id.radioNoSortByReports);
			}
			sortByReportsRow.setAlpha(0.7f);
		} else {
			sortByReportsRow.setAlpha(1.0f);
			sortByReportsRow.setBackground(null);
			sortByReportsRow.setPadding(0, 0, 0, 0);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
                
		// The location prompt runs before the content view is set, so the request does not depend
		// on the layout.
		if (LocationHelper2.shouldPromptForLocation()) {
            requestLocationPermission();
        }
		
		setTitle(R.string.filter_button);
		setContentView(R.layout.activity_eqfilter);
		// After this, detailView holds the inflated filter content, which every later findViewById
		// on detailView relies on.
		inflateContent(R.layout.content_eqfilters);
		
		
		// show the banner; if the all-quakes app is not installed, invite to install it
		if (MyApplication.hasVolcanoes()) {
			detailView.findViewById(R.id.bannerContainer).setVisibility(View.VISIBLE);
			// The banner container shows whenever hasVolcanoes() is true; the install invitation
			// and its button appear only when the all-quakes package is missing.
			if (!MyApplication.isPackageInstalled(getApplicationContext(), "com.garmetec.allquakes")) {
				detailView.findViewById(R.id.mainBanner).setVisibility(View.VISIBLE);
				detailView.findViewById(R.id.btnBuyAKQUAKES).setOnClickListener(view -> openStoreListing("com.garmetec.allquakes", view));
			}
		}
		
		setupSlidingPanel();
		// For free users a tap anywhere on the sort-by-reports row also opens the upgrade prompt.
		updateSortByReportsOption();
		if (!MyApplication.isEntitled()) {
			detailView.findViewById(R.id.sortByReports).setOnClickListener(view -> openPremiumPrompt(view));
		}
		
        detailView.findViewById(R.id.eqfilters_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
	}

	@Override
	public void onDestroy() {
		// Flushes every preference written by this screen's handlers before the activity goes
		// away.
		MyApplication.savePreferences();
		super.onDestroy();
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    	// Spinner position is stored as-is under a per-spinner key, then filterMode is derived and
    	// the filter area redrawn.
    	switch (parent.getId()) {
    	case R.id.spinnerContinent:
    		MyApplication.putIntPref("filterByContinent", pos);
    		// Continent position 0 switches the filter off entirely (mode 0) while the other
    		// positions keep the current mode.
    		if (pos == 0) {
    			MyApplication.putIntPref("filterMode", 0);
    		}
            break;
        case R.id.spinnerUS:
        	MyApplication.putIntPref("filterByStateUS", pos);
        	// State position 0 is the whole country (mode 2); any state is mode 3, which
        	// updateFilterSpinners shows the same way but with the state name appended.
        	if (pos == 0) {
    			MyApplication.putIntPref("filterMode", 2);
    		} else {
    		    MyApplication.putIntPref("filterMode", 3);
    		}
        	break;
    	case R.id.spinnerCA:
    		MyApplication.putIntPref("filterByStateCA", pos);
    		if (pos == 0) {
        		MyApplication.putIntPref("filterMode", 2);
        	} else {
        	    MyApplication.putIntPref("filterMode", 3);
        	}
            break;
    	case R.id.spinnerAU:
    		MyApplication.putIntPref("filterByStateAU", pos);
    		if (pos == 0) {
        		MyApplication.putIntPref("filterMode", 2);
        	} else {
        	    MyApplication.putIntPref("filterMode", 3);
        	}
        	break;
	    }
    	updateFilterSpinners();
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Clears MyApplication.lastQuakeLoad every time the screen is left.
		MyApplication.lastQuakeLoad = 0;
	}
	
	public void onRadioButtonClicked(View view) {
		// The view is assumed to be a RadioButton; each case below acts only when its button ended
		// up checked.
		boolean checked = ((RadioButton) view).isChecked();
		// Check which radio button was clicked
		int id = view.getId();
		switch (id) {
		case R.id.radio1h:
			if (checked) {
				// The 1h radio stores 7200 s (two hours); onResume maps exactly 7200 back to this
				// radio, so the two values must stay equal.
				MyApplication.putIntPref("maxAge", 60*60*2); 
				adjustMinMagnitudes(60*60*2);
				MyApplication.putBooleanPref("showingLastYear", false);
			}
			break;
		case R.id.radio1d:
			if (checked) {
			    MyApplication.putIntPref("maxAge", 60*60*24); 
			    adjustMinMagnitudes(60*60*24);
				MyApplication.putBooleanPref("showingLastYear", false);
			}
		    break;
		case R.id.radio2d:
			if (checked) {
				MyApplication.putIntPref("maxAge", 60*60*24*2);
				adjustMinMagnitudes(60*60*24*2);
				MyApplication.putBooleanPref("showingLastYear", false);
			}
			break;
		case R.id.radio1w:
			if (checked) { 
				MyApplication.putIntPref("maxAge", 60*60*24*7);
				adjustMinMagnitudes(60*60*24*7);
				MyApplication.putBooleanPref("showingLastYear", false);
			}
			break;
		case R.id.radio1y:
			// The 1-year radio only sets showingLastYear and leaves maxAge and the magnitude
			// minimums untouched; onResume checks this flag before maxAge.
			if (checked) {
				MyApplication.putBooleanPref("showingLastYear", true);
			}
			break;
        case R.id.radioShowAllQuakes: 
            if (checked) {
                MyApplication.putBooleanPref("showVolcanicQuakes", true);   
            }
            break;
		case R.id.radioShowTectonicQuakes:
			if (checked) {
				MyApplication.putBooleanPref("showVolcanicQuakes", false);	
			}
			break;
		// The 10 km option is free, so it stores 0 directly; the deeper options go through
		// setMaxDepth's entitlement check.
		case R.id.radio10km:
			if (checked) {
				MyApplication.putIntPref("maxDepth", 0);
			}
			break;
		case R.id.radio20km:
			if (checked) {
				setMaxDepth(10);
			}
			break;
		case R.id.radio40km:
			if (checked) {
				setMaxDepth(20);
			}
			break;
		case R.id.radio60km:
			if (checked) {
				setMaxDepth(40);
			}
			break;
		case R.id.radio100km:
			if (checked) {
				setMaxDepth(60);
			}
			break;
		case R.id.radio150km:
			if (checked) {
				setMaxDepth(100);
			}
			break;
		case R.id.radio200km:
			if (checked) {
				setMaxDepth(150);	
			}
			break;
		case R.id.radio500km:
			if (checked) {
				setMaxDepth(200);	
			}
			break;
		case R.id.radioLinkMapWithList:
			if (checked) {
				MyApplication.putBooleanPref("useMainList", false);  
			}
			break;
		case R.id.radioUseMainList:
			if (checked) {
				MyApplication.putBooleanPref("useMainList", true);
			}
			break;
		case R.id.radioAlwaysFeltDisabled:
			if (checked) {
				MyApplication.putBooleanPref("showAlwaysFeltQuakes", false);	
			}
			break;
		case R.id.radioAlwaysFeltEnabled:
			if (checked) {
				// Without location permission the request is handed to handleLocationPermission,
				// the attempt counter is reset to 0, and both radios and the stored flag are put
				// back to "disabled".
				if (!LocationHelper2.hasLocationPermission()) {
					handleLocationPermission(false, getString(R.string.alert_location_permission_off), getString(R.string.enter_location_manually));
					LocationHelper2.locationPermissionAttempts=0;
					RadioButton showLocQuakes = findViewById(R.id.radioAlwaysFeltEnabled);
					showLocQuakes.setChecked(false); // reset toggle to "No"
					RadioButton noShowLocQuakes = findViewById(R.id.radioAlwaysFeltDisabled);
					noShowLocQuakes.setChecked(true);
					MyApplication.putBooleanPref("showAlwaysFeltQuakes", false);	
				} else {
					checkLocationEnabled();
					MyApplication.putBooleanPref("showAlwaysFeltQuakes", true);	
				}
			}
			break;
		case R.id.radioUseColorGradient:
			// Each appearance option stores its flag, then calls reset on the shared
			// RatingColorizer instance.
			if (checked) {
				MyApplication.putBooleanPref("useColorGradient", true);	
				RatingColorizer.getInstance().reset(this);
			}
			break;
		case R.id.radioUseCircleColorGradient:
			if (checked) {
				MyApplication.putBooleanPref("useColorGradient", false);	
				RatingColorizer.getInstance().reset(this);
			}
			break;
		case R.id.radioShowQuakeNames:
			if (checked) {
				MyApplication.putBooleanPref("noColorQuakeNames", false);	
				RatingColorizer.getInstance().reset(this);
			}
			break;
		case R.id.radioHideQuakeNames:
			if (checked) {
				MyApplication.putBooleanPref("noColorQuakeNames", true);	
				RatingColorizer.getInstance().reset(this);
			}
			break;
		case R.id.radioConstantMagRadius:
			if (checked) {
				MyApplication.putBooleanPref("useScaledMags", false);	
				RatingColorizer.getInstance().reset(this);
			}
			break;
		case R.id.radioScaledMagRadius:
			if (checked) {
				MyApplication.putBooleanPref("useScaledMags", true);	
				RatingColorizer.getInstance().reset(this);
			}
			break;
		case R.id.radioSortByReports:
			if (checked) {
				// Free users see the upgrade dialog, and the preference is set only if entitled or
				// if the constructor snapshot already had sorting on; updateSortByReportsOption
				// then moves the radio back to "no sort" when neither holds.
				if (!MyApplication.isEntitled()) {
					MyApplication.showUpgradeDialog(this, 1);	
				}
				if (MyApplication.isEntitled() || sortByReports) {
					MyApplication.putBooleanPref("sortByReportsUpdate", true);
				}
				updateSortByReportsOption();
			}
			break;
		case R.id.radioNoSortByReports:
			if (checked) {
				MyApplication.putBooleanPref("sortByReportsUpdate", false);	
			}
			break;
		case R.id.radioUseCircleColorGradient2:
			if (checked) {
				MyApplication.putBooleanPref("useGradientFromCircles", false);	
				RatingColorizer.getInstance().reset(this);
			}
			break;
		case R.id.radioUseColorGradient2:
			if (checked) {
				MyApplication.putBooleanPref("useGradientFromCircles", true);	
				RatingColorizer.getInstance().reset(this);
			}
			break;
		case R.id.radioShowMagCircles:
			if (checked) {
				MyApplication.putBooleanPref("showMagCircles", true);	
				RatingColorizer.getInstance().reset(this);
			}
			break;
		case R.id.radioHideMagCircles:
			if (checked) {
				MyApplication.putBooleanPref("showMagCircles", false);
				RatingColorizer.getInstance().reset(this);
			}
			break;
		case R.id.radioLocalList:
			if (checked) {
				// eqListLayout: 1 local, 2 global, 0 auto; onResume treats any value other than 1
				// and 0 as global.
				MyApplication.putIntPref("eqListLayout", 1);
			}
			break;
		case R.id.radioGlobalList:
			if (checked) {
				MyApplication.putIntPref("eqListLayout", 2);
			}
			break;
		case R.id.radioAutoList:
			if (checked) {
				MyApplication.putIntPref("eqListLayout", 0);
			}
			break;
		case R.id.radioShowMagType:
			if (checked) {
				if (!MyApplication.isEntitled()) {
					MyApplication.showUpgradeDialog(this, 1);	
				} else {
					// The "show" value is stored and confirmed only for entitled users;
					// updateMagTypeOption then checks "hide" again for free users.
					MyApplication.putBooleanPref("showMagType", true);	
					MyApplication.showToast(getString(R.string.magtype_setting_changed), 2000);	
					
				}
				updateMagTypeOption();
			}
			break;
		case R.id.radioHideMagType:
			if (checked) {
				MyApplication.putBooleanPref("showMagType", false);	
			}
			break;
		case R.id.radioProximityListSpecial:
			if (checked) {
				MyApplication.putBooleanPref("useProximityListFirst", true);
			}
			break;
		case R.id.radioProximityListNormal:
			if (checked) {
				MyApplication.putBooleanPref("useProximityListFirst", false);
			}
			break;
		case R.id.radioTreatDepthAsMax:
			if (checked) {
				MyApplication.putBooleanPref("depthAsMax", true);		
			}
			break;
		case R.id.radioTreatDepthAsMin:
			if (checked) {
				MyApplication.putBooleanPref("depthAsMax", false);		
			}
			break;
		case R.id.radioLocalQuakesDisabled:
			if (checked) {
				MyApplication.putBooleanPref("showLocalQuakes", false);
				detailView.findViewById(R.id.filterMinMagnitudeLocal).setVisibility(View.GONE);
			}
			break;
		case R.id.radioLocalQuakesEnabled:
			if (checked) {
				// Needs both permission and an enabled location provider; on failure the radios
				// revert to "disabled" and the local minimum-magnitude row is hidden, on success
				// the row is shown.
				if (!LocationHelper2.hasLocationPermission() || !areLocationProvidersEnabled()) {
					handleLocationPermission(false, getString(R.string.alert_location_permission_off), getString(R.string.enter_location_manually));
					RadioButton showLocQuakes = findViewById(R.id.radioLocalQuakesEnabled);
					showLocQuakes.setChecked(false); // reset toggle to "No"
					RadioButton noShowLocQuakes = findViewById(R.id.radioLocalQuakesDisabled);
					noShowLocQuakes.setChecked(true);
					LocationHelper2.locationPermissionAttempts=0;
					MyApplication.putBooleanPref("showLocalQuakes", false);
					detailView.findViewById(R.id.filterMinMagnitudeLocal).setVisibility(View.GONE);
				} else {
					checkLocationEnabled();
					MyApplication.putBooleanPref("showLocalQuakes", true);
					detailView.findViewById(R.id.filterMinMagnitudeLocal).setVisibility(View.VISIBLE);
				}
			}
			break;
		case R.id.radioMapBold:
			if (checked) {
				MyApplication.putBooleanPref("showDistance", true);	
			}
			break;
		case R.id.radioMapNormal:
			if (checked) {
				MyApplication.putBooleanPref("showDistance", false);	
			}
			break;
		case R.id.radioShowFlags:
			if (checked) {
				MyApplication.putBooleanPref("showFlags", true);	
			}
			break;
		case R.id.radioHideFlags:
			if (checked) {
				MyApplication.putBooleanPref("showFlags", false);	
			}
			break;
		case R.id.radioDetectWater:
			if (checked) {
				MyApplication.putBooleanPref("indicateWater", true);	
			}
			break;
		case R.id.radioNoDetectWater:
			if (checked) {
				MyApplication.putBooleanPref("indicateWater", false);	
			}
			break;
		case R.id.radioGroupedQuakes:
			if (checked) {
				MyApplication.putBooleanPref("condensedEQList", true);	
			}
			break;
		case R.id.radioPointsQuakes:
			if (checked) {
				MyApplication.putBooleanPref("condensedEQList", false);	
			}
			break;
		case R.id.radioUseDayNightList:
			if (checked) {
				MyApplication.putIntPref("eqListDayNight", 1);
			}
			break;
		case R.id.radioUseDayNightListDayOnly:
			if (checked) {
				MyApplication.putIntPref("eqListDayNight", 0);
			}
			break;
		case R.id.radioShowAllCountries:
			if (checked) {
				// Choosing all or continent also clears the stored country code, so a later switch
				// to country mode starts with none selected.
				MyApplication.putStringPref("filterByCountry", "");
				MyApplication.putIntPref("filterMode", 0);
				updateFilterSpinners();
			}
			break;
		case R.id.radioFilterByContinent:
			if (checked) {
				MyApplication.putStringPref("filterByCountry", "");
				MyApplication.putIntPref("filterMode", 1);
				updateFilterSpinners();
			}
			break;
		case R.id.radioFilterByCountry:
			if (checked) {
				// ask for country
				
				CountryPickerDialog dialog = CountryPickerDialog.newInstance("Select Country");
				// The picker result arrives later through the listener, which stores the code and
				// mode 2 and redraws.
				dialog.show(getFragmentManager(), "COUNTRY_PICKER");
				dialog.setOnCountrySelectedListener(new OnCountrySelectedListener() {
			        @Override
			        public void onCountrySelected(String countryName, String countryCode) {
			        	MyApplication.putStringPref("filterByCountry", countryCode);
			        	MyApplication.putIntPref("filterMode", 2);
			        	updateFilterSpinners();
			        }
			    });
				
				// Runs before any country is picked, with the old filterMode still stored; with
				// mode 0 it checks "show all countries" again until the listener sets mode 2.
				updateFilterSpinners();
			}
			break;
			
		case R.id.radioUpdate1h:
			if (checked) {
				// The interval is stored first, then MyApplication.scheduleTask(9) is called, the
				// same call in all four interval cases.
				MyApplication.putIntPref("backgroundUpdateIntv", 90);
				MyApplication.scheduleTask(9);
			}
			break;
		case R.id.radioUpdate10m:
			if (checked) {
				MyApplication.putIntPref("backgroundUpdateIntv", 15);
				MyApplication.scheduleTask(9);
			}
			break;
		case R.id.radioUpdate30m:
			if (checked) {
				MyApplication.putIntPref("backgroundUpdateIntv", 30);
				MyApplication.scheduleTask(9);
			}
			break;
		case R.id.radioUpdateNever:
			if (checked) {
				MyApplication.putIntPref("backgroundUpdateIntv", 0);
				MyApplication.scheduleTask(9);
			}
			break;
			
		case R.id.radioTimeLocal:
			if (checked) {
				// onResume maps modeSingle and modeDouble back to their radios, anything else to "both".
				MyApplication.putIntPref("showTimeOfQuakesInListAs", QuakeConfig.modeSingle);
			}
			break;
		case R.id.radioTimeUTC:
			if (checked) {
				MyApplication.putIntPref("showTimeOfQuakesInListAs", QuakeConfig.modeDouble);
			}
			break;
		case R.id.radioTimeBoth:
			if (checked) {
				MyApplication.putIntPref("showTimeOfQuakesInListAs", QuakeConfig.selectedIndex);
			}
			break;
			
			
		case R.id.radioTsunamisInEQList:
			if (checked) {
				MyApplication.putBooleanPref("showTsunamisInEQList", true);	
			}
			break;
		case R.id.radioNoTsunamisInEQList:
			if (checked) {
				MyApplication.putBooleanPref("showTsunamisInEQList", false);	
			}
			break;
			
		case R.id.radioShowVolcanoes:
			if (checked) {
				MyApplication.putBooleanPref("showNearbyVolcanoes", true);	
			}
			break;
		case R.id.radioHideVolcanoes:
			if (checked) {
				MyApplication.putBooleanPref("showNearbyVolcanoes", false);	
			}
			break;
		}
	}
	
	
	@Override
	public final void onResume() {
		// Re-reads every preference on each resume, so the screen reflects changes made in other
		// activities (such as the locations screen started below).
		super.onResume();
		
		double minMagWorld = MyApplication.getDoublePref("defaultMinMagWorld");
		double minMagLoc = MyApplication.getDoublePref("minMagLoc");
		int maxAge = MyApplication.getIntPref("maxAge");
		boolean showingLastYear = MyApplication.getBoolPref("showingLastYear");
		int maxDepth = MyApplication.getIntPref("maxDepth");
		boolean depthAsMax = MyApplication.getBoolPref("depthAsMax");
		int maxDistance = MyApplication.getIntPref("maxDistance");
		// Stored km converted to display miles, for example 483 km becomes round(300.1) = 300 mi.
		if (useMiles) {
			maxDistance = (int) Math.round(maxDistance / 1.609344);
		}
		
		
		boolean showVolcanicQuakes = false;
		// Volcanic quakes show as enabled only when the build has volcanoes and the flag is set.
		if (MyApplication.hasVolcanoes() && MyApplication.getBoolPref("showVolcanicQuakes")) {
			showVolcanicQuakes = true;
		}
		
		boolean useMainList = MyApplication.getBoolPref("useMainList");
		boolean showFeltQuakes = false;
        // Both the always-felt and the local-quakes options show as off without location
        // permission, even when their stored flags are true.
        if (MyApplication.getBoolPref("showAlwaysFeltQuakes") && LocationHelper2.hasLocationPermission()) {
        	showFeltQuakes = true;
        }
        
        boolean showMagCircles = MyApplication.getBoolPref("showMagCircles");
        boolean useGradientFromCircles = MyApplication.getBoolPref("useGradientFromCircles");
        boolean useScaledMags = MyApplication.getBoolPref("useScaledMags");
        
        boolean noColorQuakeNames = MyApplication.getBoolPref("noColorQuakeNames");
        boolean useColorGradient = MyApplication.getBoolPref("useColorGradient");
		int listLayout = MyApplication.getIntPref("eqListLayout");
        
        boolean showMapDistance = MyApplication.getBoolPref("showDistance");
		boolean condensedList = MyApplication.getBoolPref("condensedEQList");
		boolean showLocalQuakes = false;
		if (MyApplication.getBoolPref("showLocalQuakes") && LocationHelper2.hasLocationPermission()) {
			showLocalQuakes = true;
		}
		boolean showFlags = MyApplication.getBoolPref("showFlags"); 
		boolean indicateWater = MyApplication.getBoolPref("indicateWater");
		// This local reads "sortByReportsUpdate" and hides the field of the same name for the rest
		// of onResume.
		boolean sortByReports = MyApplication.getBoolPrefWithDefault("sortByReportsUpdate", false); 
		boolean applyMagTypeFilter = false;
		// The mag-type radio shows "show" only for entitled users, whatever the stored flag says.
		if (MyApplication.isEntitled() && MyApplication.getBoolPrefWithDefault("showMagType", false)) {
			applyMagTypeFilter = true;
		}
		boolean useProximityListFirst = MyApplication.getBoolPref("useProximityListFirst");
		boolean useDayNightList = (MyApplication.getIntPref("eqListDayNight")==1);
		int bgUpdateFrequency = MyApplication.getIntPref("backgroundUpdateIntv");
		int showTimeOfQuakesInListAs = MyApplication.getIntPref("showTimeOfQuakesInListAs");
		
		boolean showTsunamisInList = MyApplication.getBoolPref("showTsunamisInEQList");
		boolean showNearbyVolcanoes = MyApplication.getBoolPref("showNearbyVolcanoes");
		
		
		View needLocationMessage = (View) detailView.findViewById(R.id.needLocationMessage);
    	// The hint appears when location providers are off or permission is missing; tapping it
    	// opens the system location settings.
    	if (!areLocationProvidersEnabled() || !LocationHelper2.hasLocationPermission()) {
    		needLocationMessage.setVisibility(View.VISIBLE);
    		needLocationMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
    	} else {
    		needLocationMessage.setVisibility(View.GONE);
    	}
		
		RadioGroup alwaysFeltGroup = detailView.findViewById(R.id.radioGroupAlwaysFelt);
		if (showFeltQuakes) {
		    alwaysFeltGroup.check(R.id.radioAlwaysFeltEnabled);
		} else {
		    alwaysFeltGroup.check(R.id.radioAlwaysFeltDisabled);
		}
		RadioGroup showTsunamisGroup = detailView.findViewById(R.id.radioGroupTsunamisList);
		if (showTsunamisInList) {
			showTsunamisGroup.check(R.id.radioTsunamisInEQList);
		} else {
			showTsunamisGroup.check(R.id.radioNoTsunamisInEQList);
		}
		RadioGroup showVolcanoesGroup = detailView.findViewById(R.id.radioGroupShowVolcanoes);
		if (showNearbyVolcanoes) {
			showVolcanoesGroup.check(R.id.radioShowVolcanoes);
		} else {
			showVolcanoesGroup.check(R.id.radioHideVolcanoes);
		}
		
		RadioGroup alwaysLinkGroup = detailView.findViewById(R.id.RadioGroupLinkSystem);
		if (useMainList) {
			alwaysLinkGroup.check(R.id.radioUseMainList);
		} else {
			alwaysLinkGroup.check(R.id.radioLinkMapWithList);
		}
		
		RadioGroup gradGroup = detailView.findViewById(R.id.RadioGroupContainer3);
		if (useColorGradient) {
			gradGroup.check(R.id.radioUseColorGradient);
		} else {
			gradGroup.check(R.id.radioUseCircleColorGradient);
		}
		
		RadioGroup magCircleGroup = detailView.findViewById(R.id.RadioGroupContainer8);
		if (!showMagCircles) {
			magCircleGroup.check(R.id.radioHideMagCircles);	
		} else {
			magCircleGroup.check(R.id.radioShowMagCircles);	
		}
		
		RadioGroup magNameGroup = detailView.findViewById(R.id.RadioGroupContainer4);
		if (noColorQuakeNames) {
			magNameGroup.check(R.id.radioHideQuakeNames);	
		} else {
			magNameGroup.check(R.id.radioShowQuakeNames);	
		}
		
		RadioGroup gradGroup7 = detailView.findViewById(R.id.RadioGroupContainerCircleColor);
		if (!useGradientFromCircles) {
			gradGroup7.check(R.id.radioUseCircleColorGradient2);
		} else {
			gradGroup7.check(R.id.radioUseColorGradient2);
		}
		RadioGroup gradGroup8 = detailView.findViewById(R.id.RadioGroupContainerScaledMag);
		if (!useScaledMags) {
			gradGroup8.check(R.id.radioConstantMagRadius);
		} else {
			gradGroup8.check(R.id.radioScaledMagRadius);
		}
		
		
		// fill mag. scale legend
		double[] magnitudes = new double[] {2.3, 3, 4.7, 5.1, 6, 7.5};
		LinearLayout magLegend = detailView.findViewById(R.id.floatingMagLegend);
		// Clearing first keeps the legend from growing by six entries on each resume.
		magLegend.removeAllViews();
        for (double mag : magnitudes) {
            TextView tv = new TextView(this);
            tv.setText(String.valueOf(mag));
            tv.setSingleLine(true);
            tv.setIncludeFontPadding(false);
            boolean darkMode = MyApplication.isDarkMode(this);
            // Each sample is styled by its whole-number part, so 4.7 gets the same style as 4 and
            // 7.5 the same as 7.
            RatingColorizer.getInstance().styleRatingView(this, tv, (int)Math.floor(mag), darkMode);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(AppUtils.dpToPx(this, 4), 0, AppUtils.dpToPx(this, 4), 0);
            tv.setLayoutParams(params);
            magLegend.addView(tv);
        }
		
		RadioGroup dayNightGroup = detailView.findViewById(R.id.RadioGroupContainerDayNight);
		if (useDayNightList) {
			dayNightGroup.check(R.id.radioUseDayNightList);	
		} else {
			dayNightGroup.check(R.id.radioUseDayNightListDayOnly);
		}
		
		RadioGroup gradGroup4 = detailView.findViewById(R.id.RadioGroupContainer6);
		if (condensedList) {
			gradGroup4.check(R.id.radioGroupedQuakes);
		} else {
			gradGroup4.check(R.id.radioPointsQuakes);
		}
		
		RadioGroup mapDistanceGroup = detailView.findViewById(R.id.RadioGroupMapDistance);
		if (showMapDistance) {
			mapDistanceGroup.check(R.id.radioMapBold);
		} else {
			mapDistanceGroup.check(R.id.radioMapNormal);
		}
		RadioGroup flagGroup = detailView.findViewById(R.id.RadioGroupFlag);
		if (!showFlags) {
			flagGroup.check(R.id.radioHideFlags);
		} else {
			flagGroup.check(R.id.radioShowFlags);
		}
		RadioGroup waterGroup = detailView.findViewById(R.id.RadioGroupContainerIndicateWater);
		if (!indicateWater) {
			waterGroup.check(R.id.radioNoDetectWater);	
		} else {
			waterGroup.check(R.id.radioDetectWater);	
		}
		RadioGroup reportsGroup = detailView.findViewById(R.id.RadioGroupContainerSortByReports);
		if (!sortByReports) {
			reportsGroup.check(R.id.radioNoSortByReports);	
		} else {
			reportsGroup.check(R.id.radioSortByReports);	
		}
		RadioGroup magtypeGroup = detailView.findViewById(R.id.RadioGroupContainer17);
		if (!applyMagTypeFilter) {
			magtypeGroup.check(R.id.radioHideMagType);
		} else {
			magtypeGroup.check(R.id.radioShowMagType);
		}
		
		updateMagTypeOption();
		
		
		RadioGroup proximityGroup = detailView.findViewById(R.id.RadioGroupChecboxOptionsList);
		if (useProximityListFirst) {
			proximityGroup.check(R.id.radioProximityListSpecial);	
		} else {
			proximityGroup.check(R.id.radioProximityListNormal);
		}
		
		
		RadioGroup listLayoutGroup = detailView.findViewById(R.id.RadioGroupContainerListLayout);
		
		if (listLayout == 1) {
			listLayoutGroup.check(R.id.radioLocalList);
		} else if (listLayout == 0) {
			listLayoutGroup.check(R.id.radioAutoList);		
		} else {
			listLayoutGroup.check(R.id.radioGlobalList);
		}
		
		
        RadioGroup gradGroup3 = detailView.findViewById(R.id.RadioGroupContainerQuakeNearby);
        if (showLocalQuakes) {
        	gradGroup3.check(R.id.radioLocalQuakesEnabled);
        	// The local minimum-magnitude row is only made visible here; hiding it is left to the
        	// local-quakes radio handler.
        	detailView.findViewById(R.id.filterMinMagnitudeLocal).setVisibility(View.VISIBLE);
        	
        } else {
        	gradGroup3.check(R.id.radioLocalQuakesDisabled);
        }
        
        RadioGroup gradGroup2 = detailView.findViewById(R.id.RadioGroupContainer1);
        if (showVolcanicQuakes) {
        	gradGroup2.check(R.id.radioShowAllQuakes);	
        } else {
        	gradGroup2.check(R.id.radioShowTectonicQuakes);
        }
        
        // Stored minimums are clamped to 0 to 7.0 before positioning the slider, whose maximum is
        // 70 steps.
        if (minMagWorld < 0) {
			minMagWorld = 0;
		} 
		if (minMagWorld > 7.0) {
			minMagWorld = 7.0;
		}
        SeekBar minMagnitudeWorldSlider = detailView.findViewById(R.id.minMagnitudeWorldSlider);
        minMagnitudeWorldSlider.setMax((int)Math.round(7.0 * 10));
        int progress = AppUtils.getTenthsDifference(minMagWorld, 0);
        minMagnitudeWorldSlider.setProgress(progress);
		final TextView minMagnitudeWorldLabel = detailView.findViewById(R.id.minMagnitudeTextWorld);
		AppUtils.setMagnitudeText(minMagnitudeWorldLabel, minMagWorld, false);
		AppUtils.applyMagnitudeAlpha(minMagnitudeWorldLabel, minMagWorld);
		// The listeners are replaced on each resume, so the one attached last is the only one that
		// acts.
		minMagnitudeWorldSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
		    
		    @Override
		    public void onStopTrackingTouch(final SeekBar seekBar) {
		    	// The final value is clamped to 0 to 7.0 and, for free users, raised to the floor
		    	// before it is stored.
		    	double cur = AppUtils.addTenths(seekBar.getProgress(), 0);
		    	double value = cur;
		        if (value < 0) {
					value = 0;
				} 
		        if (value > 7.0) {
					value = 7.0;
				} 
				boolean showingShortTimeRange = MyApplication.getIntPref("maxAge") <= 60*60*24;
		        // Free floor depends on the current range: freeMaxMagnitude for a day or less,
		        // otherwise 3, the same limit adjustMinMagnitudes applies.
		        double FREE_MIN_VALUE = showingShortTimeRange ? QuakeConfig.freeMaxMagnitude : 3;  
		        if (!MyApplication.isEntitled() && value < FREE_MIN_VALUE) {
		        	MyApplication.showUpgradeDialog(ActivityEQFilter.this, 1);	
		    		value = FREE_MIN_VALUE;
		    		int progress = AppUtils.getTenthsDifference(value, 0);
		            seekBar.setProgress(progress);
		            AppUtils.setMagnitudeText(minMagnitudeWorldLabel, value, false);
		        	AppUtils.applyMagnitudeAlpha(minMagnitudeWorldLabel, value);
		    	}
				MyApplication.putDoublePref("defaultMinMagWorld", value);
				// On a short range the value is also remembered as defaultMinMagWorld_short, which
				// adjustMinMagnitudes restores later, and the auto-set flag is dropped.
				if (showingShortTimeRange) {
					MyApplication.putDoublePref("defaultMinMagWorld_short", value);  
					MyApplication.putBooleanPref("minmagWAutoSet", false);
				} else {
	                // On a longer range the flag is cleared only if the user went above the floor;
	                // the 1e-9 margin keeps a value equal to 3.0 from counting as above it despite
	                // rounding, so a choice of exactly 3.0 still allows the later restore.
	                if (value > FREE_MIN_VALUE + 0.000000001) {
					    MyApplication.putBooleanPref("minmagWAutoSet", false);	
	                }
				}
		    }
		    
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {}
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress,
		            boolean fromUser) {
		    	// Only updates the label while dragging; nothing is stored until the touch ends.
		    	double value = AppUtils.addTenths(progress, 0);
		        if (value < 0) {
					value = 0;
				} 
		        if (value > 7.0) {
					value = 7.0;
				} 
				AppUtils.setMagnitudeText(minMagnitudeWorldLabel, value, false);
				AppUtils.applyMagnitudeAlpha(minMagnitudeWorldLabel, value);
		    }
		});
		
        if (minMagLoc < 0) {
			minMagLoc = 0;
		} 
		if (minMagLoc > 7.0) {
			minMagLoc = 7.0;
		}
		SeekBar minMagnitudeLocalSlider = detailView.findViewById(R.id.minMagnitudeLocalSlider);
		minMagnitudeLocalSlider.setMax((int) Math.round(7.0 * 10));
		minMagnitudeLocalSlider.setProgress(AppUtils.getTenthsDifference(minMagLoc, 0));
		final TextView minMagnitudeLocalLabel = detailView.findViewById(R.id.minMagnitudeTextLocal);
		AppUtils.setMagnitudeText(minMagnitudeLocalLabel, minMagLoc, false);
		AppUtils.applyMagnitudeAlpha(minMagnitudeLocalLabel, minMagLoc);
		minMagnitudeLocalSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
		    
		    @Override
		    public void onStopTrackingTouch(final SeekBar seekBar) {
		    	double value = AppUtils.addTenths(seekBar.getProgress(), 0);
		        if (value < 0) {
					value = 0;
				} 
		        if (value > 7.0) {
					value = 7.0;
				} 
		        boolean showingShortTimeRange = MyApplication.getIntPref("maxAge") <= 60*60*24;
		        // Same rules as the world slider, but the short-range free floor is
		        // QuakeConfig.proMaxMagnitude and the remembered value goes to
		        // defaultMinMagLocal_short.
		        double FREE_MIN_VALUE = showingShortTimeRange ? QuakeConfig.proMaxMagnitude : 3;
		        
				if (!MyApplication.isEntitled() && value < FREE_MIN_VALUE) {
		        	MyApplication.showUpgradeDialog(ActivityEQFilter.this, 1);	
		    		value = FREE_MIN_VALUE;
		    		int progress = AppUtils.getTenthsDifference(value, 0);
		            seekBar.setProgress(progress);
		            AppUtils.setMagnitudeText(minMagnitudeLocalLabel, value, false);
		        	AppUtils.applyMagnitudeAlpha(minMagnitudeLocalLabel, value);
		    	}
		    	MyApplication.putDoublePref("minMagLoc", value);
		    	
		    	if (showingShortTimeRange) {
		    		MyApplication.putDoublePref("defaultMinMagLocal_short", value);
		    		MyApplication.putBooleanPref("minmagLAutoSet", false);
		    	} else {
	                if (value > FREE_MIN_VALUE + 0.000000001) {
		    		    MyApplication.putBooleanPref("minmagLAutoSet", false);
	                }
		    	}
		    }
		    
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress,
		            boolean fromUser) {
		        double value = AppUtils.addTenths(progress, 0);
		        if (value < 0) {
					value = 0;
				} 
		        if (value > 7.0) {
					value = 7.0;
				} 
		        AppUtils.setMagnitudeText(minMagnitudeLocalLabel, value, false);
		        AppUtils.applyMagnitudeAlpha(minMagnitudeLocalLabel, value);
		    }
		});
		
		((TextView)detailView.findViewById(R.id.textViewMaxDistanceLimit)).setText(MAX_DISTANCE_MAX + " " + DISTANCE_UNIT);
		((TextView)detailView.findViewById(R.id.textViewMinDistanceLimit)).setText(MAX_DISTANCE_MIN + " " + DISTANCE_UNIT);
		
		TextView mapViewMaxDistance = (TextView) detailView.findViewById(R.id.textViewMaxDistance);
		// Raises the shown value to the slider minimum, for example a stored 10 km shows as 25 km.
		int curDist = MAX_DISTANCE_MIN;
		if (maxDistance >= curDist) {
			curDist = maxDistance;	
		}
		mapViewMaxDistance.setText(String.valueOf(curDist) + " " + DISTANCE_UNIT);
		
		SeekBar maxDistanceSlider = detailView.findViewById(R.id.seekBarMaxDistance);
		// The 10000 passed here must match the value given to logScaleInverse in the listener and
		// in MaxDistanceConfirmListener, or slider positions and distances would disagree.
		maxDistanceSlider.setProgress(AppUtils.logScaleInterpolate(curDist, MAX_DISTANCE_MIN, MAX_DISTANCE_MAX, 10000));
		// This replaces the label text set above with the stored value converted to the display
		// unit, raised to the minimum like the slider.
		refreshMaxDistanceLabel();
		maxDistanceSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
		    
		    @Override
		    public void onStopTrackingTouch(final SeekBar seekBar) {
		    	// The slider works in the display unit; miles are converted back to km before
		    	// storing, for example 300 mi becomes round(482.8) = 483 km.
		    	int distance = AppUtils.logScaleInverse(seekBar.getProgress(), MAX_DISTANCE_MIN, MAX_DISTANCE_MAX, 10000);
		    	if (!useMiles) {
					MyApplication.putIntPref("maxDistance", distance);
		    	} else {
		    	    MyApplication.putIntPref("maxDistance", (int)Math.round(distance * 1.609344) );	
		    	}
		    }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Shows the dragged distance live; the preference is written only in
				// onStopTrackingTouch.
				int distance = AppUtils.logScaleInverse(seekBar.getProgress(), MAX_DISTANCE_MIN, MAX_DISTANCE_MAX, 10000);
				mapViewMaxDistance.setText(distance + " " + DISTANCE_UNIT);
			}
		});	
		    		
		// Tapping the label opens a dialog for typing an exact distance, which moves this slider
		// and stores the value.
		mapViewMaxDistance.setOnClickListener(new MaxDistanceClickListener(this, maxDistanceSlider));
		
		
		RadioGroup rg = detailView.findViewById(R.id.RadioGroupContainer5);
        if (showingLastYear) {
    		rg.check(R.id.radio1y);
        } else if (maxAge == 0 || maxAge == 60*60*24*2) {
        	rg.check(R.id.radio2d);
        } else if (maxAge == 60*60*2) {
        	rg.check(R.id.radio1h);
        } else if (maxAge == 60*60*24) {
        	rg.check(R.id.radio1d);
        } else if (maxAge == 60*60*24*7) {
        	rg.check(R.id.radio1w);
        } else {
        	rg.check(R.id.radio1d);
        }
        
        RadioGroup updateGroup = detailView.findViewById(R.id.RadioGroupContainer10);
        if (bgUpdateFrequency == 0) {
        	updateGroup.check(R.id.radioUpdateNever);
        } else if (bgUpdateFrequency == 90) {
        	updateGroup.check(R.id.radioUpdate1h);
        } else if (bgUpdateFrequency == 15) {
        	updateGroup.check(R.id.radioUpdate10m);
        } else {
        	updateGroup.check(R.id.radioUpdate30m);
        }
        
        RadioGroup timeSingleDoubleGroup = detailView.findViewById(R.id.RadioGroupContainer13);
        if (showTimeOfQuakesInListAs == QuakeConfig.modeSingle) {
        	timeSingleDoubleGroup.check(R.id.radioTimeLocal);
        } else if (showTimeOfQuakesInListAs == QuakeConfig.modeDouble) {
        	timeSingleDoubleGroup.check(R.id.radioTimeUTC);
        } else {
        	timeSingleDoubleGroup.check(R.id.radioTimeBoth);
        }
		
		RadioGroup gradGroup6 = detailView.findViewById(R.id.RadioGroupDepthInterpretation);
		if (depthAsMax) {
			gradGroup6.check(R.id.radioTreatDepthAsMax);	
		} else {
			gradGroup6.check(R.id.radioTreatDepthAsMin);
		}
		
		// The depth radios are set after the depth-interpretation group, using the stored value
		// that is one step below each label.
		checkDepthOption(maxDepth);
		
		
        detailView.findViewById(R.id.buttonMoreOptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Toggles the extra options block open and closed on each tap.
            	View filterAdditional = detailView.findViewById(R.id.filterAdditionalOptions);
            	if (filterAdditional.getVisibility() == View.GONE) {
            		filterAdditional.setVisibility(View.VISIBLE);
            	} else {
            		filterAdditional.setVisibility(View.GONE);
            	}
            }
        });
		
		
        detailView.findViewById(R.id.locationEditManual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(v.getContext(), ActivityLocations.class);
                startActivity(intent, null);
            }
        });
		
		detailView.findViewById(R.id.filterCountryRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CountryPickerDialog dialog = CountryPickerDialog.newInstance(getString(R.string.mapview_choose_location));
				dialog.show(getFragmentManager(), "COUNTRY_PICKER");
				dialog.setOnCountrySelectedListener(new OnCountrySelectedListener() {
			        @Override
			        public void onCountrySelected(String countryName, String countryCode) {
			        	// Only the country code changes here; filterMode stays as it was, because
			        	// this row is shown only while the mode is already 2 or 3.
			        	MyApplication.putStringPref("filterByCountry", countryCode);
			        	updateFilterSpinners();
			        }
			    });
            }
        });
        
		// the adapter has to be set before the selection, otherwise the selection is reset
		Spinner spinnerContinent = (Spinner) detailView.findViewById(R.id.spinnerContinent);
		ArrayAdapter<CharSequence> adapterContinent = ArrayAdapter.createFromResource(this, R.array.continents, android.R.layout.simple_spinner_item);
		adapterContinent.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerContinent.setAdapter(adapterContinent);
		// Each spinner gets its stored position before this activity is attached as its listener.
		spinnerContinent.setSelection(MyApplication.getIntPref("filterByContinent"));
		spinnerContinent.setOnItemSelectedListener(this);
		Spinner spinnerUS = (Spinner) detailView.findViewById(R.id.spinnerUS);
		ArrayAdapter<CharSequence> adapterUS = ArrayAdapter.createFromResource(this, R.array.us_states, android.R.layout.simple_spinner_item);
		adapterUS.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerUS.setAdapter(adapterUS);
		spinnerUS.setSelection(MyApplication.getIntPref("filterByStateUS"));
		spinnerUS.setOnItemSelectedListener(this);
		Spinner spinnerCA = (Spinner) detailView.findViewById(R.id.spinnerCA);
		ArrayAdapter<CharSequence> adapterCA = ArrayAdapter.createFromResource(this, R.array.ca_states, android.R.layout.simple_spinner_item);
		adapterCA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCA.setAdapter(adapterCA);
		spinnerCA.setSelection(MyApplication.getIntPref("filterByStateCA"));
		spinnerCA.setOnItemSelectedListener(this);
		Spinner spinnerAU = (Spinner) detailView.findViewById(R.id.spinnerAU);
		ArrayAdapter<CharSequence> adapterAU = ArrayAdapter.createFromResource(this, R.array.au_states, android.R.layout.simple_spinner_item);
		adapterAU.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAU.setAdapter(adapterAU);
		spinnerAU.setSelection(MyApplication.getIntPref("filterByStateAU"));
		spinnerAU.setOnItemSelectedListener(this);
			
		// Runs last, after all spinners are filled, so the state names appended to the country
		// text come from the same arrays the spinners show.
		updateFilterSpinners();

	}
	
}
