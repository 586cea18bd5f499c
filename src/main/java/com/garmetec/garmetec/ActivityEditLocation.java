/*
 * Screen for editing one location: the map centre chooses its point, one seek bar sets the radius,
 * and two more set the minimum magnitudes stored by setMinMag and setMinMagList. onCreate loads
 * the location by id or builds one from intent extras, wires every control and starts the map
 * asynchronously. onMapReady later adds a shaded circle that follows the camera target, and
 * refreshLabels keeps the circle and label texts in step with the location. Changes go into the
 * shared location object as each gesture ends, and the radius dialog listeners read this
 * activity's package-private fields directly.
 */
package com.garmetec.garmetec;

import app.activity.BaseActivity;
import app.activity.LocationDialogs;
import app.activity.LocationHelper2;
import app.activity.QuakeConfig;
import app.data.Location2;
import app.data.LocationCache;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class ActivityEditLocation extends BaseActivity implements OnMapReadyCallback, DialogInterface.OnDismissListener {

    /**
     * Never null once onCreate has run: it is either loaded by id or created from intent extras.
     */
    Location2 location = null;
    private AppMapView mapView;
    private GoogleMap map;
    Circle circle;
    /**
     * Read once when the activity is constructed; distanceUnit and maxRadius derive from it, so a
     * preference change only shows in a new instance.
     */
    final boolean useMiles = MyApplication.getBoolPref("unitsMiles");

    final String distanceUnit = useMiles ? "mi" : "km";
    /**
     * Radius bounds are in the selected unit: 10 to 2000 miles or 10 to 3000 km. The radius dialog
     * listeners write 10 as a literal instead of reading this field.
     */
    private final int minRadius = 10;
    final int maxRadius = useMiles ? 2000 : 3000;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // An id of 0 or less, including a missing extra, means a new location. A load that returns
        // null also falls through to creating one.
        long id = getIntent().getLongExtra("id", 0);
        if (id > 0) {
            location = Location2.loadById(id);
        }
        if (location == null) {
            location = new Location2();
            location.name = getIntent().getStringExtra("name");
            // Missing coordinate extras default to the position LocationHelper2 currently reports.
            location.lat = getIntent().getDoubleExtra("lat", LocationHelper2.getLatitude());
            location.lon = getIntent().getDoubleExtra("lon", LocationHelper2.getLongitude());
        }

        setContentView(R.layout.activity_edit_location);

        Button ok = (Button) findViewById(R.id.btnSave);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The map centre is the chosen point, so it overwrites lat/lon before saving. If
                // the map is not ready yet, the intent or loaded coordinates are kept.
                if (map != null) {
                    location.lat = map.getCameraPosition().target.latitude;
                    location.lon = map.getCameraPosition().target.longitude;
                }
                LocationDialogs.onLocationSaved(ActivityEditLocation.this, location);
                finish();
            }
        });
        Button cancel = (Button) findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        final Button btnCoords = (Button) findViewById(R.id.btnCoordinates);
        btnCoords.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCoordinatesDialog(location);
            }
        });

        mapView = (AppMapView) findViewById(R.id.edit_map);

        // The map view's lifecycle is driven by hand here, and onPause, onResume and onDestroy
        // forward to it later. getMapAsync calls onMapReady once the map exists.
        MapsInitializer.initialize(this);
        mapView.onCreate(null);
        mapView.onResume();
        mapView.getMapAsync(this);

        // Clamps the stored radius into [minRadius, maxRadius] so the log-scale bar can show it;
        // for example, 5000 km is stored as 3000.
        if (location.effectiveMaxDist(useMiles) < minRadius) {
            location.setMaxDist(minRadius);
        } else if (location.effectiveMaxDist(useMiles) > maxRadius) {
            location.setMaxDist(maxRadius);
        }


        SeekBar distanceBar = (SeekBar) findViewById(R.id.distanceBar);

        // Rounded to whole units for the label. The bar maps this value logarithmically using the
        // same 10000 scale argument that logScaleInverse gets below.
        int maxDistVal = (int) Math.round(location.effectiveMaxDist(useMiles));
        distanceBar.setProgress(AppUtils.logScaleInterpolate(maxDistVal, minRadius, maxRadius, 10000));

        TextView maxdistLabel = (TextView) findViewById(R.id.lblDistance);
        TextView maxRadiusLabel = (TextView) findViewById(R.id.lblMag10);

        maxRadiusLabel.setText(maxRadius + " " + distanceUnit);
        maxdistLabel.setText(maxDistVal + " " + distanceUnit);

        distanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every drag step: converts progress back to a distance in display units
                // and resizes the circle live without storing anything.
                int progressLog = AppUtils.logScaleInverse(seekBar.getProgress(), minRadius, maxRadius, 10000);
                int progressKm = progressLog;
                // The circle radius is multiplied by 1000, so miles are turned into kilometres
                // first; for example, 100 mi gives round(160.9344) = 161, a 161000 m radius.
                if (useMiles) {
                    progressKm = (int) (Math.round(progressLog * 1.609344));
                }

                TextView distance = (TextView) findViewById(R.id.lblDistance);
                distance.setText(progressLog + " " + distanceUnit);

                if (circle != null) {
                    circle.setRadius(progressKm * 1000.0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is stored only on release. The distance passed to setMaxDist is in the
                // display unit, the same one shown in the label.
                int maxDistKm = AppUtils.logScaleInverse(seekBar.getProgress(), minRadius, maxRadius, 10000);
                location.setMaxDist(maxDistKm);
            }

        });
        // Tapping the distance label opens a dialog to type an exact radius.
        maxdistLabel.setOnClickListener(new RadiusEditClickListener(this, distanceBar));

        final SeekBar seekMag = (SeekBar) findViewById(R.id.magBar);
        final TextView magLabel = (TextView) findViewById(R.id.lblMagnitude);
        final TextView lblMag0 = (TextView) findViewById(R.id.lblMag_0);

        // The bar starts at the pro threshold for every user; non-entitled users are pushed back
        // up when they release it.
        final double minMag = QuakeConfig.proMinMagThreshold;

        lblMag0.setText(String.format(Locale.US, "%.1f", minMag));
        // If minMag were 2.5, the bar would have round(45.0) = 45 steps.
        seekMag.setMax((int) Math.round((7 - minMag) * 10));  // one step per 0.1 magnitude, up to 7
        
        // Also compute correct effective min
        double effectiveMinMag = Math.max(minMag, Math.min(7, location.effectiveMinMag()));
        // Update seekMag based on the corrected value
        int progress = AppUtils.getTenthsDifference(effectiveMinMag, minMag);
        // Clamping keeps the initial progress within 0..max whatever getTenthsDifference returns.
        seekMag.setProgress(Math.max(0, Math.min(seekMag.getMax(), progress)));
        AppUtils.setMagnitudeText(magLabel, effectiveMinMag, false);
        AppUtils.applyMagnitudeAlpha(magLabel, effectiveMinMag);

        seekMag.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar s) {
                // On release, progress becomes a magnitude clamped to [minMag, 7]. For users who
                // are not entitled, anything below the free threshold is raised to it and the
                // upgrade dialog is shown.
                double mag = AppUtils.addTenths(s.getProgress(), minMag);
                // Clamp to the allowed range
                mag = Math.max(minMag, Math.min(7, mag));
                if (!MyApplication.isEntitled()) {
                    if (mag < QuakeConfig.freeMinMagThreshold) {
                        mag = QuakeConfig.freeMinMagThreshold;
                        MyApplication.showUpgradeDialog(ActivityEditLocation.this, 1);
                    }
                }
                location.setMinMag(mag);

                // Reset the seek bar
                mag = location.effectiveMinMag();
                // After storing, the bar and label are rebuilt from effectiveMinMag, so the user
                // sees exactly what the location kept.
                mag = Math.max(minMag, Math.min(7, mag));
                // Update seekMag based on the corrected value
                int progress = AppUtils.getTenthsDifference(mag, minMag);
                s.setProgress(Math.max(0, Math.min(s.getMax(), progress)));
                AppUtils.setMagnitudeText(magLabel, mag, false);
                AppUtils.applyMagnitudeAlpha(magLabel, mag);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Preview only: the label follows the drag, and nothing is stored until
                // onStopTrackingTouch.
                double mag = AppUtils.addTenths(progress, minMag);
                AppUtils.setMagnitudeText(magLabel, mag, false);
                AppUtils.applyMagnitudeAlpha(magLabel, mag);
            }
        });

        // Seek/Label for Min Mag List
        final SeekBar seekMagList = (SeekBar) findViewById(R.id.minList);
        final TextView magMinList = (TextView) findViewById(R.id.lblMagnitudeMinList);

        // The list bar's origin is 0, so it has 70 steps of 0.1 up to 7.
        final double minMagList = 0;

        seekMagList.setMax((int) Math.round((7 - minMagList) * 10));  // one step per 0.1 magnitude, up to 7

        // Also compute correct effective min
        double effectiveMinMagList = Math.max(minMagList, Math.min(7, location.effectiveMinMagList()));
        // Update seekMag based on the corrected value
        int progressMinList = AppUtils.getTenthsDifference(effectiveMinMagList, minMagList);
        seekMagList.setProgress(Math.max(0, Math.min(seekMagList.getMax(), progressMinList)));
        AppUtils.setMagnitudeText(magMinList, effectiveMinMagList, false);
        AppUtils.applyMagnitudeAlpha(magMinList, effectiveMinMagList);

        seekMagList.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar s) {
                // On release the value is clamped up to Location2.altLimit, not to the bar's 0
                // origin, so low bar positions are stored at that limit. Non-entitled users are
                // further raised to Location2.baseLimit and shown the upgrade dialog.
                double mag = AppUtils.addTenths(s.getProgress(), minMagList);
                // Clamp to the allowed range
                mag = Math.max(Location2.altLimit, Math.min(7, mag));
                if (!MyApplication.isEntitled()) {
                    if (mag < Location2.baseLimit) {
                        mag = Location2.baseLimit;
                        MyApplication.showUpgradeDialog(ActivityEditLocation.this, 1);
                    }
                }
                location.setMinMagList(mag);

                // Reset the seek bar
                mag = location.effectiveMinMagList();
                // Re-reads the stored value and snaps the bar to it, using 0 as origin to match
                // minMagList.
                mag = Math.max(0, Math.min(7, mag));
                // Update seekMag based on the corrected value
                int progressMinList = AppUtils.getTenthsDifference(mag, 0);
                s.setProgress(Math.max(0, Math.min(s.getMax(), progressMinList)));
                AppUtils.setMagnitudeText(magMinList, mag, false);
                AppUtils.applyMagnitudeAlpha(magMinList, mag);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Live label preview from origin 0; storing waits for release.
                double mag = AppUtils.addTenths(progress, 0);
                AppUtils.setMagnitudeText(magMinList, mag, false);
                AppUtils.applyMagnitudeAlpha(magMinList, mag);
            }
        });
        // Fills the name label and the magnitude range texts, and the circle once the map exists.
        refreshLabels();
    }

    @Override
    public void onDestroy() {
        // Preferences are flushed first, before the map references are released.
        MyApplication.savePreferences();

        if (circle != null) {
            circle = null;
        }
        // map.clear removes the circle from the map; nulling map and mapView drops this activity's
        // references to them.
        if (map != null) {
            map.clear();
            map = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Redraws the labels when a dialog that reports to this listener closes, since it may have
        // changed the location.
        refreshLabels();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        // The location cache is rebuilt on every pause, including when the screen is left through
        // Cancel.
        LocationCache.rebuildLocationCache(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        refreshLabels();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);

        LatLng center = null;
        // location is always set by onCreate, so this branch applies and the camera opens on the
        // location at zoom 6.
        if (location != null) {
            center = new LatLng(location.lat, location.lon);
        } else {
            if (location.lat != 0 && location.lon != 0) {
                center = new LatLng(location.lat, location.lon);
            } else if (LocationHelper2.hasGoogleFix) {
                center = new LatLng(MyApplication.getDoublePref("lastLat"), MyApplication.getDoublePref("lastLon"));
            }
        }
        if (center != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 6.0f));
        }

        // map is assigned before the circle is added, so wherever circle is non-null, map is too.
        map = googleMap;

        double maxKm = location.maxDistInUnits(useMiles);

        boolean enabled = location.alertOn;
        boolean visible = enabled;
        // The circle is centred on the camera target rather than the stored coordinates, and its
        // radius in metres is the stored distance times 1000. Here it is visible only when alertOn
        // is set, while refreshLabels later also shows it when showInList is set.
        circle = map.addCircle(new CircleOptions()
                .center(map.getCameraPosition().target)
                .radius(maxKm * 1000)
                .strokeWidth(0.0f)
                .fillColor(0x22000000)
                .visible(visible)
        );

        // keep the circle centred on the camera target
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            // Recentring when the camera comes to rest keeps the circle on the point that Save
            // will store.
            @Override
            public void onCameraIdle() {
                circle.setCenter(map.getCameraPosition().target);
            }
        });

    }

    /**
     * Can run before the map is ready; the circle block is skipped until onMapReady has added it.
     */
    public void refreshLabels() {

        TextView name = (TextView) findViewById(R.id.lblLocation);
        name.setText(location.name);

        // A new click listener is set on every refresh and replaces the previous one.
        name.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LocationDialogs.showEditNameDialog(ActivityEditLocation.this, location, 1);
            }
        });

        if (circle != null) {
            double maxDistKm = location.maxDistInUnits(useMiles);
            circle.setRadius(maxDistKm * 1000.0);
            circle.setCenter(map.getCameraPosition().target);
            boolean visible = location.alertOn || location.showInList;
            circle.setVisible(visible);
        }

        // The range texts show the free-tier minimums unless the user is entitled.
        double minMag = QuakeConfig.freeMinMagThreshold;
        double minMagList = Location2.baseLimit;

        if (MyApplication.isEntitled()) {
            minMag = QuakeConfig.proMinMagThreshold;
            minMagList = Location2.altLimit;
        }

        // The ###MIN### and ###MAX### markers are replaced in the label's current text, so only
        // the first call finds them and later calls leave the text unchanged. The maximum is
        // written by Double.toString(7), as "7.0".
        TextView label1 = (TextView) findViewById(R.id.seekMagLabel);
        String msg1 = label1.getText().toString();
        msg1 = msg1.replace("###MIN###", Double.toString(minMag));
        msg1 = msg1.replace("###MAX###", Double.toString(7));
        label1.setText(msg1);

        TextView label2 = (TextView) findViewById(R.id.seekListLabel);
        String msg2 = label2.getText().toString();
        msg2 = msg2.replace("###MIN###", Double.toString(minMagList));
        msg2 = msg2.replace("###MAX###", Double.toString(7));
        label2.setText(msg2);
    }

    /**
     * Opens a dialog for typing coordinates, prefilled from the map centre, which is first copied
     * into the location.
     */
    private void showCoordinatesDialog(final Location2 location) {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.title_change_location);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_coordinates, null);
        dialog.setContentView(layout);

        final EditText latText = (EditText) layout.findViewById(R.id.txtLatitude);
        final EditText lonText = (EditText) layout.findViewById(R.id.txtLongitude);

        if (map != null) {
            location.lat = map.getCameraPosition().target.latitude;
            location.lon = map.getCameraPosition().target.longitude;
        }

        // Rounded to two decimals for display, e.g. 47.6789 → 4767.89 → 4768 → 47.68.
        double lat = Math.round(location.lat * 100.0) / 100.0;
        double lon = Math.round(location.lon * 100.0) / 100.0;
        latText.setText(Double.toString(lat));
        lonText.setText(Double.toString(lon));

        // cancel button
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // ok button
        Button b1 = (Button) dialog.findViewById(R.id.btnSave);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invalid text in either field shows a toast and returns early, leaving the dialog
                // open.
                if (!LocationDialogs.isValidCoordinate(ActivityEditLocation.this, latText.getText().toString(), 2) ||
                        !LocationDialogs.isValidCoordinate(ActivityEditLocation.this, lonText.getText().toString(), 3)) {
                    MyApplication.showToast(getString(R.string.invalid_value), 2000);
                    return;
                }
                location.lat = AppUtils.toDouble(latText.getText().toString());
                location.lon = AppUtils.toDouble(lonText.getText().toString());
                if (map != null) {
                    // Moving the camera keeps the map centre equal to the new coordinates, since
                    // the main Save reads the centre back.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.lat, location.lon), 6.0f));
                }
                // Unlike the main Save button, this stores the location without finishing the
                // activity.
                LocationDialogs.onLocationSaved(ActivityEditLocation.this, location);
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
