/*
 * Gates location and notification features of an activity on runtime permissions and enabled
 * location providers, and prompts the user through system permission requests or dialogs when
 * something is missing. handleLocationPermission chooses between a direct system request, a
 * rationale dialog and a settings dialog using a stored timestamp preference. Both dialogs lead
 * back either into a permission request or into system settings. ensureProvidersEnabled shows a
 * dialog that leads to location source settings and throttles repeated forced prompts through
 * lastPromptTime. Permission answers arrive in onRequestPermissionsResult, where request code 0
 * starts location updates and code 1 stores the notification preference.
 */
package com.garmetec.garmetec;

import app.activity.LocationHelper2;
import app.activity.Notifications;
import app.activity.SafeClickListener;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public abstract class LocationActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Wall-clock millis of the last providers dialog; ensureProvidersEnabled reads it only for
	 * forced calls, to suppress repeats within 30 seconds.
	 */
	private long lastPromptTime = 0;

	/**
	 * Below API 33 there is no runtime notification permission, so the app-level
	 * notifications-enabled switch is checked instead; from API 33 the POST_NOTIFICATIONS grant
	 * decides. It uses the application context, so it works without an activity.
	 */
	public static boolean hasNotificationPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return NotificationManagerCompat.from(MyApplication.getInstance()).areNotificationsEnabled();
		} else {
			return ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.POST_NOTIFICATIONS)
					== PackageManager.PERMISSION_GRANTED;
		}
	}

	private void showPermissionDialog(String message, String title) {
		SafeClickListener onClick = SafeClickListener.of(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positive requests both location permissions with request code 0, which
				// onRequestPermissionsResult handles; negative only closes the dialog.
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// request permission (pass request code to receive result)
						ActivityCompat.requestPermissions(LocationActivity.this,
								new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
								0);
						dialog.dismiss();
						break;
				}
			}
		});

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, MyApplication.getDialogTheme(this)).setMessage(message)
				.setPositiveButton(getString(R.string.advanced_btn_ok), onClick).setNegativeButton(getString(R.string.menu_cancel), onClick);
		if (!TextUtils.isEmpty(title)) {
			dialogBuilder.setTitle(title);
		}
		Dialog dialog = dialogBuilder.create();
		dialog.show();
		onClick.attachTo(dialog);
	}

	private void showSettingsDialog(String message, String title) {
		SafeClickListener onClick = SafeClickListener.of(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					default:
						dialog.dismiss();
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// The rationale flag stays true while the user can still be asked, so the
						// request is retried through promptLocationPermission; when it is false
						// after earlier asks, the system no longer shows the request and only app
						// settings can grant it.
						if (ActivityCompat.shouldShowRequestPermissionRationale(LocationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
								|| ActivityCompat.shouldShowRequestPermissionRationale(LocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
							promptLocationPermission(false);
						} else {
							// permission forbidden forever: show settings
							final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							// The "package:" URI selects this app's own details page in system
							// settings.
							i.setData(Uri.parse("package:" + getPackageName()));
							startActivity(i);
						}
						break;
				}
			}
		});

		// The negative button has no listener, so cancelling only dismisses the dialog.
		Dialog dialog = new AlertDialog.Builder(this, MyApplication.getDialogTheme(this)).setMessage(message).setTitle(title)
				.setPositiveButton(getString(R.string.advanced_btn_ok), onClick).setNegativeButton(getString(R.string.menu_cancel), null).create();
		dialog.show();
		onClick.attachTo(dialog);
	}


	/**
	 * A forced check: a repeat call within 30 seconds of the last dialog returns without showing
	 * another.
	 */
	public void checkLocationEnabled() {
		ensureProvidersEnabled(true);
	}

	/**
	 * Request location permission with the default rationale text.
	 */
	public void requestLocationPermission() {
		handleLocationPermission(true, "", "");
	}

	/**
	 * Request permission or show a dialog leading to the app settings.
	 */
	public void promptLocationPermission(boolean text) {
		handleLocationPermission(text, getString(R.string.location_permission_rationale), "");
	}

	/**
	 * Request location permissions, show dialog if no permission.
	 */
	public void handleLocationPermission(boolean forceRequest, String dialogText, String dialogTitle) {

		boolean locationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean coarseGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		// Holding either fine or coarse permission counts as granted, so in that case nothing is
		// shown or stored.
		if (!locationGranted && !coarseGranted) {

			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);

			// Any positive stored timestamp means a request was made before; the value is only
			// compared against zero, never against an age.
			boolean recentlyShown = MyApplication.getLongPref("lastLocationPermission") > 0;
			// forceRequest replaces any caller text with the default rationale, as does an empty
			// text; only a non-forced call with its own text keeps it.
			if (forceRequest || TextUtils.isEmpty(dialogText)) {
				dialogText = getString(R.string.location_permission_rationale);
			}

			// The first request goes straight to the system. Later ones show the rationale dialog
			// while the system still allows asking, and the settings dialog otherwise. The
			// timestamp written afterwards is what sends every later call past this first branch.
			if (!recentlyShown) {
				// never asked before: show the system request directly
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 0);
			} else if (showRationale) {
				showPermissionDialog(dialogText, dialogTitle);
			} else {
				showSettingsDialog(dialogText, dialogTitle);
			}

			// remember when the permission was last asked for
			MyApplication.putLongPref("lastLocationPermission", System.currentTimeMillis());
		}
	}

	/**
	 * A request is made only from API 33, with request code 1; on earlier versions there is
	 * nothing to request at runtime and the call does nothing.
	 */
	public void requestNotificationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

			boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
			}
		}
	}

	/**
	 * Check permission and providers, start location updates when both are available.
	 */
	public boolean ensureLocationReady() {
		// Permission is checked before providers, so at most one dialog appears per call; updates
		// start only when both pass, and the return value tells the caller whether they did.
		if (!LocationHelper2.hasLocationPermission()) {
			handleLocationPermission(
					false,
					getString(R.string.error_location_permission),
					getString(R.string.button_repair));
			return false;
		}
		if (!ensureProvidersEnabled(false)) {
			return false;
		}
		LocationHelper2.startLocationUpdates();
		return true;
	}

	public enum LocationStatus {
		READY,
		NO_PERMISSION,
		PROVIDERS_OFF
	}

	public LocationStatus getLocationStatus() {
		boolean hasPermission = LocationHelper2.hasLocationPermission();
		boolean providersEnabled = areLocationProvidersEnabled();

		// Missing permission wins over disabled providers: no permission with providers off yields
		// NO_PERMISSION.
		if (hasPermission && providersEnabled) return LocationStatus.READY;
		if (!hasPermission) return LocationStatus.NO_PERMISSION;
		return LocationStatus.PROVIDERS_OFF;
	}

	public boolean ensureProvidersEnabled(boolean forceEnable) {
		if (!areLocationProvidersEnabled()) {

			// Example: last prompt at 100000 ms and now 120000 ms gives 100000 > 90000, so a
			// forced call returns false silently; at 131000 ms the window has passed and the
			// dialog shows again. Non-forced calls always show it.
			if (forceEnable && lastPromptTime > System.currentTimeMillis() - 30000) {
				return false;
			}
			// Set for every dialog shown, forced or not, so a non-forced prompt also starts the
			// 30-second window for later forced calls.
			lastPromptTime = System.currentTimeMillis();

			SafeClickListener onClick = SafeClickListener.of(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
					dialog.dismiss();
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(this, MyApplication.getDialogTheme(this)).setMessage(R.string.activity_disabled).setTitle(
					R.string.advanced_location_disabled)
					.setPositiveButton(getString(R.string.advanced_btn_ok), onClick).setNegativeButton(getString(R.string.menu_cancel), null);

			AlertDialog dialog = builder.create();
			dialog.show();
			onClick.attachTo(dialog);

			return false;
		}
		return true;
	}

	/**
	 * Either the GPS or the network provider being enabled counts as enabled; each query is
	 * wrapped separately, so an exception on one provider only treats that one as off.
	 */
	public boolean areLocationProvidersEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = false;
		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception _ignored) {
		}
		boolean networkEnabled = false;
		try {
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception _ignored) {
		}
		return gpsEnabled || networkEnabled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items consumed by the base class are not handled again here.
		if (super.onOptionsItemSelected(item)) return true;
		//This uses the imported MenuItem from android.view, not support library
		switch (item.getItemId()) {

			case R.id.menu_report:
				LocationHelper2.startLocationUpdates();

				// Without a fix, the report opens only when permission is held and providers are
				// on; each failing check shows its dialog and stops before openShakingReport.
				if (!LocationHelper2.hasGoogleFix) {
					boolean handleFix = true;
					if (!LocationHelper2.hasLocationPermission()) {
						handleFix = false;
						showSettingsDialog(
								getString(R.string.error_location_permission),
								getString(R.string.button_repair));
					} else if (!ensureProvidersEnabled(false)) {
						return false;
					}
					if (!handleFix) {
						return false;
					}
				}
				openShakingReport();
				break;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		boolean notificationsEnabled = false;
		switch (requestCode) {
			case 0: // Location
				// Only the first result is read, which in the location requests here is
				// ACCESS_COARSE_LOCATION; a grant initialises location with the application
				// context before starting updates. An empty result array, as from an interrupted
				// request, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					LocationHelper2.initLocation(getApplicationContext());
					LocationHelper2.startLocationUpdates();
				} else {
					LocationHelper2.hasGoogleFix = false;
				}
				// The location answer leaves the notification preference unchanged.
				return;
			case 1: // Notification
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					notificationsEnabled = true;
				}
				break;
			default:
				return;
		}

		// Any notification answer other than a grant, including an empty result, stores false.
		if (notificationsEnabled) {
			MyApplication.putBooleanPref("showNotifications", true);
			Notifications.initNotifications();
		} else {
			MyApplication.putBooleanPref("showNotifications", false);
		}
	}
}
