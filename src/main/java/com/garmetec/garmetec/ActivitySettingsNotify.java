/*
 * Shows and edits the app's notification preferences. onCreate reads each stored value through
 * MyApplication, sets the matching radio groups, sliders and spinners, and attaches listeners that
 * write each change straight back with the put*Pref calls. onDestroy saves the preferences and, if
 * any radio button was clicked, starts the notification system again. The handler runs a repeating
 * blink of the status frame that also refreshes the status labels. The ringtone field is shared by
 * the sound buttons, the ringtone picker result and onPause.
 */
package com.garmetec.garmetec;

import app.activity.LocationHelper2;
import app.activity.Notifications;
import app.activity.QuakeConfig;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Random;

/**
 * Implements OnItemSelectedListener so that both sleep-hour spinners report to the one
 * onItemSelected method, which tells them apart by view id.
 */
public class ActivitySettingsNotify extends LocationActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Set by every call to onRadioButtonClicked, including clicks that are reverted afterwards,
     * and read only in onDestroy.
     */
    private boolean radioChanged = false;   // was any radio button changed?
    /**
     * Read once, when the activity object is built, so a unit change made elsewhere while this
     * screen is open does not reach the distance bounds below.
     */
    final boolean unitsMiles = MyApplication.getBoolPref("unitsMiles");
    /**
     * Distance bounds are in the display unit: 25 to 3000 for km, 20 to 2000 for miles; they bound
     * the log slider and fill the override dialog's text.
     */
    final int minDistance = unitsMiles ? 20 : 25;
    final int maxDistance = unitsMiles ? 2000 : 3000;
    final String unitLabel = unitsMiles ? "mi" : "km";

    /**
     * Holds the sound that Play and Stop act on; onCreate, the picker result and onPause all read
     * or replace it.
     */
    private Ringtone ringtone;  // notification ringtone

    /**
     * Created in onCreate before the first blink is scheduled and set to null in onDestroy, which
     * is the signal that ends the blink loop.
     */
    private Handler handler;




    /**
     * Only codes 0 and 3 pass the gate: onCreate passes 3 and the notifications "yes" radio passes
     * 0. Notifications show green only when showNotifications is on and at least one topic is
     * enabled. Otherwise they show red, for example when the switch is on but enabledTopics is
     * empty.
     */
    private void refreshStatusLabels(int permissionRequestCode) {
        // only for the initial call and after switching notifications on
        if (permissionRequestCode != 0 && permissionRequestCode != 3) return;

        TextView tv_locations_status = findViewById(R.id.tv_locations_status);
        TextView tv_notification_status_hidden = findViewById(R.id.tv_notification_status_hidden);
        TextView tv_notifications_status = findViewById(R.id.tv_notifications_status);

        // notifications
        if (MyApplication.getBoolPref("showNotifications") && !MyApplication.enabledTopics.isEmpty()) {
            tv_notifications_status.setText(R.string.active_for_all);
            tv_notifications_status.setBackgroundColor(ActivitySettingsNotify.this.getResources().getColor(R.color.green_dark));
        } else {
            tv_notifications_status.setText(R.string.not_active);
            tv_notifications_status.setBackgroundColor(ActivitySettingsNotify.this.getResources().getColor(R.color.red));
        }

        tv_notification_status_hidden.setVisibility(View.GONE);

        // location labels
        if (LocationHelper2.hasLocationPermission()) {
            tv_locations_status.setText(R.string.active_for);
            tv_locations_status.setBackgroundColor(getResources().getColor(R.color.green_dark));
        } else {
            tv_locations_status.setText(R.string.inactive);
            tv_locations_status.setBackgroundColor(getResources().getColor(R.color.red));
        }

    }


    // ------------------------------------------------------------
    // pick custom ringtone
    // ------------------------------------------------------------
    private void pickRingtone() {
        // Request code 3 must match the check in onActivityResult, or the picked sound is never
        // stored.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.selectNotificationSound));
        // An empty customSound means no sound has been picked, so the picker opens with nothing
        // preselected.
        if (!MyApplication.getStringPref("customSound").isEmpty()) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(MyApplication.getStringPref("customSound")));
        }

        startActivityForResult(intent, 3);

    }


    // ------------------------------------------------------------
    // use Push technology
    // ------------------------------------------------------------
    private void updatePushyChoice() {
        // Called from onResume, so the radio group shows the current state again after the user
        // returns from the premium alerts screen.
        boolean activated = MyApplication.isPushyEnabled();
        RadioGroup rgg = findViewById(R.id.rgg_pushy);
        if (activated) {
            rgg.check(R.id.rb_pushy_yes);
        } else {
            rgg.check(R.id.rb_pushy_no);
        }
    }

    /**
     * Used as a method reference for the greyed-out unconfirmed block in onResume.
     */
    private void onUpgradeClicked(View v) {
        MyApplication.showUpgradeDialog(this, 1);
    }


    /**
     * Trace for the first call with 500: the frame shows at 1200 ms and hides at 1500 ms. Then the
     * method calls itself with 0, which becomes 6000, so the frame shows at 6700 ms and hides at
     * 7000 ms after each restart.
     */
    private void startBlinkAnimation(long delayMillis) {
        if (delayMillis < 100) delayMillis = 6000; // repeat every 6 sec.
        // Runnables already queued can still fire after onDestroy; when they call back in here,
        // this check stops the loop.
        if (handler==null) return; // forbidden after onDestroy()
        // start showing infobox after a delay
        if (MyApplication.getBoolPref("showNotifications")) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    findViewById(R.id.animation_frame).setVisibility(View.VISIBLE);
                }
            }, delayMillis + 700);
        }

        // turn off again
        handler.postDelayed(new Runnable() {
            // Every cycle hides the frame, rewrites both status labels through
            // resetNotificationStatus and schedules the next cycle.
            public void run() {
                findViewById(R.id.animation_frame).setVisibility(View.INVISIBLE);
                resetNotificationStatus();
                // restart animation again
                startBlinkAnimation(0);
            }
        }, delayMillis + 1000);

    }


    /**
     * Fills ###SOUNDNAME### with the custom ringtone's title. It falls back to the "none" string
     * when no URI is stored or when RingtoneManager returns no ringtone for it.
     */
    private void updateSoundLabel() {
        // set title of "custom sound choice"

        String soundName = getString(R.string.none);   // none yet
        if (!MyApplication.getStringPref("customSound").isEmpty()) {
            Uri uri = Uri.parse(MyApplication.getStringPref("customSound"));
            Ringtone customRingtone = RingtoneManager.getRingtone(this, uri);
            if (customRingtone != null) soundName = customRingtone.getTitle(this);
        }
        String label = getString(R.string.ssoundselect).replace("###SOUNDNAME###", soundName);
        ((RadioButton) findViewById(R.id.radio_button_custom)).setText(label);
    }


    // reset recent notification icon and show proper status labels
    private void resetNotificationStatus() {
        // refresh notification status label

        TextView tv_locations_status = findViewById(R.id.tv_locations_status);
        TextView tv_notification_status_hidden = findViewById(R.id.tv_notification_status_hidden);
        TextView tv_notifications_status = findViewById(R.id.tv_notifications_status);


        // hide help label (and reset recent notification icon)
        findViewById(R.id.animation_frame).setVisibility(View.INVISIBLE);
        tv_notification_status_hidden.setVisibility(View.GONE);

        if (!MyApplication.getBoolPref("showNotifications")) {
            tv_notifications_status.setText(R.string.disabled_on);
            tv_notifications_status.setBackgroundColor(ActivitySettingsNotify.this.getResources().getColor(R.color.red));
        } else if (!MyApplication.enabledTopics.isEmpty()) {
            tv_notifications_status.setText(R.string.active_for_all);
            tv_notifications_status.setBackgroundColor(ActivitySettingsNotify.this.getResources().getColor(R.color.green_dark));
        } else {
            tv_notifications_status.setText(R.string.disabled_on);
            tv_notifications_status.setBackgroundColor(ActivitySettingsNotify.this.getResources().getColor(R.color.red));
        }


        // refresh location labels
        if (LocationHelper2.hasLocationPermission()) {
            tv_locations_status.setText(R.string.active_for);
            tv_locations_status.setBackgroundColor(getResources().getColor(R.color.green_dark));
        } else {
            tv_locations_status.setText(R.string.inactive);
            tv_locations_status.setBackgroundColor(getResources().getColor(R.color.red));
        }

    }





    /**
     * Runs from onResume and again when a user without entitlement taps "yes". Without entitlement
     * the block fades to 0.7 alpha and "no" is checked. With entitlement the alpha goes back to
     * 1.0 and the background and padding are cleared.
     */
    public void updateUnconfirmedOption() {

        RadioGroup unconfirmedGroup = findViewById(R.id.radgroup_unconfirmed);
        View unconfirmedContainer = findViewById(R.id.unconfirmed_container);

        if (!MyApplication.isEntitled()) {
            // Make the entire block appear "greyed out"
            unconfirmedContainer.setAlpha(0.7f);  // Subtle fade

            // Force "no" selection visually
            RadioButton rbNo = unconfirmedGroup.findViewById(R.id.rb_no);
            // A programmatic setChecked does not fire the radio click handler, so this changes
            // only what is shown, not the stored preference.
            rbNo.setChecked(true);
        } else {
            // Restore normal appearance
            unconfirmedContainer.setAlpha(1.0f);
            unconfirmedContainer.setBackground(null);
            unconfirmedContainer.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from pickRingtone, with request code 3, are handled here; a cancelled
        // picker leaves customSound unchanged.
        if (resultCode == RESULT_OK && requestCode == 3) {

            // saves empty string if no ringtone could be picked
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // Example: if the picker returns a URI whose ringtone title is "None", an empty string
            // is stored. A URI for which no Ringtone can be built is still stored, and a toast is
            // shown.
            String soundUri = "";
            if (uri != null) {
                soundUri = uri.toString();    // fallback, if ringtone cannot be retrieved
                ringtone = RingtoneManager.getRingtone(this.getApplicationContext(), uri);
                if (ringtone == null) {
                    MyApplication.showToast(getString(R.string.couldnotpickany), 1);
                } else {
                    // accept "None" as a choice - resets to no sound
                    if (ringtone.getTitle(this).equals("None")) {
                        soundUri = "";
                    }
                }
            }
            // Written even when empty, which clears a custom sound picked earlier.
            MyApplication.putStringPref("customSound", soundUri);

            // update button text
            updateSoundLabel();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // disable dark mode on Android Q+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setForceDarkAllowed exists only from API 29, which is why the version check is
            // needed.
            getWindow().getDecorView().setForceDarkAllowed(false);
        }

        // initialize notifications if they are switched on
        if (MyApplication.getBoolPref("showNotifications")) {
            // Starts the notification system when the screen opens if notifications are switched
            // on; onDestroy does the same again only if a radio button was clicked.
            Notifications.initNotifications();
        }

        setContentView(R.layout.settings_notifications);
        setTitle(R.string.settings_notifications);

        // The volcano block is shown only when volcanoes are available. Type 0 checks "all", 1
        // checks "erupting", and any other value checks "verified".
        if (MyApplication.hasVolcanoes()) {
            findViewById(R.id.spinnerVent).setVisibility(View.VISIBLE);
            final int vent = MyApplication.getIntPref("notifyVolcanoType");
            RadioGroup rgg = findViewById(R.id.rgg_volcanotype);
            if (vent==0) rgg.check(R.id.rb_volcano_all);
            else if (vent==1) rgg.check(R.id.rb_volcano_erupting);
            else rgg.check(R.id.rb_volcano_verified);

        }


        // check access only if notifications not yet allowed
        if (!LocationActivity.hasNotificationPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermission();
        }

        // handler for blinking coach mark
        handler = new Handler(Looper.getMainLooper());

        // set notifications status label + start animation (blink)
        refreshStatusLabels(3);
        startBlinkAnimation(500);



        // show push switch only if enabled
        if (!MyApplication.pushEnabled) {
            // The push choice group is hidden unless MyApplication.pushEnabled is set;
            // updatePushyChoice still sets its radios in onResume.
            findViewById(R.id.radgroup_pushy).setVisibility(View.GONE);
        }


        final double minMagWorld = MyApplication.getDoublePref("notifyMinMagWorld");
        final double minMagLocationDefault = MyApplication.getDoublePref("notifyMinMagLoc");
        final int maxDistSetting = MyApplication.getIntPref("notifyMaxDist");
        // Despite its name, this holds the stored maximum distance converted to the display unit.
        // Example: 100 km stored, miles chosen, gives round(100 / 1.609344) = round(62.14) = 62.
        int minDistanceConverted = unitsMiles ? (int) Math.round(maxDistSetting / 1.609344) : maxDistSetting;
        final boolean showNotifications = MyApplication.getBoolPref("showNotifications");
        final boolean notifyFeltQuakes = MyApplication.getBoolPref("notifyFeltQuakes");
        // Shown as "no" for users without entitlement, whatever the stored flag says.
        final boolean notifyUnconfirmedQuakes = MyApplication.isEntitled() && MyApplication.getBoolPref("notifyUnconfQuakes");    // "show unconfirmed quakes" always false for free version
        final boolean notifyQuiet = MyApplication.getBoolPref("quietMode");
        final boolean notifyVibrate = MyApplication.getBoolPref("notifyVibrate");
        final boolean notifyLights = MyApplication.getBoolPref("notifyLights");
        final int sleepUntil = MyApplication.getIntPref("sleepUntil");
        final int sleepAfter = MyApplication.getIntPref("sleepAfter");
        final boolean notifySound = MyApplication.getBoolPref("notifySound");
        final boolean notifyEarthquakes = MyApplication.getBoolPref("notifyEarthquakes");
        // Shown as off while location permission is missing, even if the stored flag is true.
        final boolean notifyEarthquakesLocal = MyApplication.getBoolPref("notifyEarthquakesLocal") && LocationHelper2.hasLocationPermission();
        final boolean notifyMagUpdates = MyApplication.getBoolPref("notifyMagUpdates");
        final boolean notifyTsunamis = MyApplication.getBoolPref("notifyTsunamis");
        final int tsunamisMinType = MyApplication.getIntPref("notifyTsunamisMinLevel");

        // show local container only when local notifications are on
        findViewById(R.id.container_earthquakeslocal).setVisibility(notifyEarthquakesLocal ? View.VISIBLE : View.GONE);



        // show notifications
        RadioGroup rgg = (RadioGroup) findViewById(R.id.rgg_shownotification);
        if (showNotifications) {
            rgg.check(R.id.rb_shownotification_yes);
        } else {
            rgg.check(R.id.rb_shownotification_no);
        }


        // MAGNITUDE UPDATES
        rgg = (RadioGroup) findViewById(R.id.rgg_nearbymagupdates);
        if (notifyMagUpdates) {
            rgg.check(R.id.rb_nearbymagupdates_yes);
        } else {
            rgg.check(R.id.rb_nearbymagupdates_no);
        }


        // BUTTON: SHOW UNCONFIRMED QUAKES
        rgg = (RadioGroup) findViewById(R.id.radgroup_unconfirmed);
        if (notifyUnconfirmedQuakes) {
            rgg.check(R.id.rb_yes);
        } else {
            rgg.check(R.id.rb_no);
        }



        // TSUNAMIS BUTTONS
        // hide tsunami min max if tsunamis not set
        final View tsunamiMinMaxContainer = findViewById(R.id.tsunami_minmax_container);
        RadioGroup rggTsunami = (RadioGroup) findViewById(R.id.rgg_tsunami);
        RadioGroup rgg_tsunami_typelevel = (RadioGroup) findViewById(R.id.rgg_tsunami_typelevel);
        if (notifyTsunamis) {
            rggTsunami.check(R.id.radio_tsunami_yes);
            tsunamiMinMaxContainer.setVisibility(View.VISIBLE);
        } else {
            rggTsunami.check(R.id.radio_tsunami_no);
            tsunamiMinMaxContainer.setVisibility(View.GONE);
        }
        // min tsunami type
        switch (tsunamisMinType) {
            case 1:
                rgg_tsunami_typelevel.check(R.id.radio_tsunami_ok);
                break;
            case 2:
                rgg_tsunami_typelevel.check(R.id.radio_tsunami_unknown);
                break;
            case 3:
                rgg_tsunami_typelevel.check(R.id.radio_tsunami_watch);
                break;
            case 4:
                rgg_tsunami_typelevel.check(R.id.radio_tsunami_warning);
                break;
            default:
                rgg_tsunami_typelevel.check(R.id.radio_tsunami_unknown);
                break;
        }


        // Earthquakes worldwide
        rgg = (RadioGroup) findViewById(R.id.rgg_showearthquakes);
        if (notifyEarthquakes) {
            rgg.check(R.id.rb_earthquakes_yes);
        } else {
            rgg.check(R.id.rb_earthquakes_no);
        }




        // Earthquakes locally
        rgg = (RadioGroup) findViewById(R.id.rgg_earthquakeslocal);
        if (notifyEarthquakesLocal) {
            rgg.check(R.id.rb_earthquakes_local_yes);
        } else {
            rgg.check(R.id.rb_earthquakes_local_no);
        }


        // "Shaking" earthquake notifications
        rgg = (RadioGroup) findViewById(R.id.rgg_feltquakes);
        if (notifyFeltQuakes) {
            rgg.check(R.id.rb_feltquakes_yes);
        } else {
            rgg.check(R.id.rb_feltquakes_no);
        }

        // min magnitude worldwide
        final double minMagnitude_World_EarthquakesChoice = Math.max(QuakeConfig.getDefaultMagnitude(), minMagWorld);
        double minMagnitude_World = 3.0;
        minMagnitude_World = Math.max(minMagnitude_World, minMagnitude_World_EarthquakesChoice);
        SeekBar sb = (SeekBar) findViewById(R.id.seekbar_worldminmag);
        final int min = AppUtils.getTenthsDifference(minMagnitude_World, 3);
        // Max is (7.0 − 3.0) × 10 = 40 steps above the 3.0 base that addTenths uses.
        final int max = (int) Math.round((7.0 - 3.0) * 10.0);
        sb.setMax(max);
        sb.setProgress(min);
        final TextView tv_minmagnitudeworld = (TextView) findViewById(R.id.tv_minmagnitudeworld);
        AppUtils.setMagnitudeText(tv_minmagnitudeworld, minMagnitude_World, false);
        AppUtils.applyMagnitudeAlpha(tv_minmagnitudeworld, minMagnitude_World);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging updates only the label and its alpha; the preference is written when
                // the touch ends.
                double v = AppUtils.addTenths(progress, 3.0);
                AppUtils.setMagnitudeText(tv_minmagnitudeworld, v, false);
                AppUtils.applyMagnitudeAlpha(tv_minmagnitudeworld, v);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {/* mandatory override */}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                double v = AppUtils.addTenths(seekBar.getProgress(),3.0);

                // reduce magnitude for free version to 4.0
                if (!MyApplication.isEntitled() && v < 4.0) {
                    // open buy dialog
                    MyApplication.showUpgradeDialog(ActivitySettingsNotify.this, 1);
                    // switch back to magnitude 4
                    v = 4.0;
                    int min = AppUtils.getTenthsDifference(v, 3);
                    seekBar.setProgress(min);
                    MyApplication.putDoublePref("notifyMinMagWorld", v);
                    AppUtils.setMagnitudeText(tv_minmagnitudeworld, v, false);
                    AppUtils.applyMagnitudeAlpha(tv_minmagnitudeworld, v);
                } else {
                    MyApplication.putDoublePref("notifyMinMagWorld", v);
                }
            }
        });


        // min magnitude local
        final double minMagnitude_Local = QuakeConfig.proMinMagThreshold;
        // The slider base is QuakeConfig.proMinMagThreshold, but QuakeConfig.getMinMagnitude sets
        // the lowest value that can be saved. The stored starting value is raised to at least that
        // minimum.
        final double minMagnitude_Location_Default_EarthquakesChoice = QuakeConfig.getMinMagnitude();
        double minMagnitude_Local_final = Math.max(minMagLocationDefault, minMagnitude_Location_Default_EarthquakesChoice);
        final int minLoc = AppUtils.getTenthsDifference(minMagnitude_Local_final, minMagnitude_Local);
        // The slider length is the distance from the base up to 7.0, in tenths, rounded.
        final int maxLoc = (int) Math.round((7.0 - minMagnitude_Local) * 10.0);
        sb = (SeekBar) findViewById(R.id.seekbar_localminmag);
        sb.setMax(maxLoc);
        sb.setProgress(minLoc);
        // label left
        TextView tv_minmagnitudelocal_mag = (TextView) findViewById(R.id.tv_minmagnitudelocal_mag);
        // The left label shows the slider's base magnitude, not the current choice.
        AppUtils.setMagnitudeText(tv_minmagnitudelocal_mag, minMagnitude_Local, false);
        // label right
        final TextView tv_minmagnitudelocal = (TextView) findViewById(R.id.tv_minmagnitudelocal);
        AppUtils.setMagnitudeText(tv_minmagnitudelocal, minMagnitude_Local_final, false);
        AppUtils.applyMagnitudeAlpha(tv_minmagnitudelocal, minMagnitude_Local_final);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                double v = AppUtils.addTenths(progress, minMagnitude_Local);
                AppUtils.setMagnitudeText(tv_minmagnitudelocal, v, false);
                AppUtils.applyMagnitudeAlpha(tv_minmagnitudelocal, v);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {/* mandatory override */}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                double v = AppUtils.addTenths(seekBar.getProgress(), minMagnitude_Local);
                // This clamp applies to every user; only the upgrade dialog depends on
                // entitlement. Below the minimum, the slider is moved back and the minimum is
                // stored.
                if (v < minMagnitude_Location_Default_EarthquakesChoice) {
                    v = minMagnitude_Location_Default_EarthquakesChoice;
                    // open premium dialog for free version
                    if (!MyApplication.isEntitled()) {
                        MyApplication.showUpgradeDialog(ActivitySettingsNotify.this, 1);// go to premium dialog
                    }
                    // reset slider to the minimum magnitude
                    int progress = AppUtils.getTenthsDifference(v, minMagnitude_Local);
                    seekBar.setProgress(progress);
                }
                MyApplication.putDoublePref("notifyMinMagLoc", v);
                AppUtils.setMagnitudeText(tv_minmagnitudelocal, v, false);
                AppUtils.applyMagnitudeAlpha(tv_minmagnitudelocal, v);
            }
        });

        TextView tv = (TextView) findViewById(R.id.tv_maxDistanceLimit);
        tv.setText(maxDistance + " " + unitLabel);
        tv = (TextView) findViewById(R.id.tv_minDistance);
        tv.setText(minDistance + " " + unitLabel);

        // Progress scale that both log helpers use; the same value must be passed when converting
        // in either direction.
        final int maxLim = 10000; // scale of the logarithmic slider


        // never below the minimum distance
        if (minDistanceConverted < minDistance) {
            minDistanceConverted = minDistance;
        }
        // starting value is inverse operation of storing/saving value
        final int start = AppUtils.logScaleInterpolate(minDistanceConverted, minDistance, maxDistance, maxLim);
        sb = (SeekBar) findViewById(R.id.seekbar_maxdistance);
        sb.setProgress(start);
        final TextView tv_maxDistance = (TextView) findViewById(R.id.tv_maxDistance);
        tv_maxDistance.setText(minDistanceConverted + " " + unitLabel);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // map progress back to distance
                final int distance = AppUtils.logScaleInverse(progress, ActivitySettingsNotify.this.minDistance, ActivitySettingsNotify.this.maxDistance, maxLim);

                final TextView tv_maxDistance = (TextView) findViewById(R.id.tv_maxDistance);
                tv_maxDistance.setText(distance + " " + unitLabel);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {/* mandatory override */}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // saves max distance values always in km, convert if miles are chosen
                int minV = AppUtils.logScaleInverse(seekBar.getProgress(), ActivitySettingsNotify.this.minDistance, ActivitySettingsNotify.this.maxDistance, maxLim);
                if (!ActivitySettingsNotify.this.unitsMiles) {
                    MyApplication.putIntPref("notifyMaxDist", minV);
                } else {
                    int minVKM = (int) Math.round(minV * 1.609344);
                    MyApplication.putIntPref("notifyMaxDist", minVKM);
                }
            }
        });



        // allow to override limitation via dialog
        TextView butMaxDistance = (TextView) findViewById(R.id.tv_maxDistance);
        // Tapping the distance value opens the override dialog, which gets this activity and the
        // distance seek bar.
        butMaxDistance.setOnClickListener(new MaxDistanceDialogOpener(ActivitySettingsNotify.this, sb));



        // HELP ICON ON NEARBY NOTFICATIONS
        findViewById(R.id.img_help_nearbynotifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reveals the magnitude block and removes the help icon, so it can be opened only
                // once per screen visit.
                findViewById(R.id.container_magnitudes).setVisibility(View.VISIBLE);
                findViewById(R.id.img_help_nearbynotifications).setVisibility(View.GONE);
            }
        });



        // open the app's notification settings
        findViewById(R.id.b_permissions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The package is passed under the older "app_package"/"app_uid" keys and under the
                // key string of Settings.EXTRA_APP_PACKAGE, so the same intent carries both forms.
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("app_package", getPackageName());
                intent.putExtra("app_uid", getApplicationInfo().uid);
                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                startActivity(intent);

            }
        });

        // second button opening the app's notification settings
        findViewById(R.id.b_alternate_permissions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Builds the same intent as the b_permissions button.
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("app_package", getPackageName());
                intent.putExtra("app_uid", getApplicationInfo().uid);
                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                startActivity(intent);
            }
        });



        // Notification Sound
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, sound, vibration and lights belong to notification channels, so the
            // per-app radios below are set up only on older versions.
            Notifications.createChannels();  // create notification channels

            // hide change button if Android >=O
            findViewById(R.id.b_change).setVisibility(View.GONE);

        } else {
            // BEFORE ANDROID 8, switch with vibrate, lights and sound settings

            // Notifications Vibrate (Android < 8.0 only)
            rgg = (RadioGroup) findViewById(R.id.radgroup_vibrate);
            if (notifyVibrate) {
                rgg.check(R.id.rb_notifyVibrate_on);
            } else {
                rgg.check(R.id.rb_notifyVibrate_off);
            }
            // Notifications Lights (Android < 8.0 only)
            rgg = (RadioGroup) findViewById(R.id.radgroup_lights);
            if (notifyLights) {
                rgg.check(R.id.rb_notifyLights_on);
            } else {
                rgg.check(R.id.rb_notifyLights_off);
            }
            // notification sound (Android < 8.0 only)
            rgg = (RadioGroup) findViewById(R.id.radgroup_sound);
            if (notifySound) {
                rgg.check(R.id.rb_notifySound_on);
                findViewById(R.id.container_sound).setVisibility(View.VISIBLE);
            } else {
                rgg.check(R.id.rb_notifySound_off);
                findViewById(R.id.container_sound).setVisibility(View.GONE);
            }
            // open details
            final View container_notifysound = findViewById(R.id.container_notifysound);
            // for details on notification sound expand
            final View container_sound = findViewById(R.id.container_sound);
            container_notifysound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row toggles the sound details between shown and hidden, whatever
                    // the sound radio says.
                    if (container_sound.getVisibility()==View.GONE) {
                        container_sound.setVisibility(View.VISIBLE);
                    } else {
                        container_sound.setVisibility(View.GONE);
                    }
                }
            });

            Button but_play = (Button) findViewById(R.id.but_play);
            Button but_stop = (Button) findViewById(R.id.but_stop);
            Button but_choose = (Button) findViewById(R.id.but_choose);
            RadioButton rb_alarm = (RadioButton) findViewById(R.id.radio_button_alarm);
            RadioButton rb_default = (RadioButton) findViewById(R.id.radio_button_default);
            RadioButton rb_custom = (RadioButton) findViewById(R.id.radio_button_custom);

            Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


            // set title of "custom sound choice"
            // will show "None" if custom ringtone not yet picked
            updateSoundLabel();

            // Type 1 is the alarm sound and type 3 is the stored custom URI; any other value
            // leaves ringtone null, so the fallback below picks the default notification sound.
            if (MyApplication.getIntPref("notifySoundType") == 1) {
                ringtone = RingtoneManager.getRingtone(this.getApplicationContext(), alarmUri);
                rb_alarm.setChecked(true);
            } else if (MyApplication.getIntPref("notifySoundType") == 3) {
                ringtone = RingtoneManager.getRingtone(this, Uri.parse(MyApplication.getStringPref("customSound")));
                rb_custom.setChecked(true);
                but_choose.setVisibility(View.VISIBLE);
            }

            // fall back choice on "default" sound if ringtone is null
            if (ringtone == null) {
                ringtone = RingtoneManager.getRingtone(this.getApplicationContext(), defaultUri);
                rb_default.setChecked(true);
            }

            but_choose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops a sound that is playing before the system picker opens.
                    if (ringtone != null)
                        ringtone.stop();
                    pickRingtone();
                }
            });

            but_play.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ringtone == null) {
                        MyApplication.showToast(getString(R.string.couldnotpickany), 0);
                    } else {
                        // Stopping first makes repeated taps restart the sound instead of layering
                        // it.
                        ringtone.stop();
                        MyApplication.showToast(ringtone.getTitle(ActivitySettingsNotify.this), 1);
                        ringtone.play();
                    }
                }
            });
            but_stop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ringtone != null) ringtone.stop();
                }
            });


        }


        // quiet zone
        rgg = (RadioGroup) findViewById(R.id.rgg_quietzone);
        if (notifyQuiet) {
            rgg.check(R.id.rb_quietzone_on);
        } else {
            rgg.check(R.id.rb_quietzone_off);
        }
        findViewById(R.id.b_quietzone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(ActivitySettingsNotify.this, ActivityLocations.class);
                ActivitySettingsNotify.this.startActivity(mainIntent);
            }
        });



        // "Sleep Until" Hour
        android.widget.Spinner sleepUntilSpinner = findViewById(R.id.spinnerSleepUntil);
        // Fill the Spinner with options from the pre-defined sleep_options array
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sleep_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sleepUntilSpinner.setAdapter(adapter);
        sleepUntilSpinner.setOnItemSelectedListener(this);
        // Move to the last spinner item selection the user previously made
        sleepUntilSpinner.setSelection(sleepUntil);

        // "Sleep After" Hour
        android.widget.Spinner sleepAfterSpinner = findViewById(R.id.spinnerSleepAfter);
        // Fill the Spinner with options from the pre-defined sleepafter_options array
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.sleepafter_options, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sleepAfterSpinner.setAdapter(adapter2);
        sleepAfterSpinner.setOnItemSelectedListener(this);
        // Move to the last spinner item selection the user previously made
        int moveTo = sleepAfter - 12;
        if (moveTo < 0) moveTo = sleepAfter + 12;
        sleepAfterSpinner.setSelection(moveTo);

        findViewById(R.id.but_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Random r = new Random();
                // nextInt(4) returns 0 to 3, so the test notification shows a whole magnitude from
                // 3 to 6.
                int magnitude = r.nextInt(4) + 3;
                Notifications.showNotification("Mag " + magnitude + " " + getString(R.string.earthquake), getString(R.string.earthquake), 0, 0, System.currentTimeMillis(), magnitude, true, true, "", null, null, null);
            }
        });


        final Button saveButton = (Button) findViewById(R.id.but_close);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close activity
                finish();
            }
        });


    }



    @Override
    protected void onDestroy() {

        // save preferences
        MyApplication.savePreferences();

        // Any blink runnable still queued calls startBlinkAnimation, which now returns at once.
        handler = null; // prevents animation-blink to be set again (on destroy)

        // initialize notification system if a radio button was changed
        if (radioChanged && MyApplication.getBoolPref("showNotifications")) {
            Notifications.initNotifications();
        }

        super.onDestroy();
    }

    @Override
    public void onItemSelected(android.widget.AdapterView spinner, View view, int position, long id) {

        switch (spinner.getId()) {

            case R.id.spinnerSleepUntil:
                MyApplication.putIntPref("sleepUntil", position);
                break;

            case R.id.spinnerSleepAfter:
                // Position 0 maps to hour 12 and position 11 to 23; position 12 gives 24, which is
                // above 23, so it becomes 0; position 23 becomes 11.
                int sleepAfter = position + 12;
                if (sleepAfter > 23) sleepAfter = position - 12;
                MyApplication.putIntPref("sleepAfter", sleepAfter);
                break;

        }

    }

    @Override
    public void onNothingSelected(android.widget.AdapterView<?> parent) {}


    @Override
    protected void onPause() {
        super.onPause();
        // close open ringtone
        if (ringtone != null) ringtone.stop();

    }

    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        RadioGroup rgg = (RadioGroup) view.getParent();


        // Set before the switch, so even a click that is reverted below, or one with no matching
        // case, triggers the start of notifications in onDestroy.
        radioChanged = true;  // mark radio button if was changed (for toggling notifications service on/off)

        switch (view.getId()) {
            case R.id.rb_shownotification_yes:
                // The frame is shown at once on either choice; the next blink cycle hides it and
                // refreshes the labels.
                findViewById(R.id.animation_frame).setVisibility(View.VISIBLE);
                if (checked) {
                    MyApplication.putBooleanPref("showNotifications", true);
                    Notifications.initNotifications();
                    // Code 0 passes the refreshStatusLabels gate, so the labels update at once
                    // after switching on.
                    refreshStatusLabels(0);
                }
                break;
            case R.id.rb_shownotification_no:
                findViewById(R.id.animation_frame).setVisibility(View.VISIBLE);
                if (checked) {
                    MyApplication.putBooleanPref("showNotifications", false);
                    // Switching off calls Notifications.registerForPush rather than
                    // initNotifications.
                    Notifications.registerForPush();
                }
                break;

            case R.id.rb_nearbymagupdates_yes:
                if (checked) {
                    MyApplication.putBooleanPref("notifyMagUpdates", true);
                }
                break;
            case R.id.rb_nearbymagupdates_no:
                if (checked) {
                    MyApplication.putBooleanPref("notifyMagUpdates", false);
                }
                break;

            case R.id.radio_tsunami_yes:
                if (checked) {
                    MyApplication.putBooleanPref("notifyTsunamis", true);
                    AppUtils.toggleVisibility(findViewById(R.id.tsunami_minmax_container), true);
                }
                break;
            case R.id.radio_tsunami_no:
                if (checked) {
                    MyApplication.putBooleanPref("notifyTsunamis", false);
                    AppUtils.toggleVisibility(findViewById(R.id.tsunami_minmax_container), false);
                }
                break;
            case R.id.radio_tsunami_warning:
                if (checked)
                    MyApplication.putIntPref("notifyTsunamisMinLevel", 4);
                break;
            case R.id.radio_tsunami_watch:
                if (checked) MyApplication.putIntPref("notifyTsunamisMinLevel", 3);
                break;
            case R.id.radio_tsunami_unknown:
                if (checked)
                    MyApplication.putIntPref("notifyTsunamisMinLevel", 2);
                break;
            case R.id.radio_tsunami_ok:
                if (checked) MyApplication.putIntPref("notifyTsunamisMinLevel", 1);
                break;

            case R.id.rb_earthquakes_yes:
                if (checked) {
                    MyApplication.putBooleanPref("notifyEarthquakes", true);
                }
                break;
            case R.id.rb_earthquakes_no:
                if (checked) {
                    MyApplication.putBooleanPref("notifyEarthquakes", false);
                }
                break;

            case R.id.rb_volcano_all:
                if (checked)
                    MyApplication.putIntPref("notifyVolcanoType", 0);
                break;
            case R.id.rb_volcano_erupting:
                if (checked)
                    MyApplication.putIntPref("notifyVolcanoType", 1);
                break;
            case R.id.rb_volcano_verified:
                if (checked) {
                    // Without entitlement the stored type stays as it was, and the radio goes back
                    // to "all" for 0 and to "erupting" for any other stored value.
                    if (MyApplication.isEntitled()) {
                        MyApplication.putIntPref("notifyVolcanoType", 2);
                    } else {
                        MyApplication.showUpgradeDialog(this, 1);
                        // restore the previous choice
                        if (MyApplication.getIntPref("notifyVolcanoType")==0) ((RadioButton) rgg.findViewById(R.id.rb_volcano_all)).setChecked(true);
                        else ((RadioButton) rgg.findViewById(R.id.rb_volcano_erupting)).setChecked(true);


                    }
                }
                break;

            case R.id.rb_earthquakes_local_yes:
                if (checked) {
                    MyApplication.putBooleanPref("notifyEarthquakesLocal", true);

                    // The preference is set to true first and set back to false when permission or
                    // location providers are missing; in that case the permission handling starts
                    // and its attempt counter is reset to 0.
                    if (LocationHelper2.hasLocationPermission() && areLocationProvidersEnabled()) {
                        checkLocationEnabled();
                    } else {
                        handleLocationPermission(false, getString(R.string.location_system_access), getString(R.string.location_access_apps));
                        LocationHelper2.locationPermissionAttempts = 0;  // re-allow open dialog again
                        ((RadioGroup) findViewById(R.id.rgg_earthquakeslocal)).check(R.id.rb_earthquakes_local_no);
                        MyApplication.putBooleanPref("notifyEarthquakesLocal", false);
                    }
                    findViewById(R.id.container_earthquakeslocal).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rb_earthquakes_local_no:
                if (checked) {
                    MyApplication.putBooleanPref("notifyEarthquakesLocal", false);
                    findViewById(R.id.container_earthquakeslocal).setVisibility(View.GONE);
                }
                break;

            case R.id.rb_feltquakes_yes:
                if (checked) {
                    // check we have location permission before allowing to switch on
                    if (LocationHelper2.hasLocationPermission()) {
                        checkLocationEnabled();
                        MyApplication.putBooleanPref("notifyFeltQuakes", true);
                    } else {
                        handleLocationPermission(false, getString(R.string.location_system_access), getString(R.string.location_access_apps));
                        LocationHelper2.locationPermissionAttempts = 0;  // re-allow open dialog again
                        ((RadioButton) findViewById(R.id.rb_feltquakes_yes)).setChecked(false);
                        ((RadioButton) findViewById(R.id.rb_feltquakes_no)).setChecked(true);   // go back to no
                        MyApplication.putBooleanPref("notifyFeltQuakes", false);
                    }
                }
                break;
            case R.id.rb_feltquakes_no:
                if (checked) {
                    MyApplication.putBooleanPref("notifyFeltQuakes", false);
                }
                break;

            case R.id.rb_yes:
                if (checked) {
                    // possibility to buy in buy dialog
                    if (!MyApplication.isEntitled()) MyApplication.showUpgradeDialog(this, 1);
                    if (MyApplication.isEntitled()) {
                        MyApplication.putBooleanPref("notifyUnconfQuakes", true);
                    } else {
                        // reset to "no"
                        updateUnconfirmedOption();
                    }
                }
                break;
            case R.id.rb_no:
                if (checked) {
                    MyApplication.putBooleanPref("notifyUnconfQuakes", false);
                }
                break;
            case R.id.rb_notifySound_on:
                if (checked) {
                    MyApplication.putBooleanPref("notifySound", true);
                    findViewById(R.id.container_sound).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rb_notifySound_off:
                if (checked) {
                    MyApplication.putBooleanPref("notifySound", false);
                    findViewById(R.id.container_sound).setVisibility(View.GONE);
                }
                break;
            case R.id.radio_button_alarm:
                if (checked) {
                    MyApplication.putIntPref("notifySoundType", 1);
                    findViewById(R.id.but_choose).setVisibility(View.GONE);
                }
                break;
            case R.id.radio_button_default:
                if (checked) {
                    MyApplication.putIntPref("notifySoundType", 0);
                    findViewById(R.id.but_choose).setVisibility(View.GONE);
                }
                break;
            case R.id.radio_button_custom:
                if (checked) {
                    MyApplication.putIntPref("notifySoundType", 3);
                    findViewById(R.id.but_choose).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rb_notifyVibrate_off:
                if (checked) {
                    MyApplication.putBooleanPref("notifyVibrate", false);
                }
                break;
            case R.id.rb_notifyVibrate_on:
                if (checked) {
                    MyApplication.putBooleanPref("notifyVibrate", true);
                }
                break;
            case R.id.rb_notifyLights_off:
                if (checked) {
                    MyApplication.putBooleanPref("notifyLights", false);
                }
                break;
            case R.id.rb_notifyLights_on:
                if (checked) {
                    MyApplication.putBooleanPref("notifyLights", true);
                }
                break;
            case R.id.rb_quietzone_on:
                if (checked) {
                    MyApplication.putBooleanPref("quietMode", true);
                }
                break;
            case R.id.rb_quietzone_off:
                if (checked) {
                    MyApplication.putBooleanPref("quietMode", false);
                }
                break;

            // These two cases do not look at "checked", unlike the others.
            case R.id.rb_pushy_no:
                MyApplication.putBooleanPref("usePushy", false);
                break;
            case R.id.rb_pushy_yes:
                // premium alerts screen if not available
                if (!MyApplication.hasProSubscription()) {
                    ((RadioButton) findViewById(R.id.rb_pushy_no)).setChecked(true);
                    ((RadioButton) findViewById(R.id.rb_pushy_yes)).setChecked(false);
                    Intent intent = new Intent(ActivitySettingsNotify.this, ActivityPremiumAlerts.class);
                    startActivity(intent, null);
                } else {
                    MyApplication.putBooleanPref("usePushy", true);
                }
                break;

        }


    }




    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, so state changed in other screens (subscription,
        // permissions, location providers) is shown again here.
        updatePushyChoice();

        // show hint while notifications are not permitted
        if (!LocationActivity.hasNotificationPermission()) {
            // The permission hint stays up until notifications are allowed, and is checked again
            // on each resume.
            findViewById(R.id.container_notification_permission).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.container_notification_permission).setVisibility(View.GONE);
        }


        // go to premium alerts dialog
        TextView tv_coupon_code = (TextView) findViewById(R.id.tv_coupon_code);
        // With a pro subscription the coupon label is shown and opens the premium alerts screen.
        if (MyApplication.hasProSubscription()) {
            tv_coupon_code.setVisibility(View.VISIBLE);
            tv_coupon_code.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivitySettingsNotify.this, ActivityPremiumAlerts.class);
                    startActivity(intent, null);
                }
            });
        } else {
            tv_coupon_code.setVisibility(View.GONE);
        }

        // Location settings
        final View mLocationDisabledLayout = findViewById(R.id.location_disabled_layout);

        // show hint when location providers are disabled
        if (!areLocationProvidersEnabled()) {
            // With providers off, tapping the hint opens the system location settings.
            mLocationDisabledLayout.setVisibility(View.VISIBLE);
            mLocationDisabledLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ActivitySettingsNotify.this.
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
        } else {
            mLocationDisabledLayout.setVisibility(View.GONE);
        }

        updateUnconfirmedOption();

        // Without entitlement, a tap anywhere on the faded unconfirmed block opens the upgrade
        // dialog.
        if (!MyApplication.isEntitled()) {
            View upgradeOverlay = findViewById(R.id.unconfirmed_container);
            upgradeOverlay.setOnClickListener(this::onUpgradeClicked);
        }


    }


}
