/*
 * Static helpers for location screens: a rename dialog, a prompt to turn on notifications, a
 * magnitude notice, feedback after saving, and range checks on typed values. Both dialogs wrap
 * their button handler in SafeClickListener and call attachTo after show, so the handler is
 * dropped once the window detaches. onLocationSaved saves the location, rebuilds the location
 * cache and shows a toast, and may then show the pro toast or the notification prompt. Limits come
 * from QuakeConfig, and entitlement and preferences are read through MyApplication.
 */
package app.activity;

import app.data.LocationCache;
import app.data.Location2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.garmetec.garmetec.ActivityEditLocation;
import com.garmetec.garmetec.ActivityLocations;
import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

import java.util.Locale;

public abstract class LocationDialogs {

	public static String newline = "\n";
	public static String sectionSign = "§";

	public static void showProToast() {
		MyApplication.showToast(MyApplication.getInstance().getString(R.string.pro_show_list_alert), 4000);
    }

	/**
	 * mode picks the screen to refresh after saving: 1 casts activity to ActivityEditLocation, 0
	 * to ActivityLocations, and any other value only saves. The activity must be of the class its
	 * mode casts to.
	 */
	public static void showEditNameDialog(final Activity activity, final Location2 location, final int mode) {

		final EditText input = new EditText(activity);
		input.setText(location.name);
		input.setInputType(InputType.TYPE_CLASS_TEXT);

		SafeClickListener listener = SafeClickListener.of(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					location.name = input.getText().toString();
					Location2.save(location);
					if(mode == 1) {
						((ActivityEditLocation)activity).refreshLabels();
					}
					else if(mode == 0) {
						((ActivityLocations)activity).refreshList();
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					//Cancel clicked
					break;
				}
			}
		});
		final Dialog dlg = new AlertDialog.Builder(activity, MyApplication.getDialogTheme(activity))
		.setTitle(R.string.new_name)
		.setView(input)
		.setPositiveButton(R.string.OK, listener)
		.setNegativeButton(R.string.cancel, null)
		.create();
		dlg.show();
		
		// After this, a click on a detached dialog reaches nobody.
		listener.attachTo(dlg);
	}
	
	public static void showNotificationPrompt(final Activity activity) {
		String msg = activity.getString(R.string.local_notification_prompt);

		SafeClickListener listener = SafeClickListener.of(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					MyApplication.putBooleanPref("showNotifications", true);
					MyApplication.putBooleanPref("notifyEarthquakes", false);
					Notifications.initNotifications();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					//Cancel clicked
					break;
				}
			}
		});
		final Dialog dlg = new AlertDialog.Builder(activity, MyApplication.getDialogTheme(activity))
		.setTitle(R.string.notifications)
		.setMessage(msg)
		.setPositiveButton(R.string.go_to_preferences, listener)
		.setNegativeButton(R.string.not_now, null)
		.create();
		dlg.show();
		
		listener.attachTo(dlg);
	}
	
	/**
	 * A null msg falls back to the generic text. Placeholders are filled with one decimal under
	 * Locale.US, so the mark is a dot: "3.0" and "1.5" in a non-free build.
	 */
	public static void showMinMagInfo(Activity activity, String msg) {
		
		if(msg == null) {
			msg = activity.getString(R.string.mag_below_free_alert);
		}
		
		msg = msg.replace("###MINMAG_FREE###", String.format(Locale.US, "%.1f", QuakeConfig.freeMinMagThreshold));
		msg = msg.replace("###MINMAG_PRO###", String.format(Locale.US, "%.1f", QuakeConfig.proMinMagThreshold));

		MyApplication.showMessage(activity, msg);
	}
	
	public static void onLocationSaved(Activity activity, Location2 loc) {
		Location2.save(loc);
		LocationCache.rebuildLocationCache(activity);
    	// A positive rowId picks the "updated" message; otherwise the "added" message is shown.
    	if(loc.rowId > 0) {
    		MyApplication.showToast(activity.getString(R.string.loc_updated), 1000);
    	}
    	else {
    		MyApplication.showToast(activity.getString(R.string.loc_added), 1000);
    	}
		if(!MyApplication.isEntitled()) {
			// For non-entitled users the pro toast appears when the maxAge preference exceeds
			// 86,400 (24*3600), the effective list magnitude is below 3, and the location shows in
			// the list.
			if(MyApplication.getIntPref("maxAge") > 24*3600 && loc.effectiveMinMagList(false) < 3 && loc.showInList) {
				showProToast();
			}
		}
		// Prompts only when this location has alerts on while notifications are still off.
		if(loc.alertOn && !MyApplication.getBoolPref("showNotifications")){
			showNotificationPrompt(activity);
		}
	}

	/**
	 * type selects the check. 0 passes from QuakeConfig.getMinMagnitude() up to 7, and a
	 * non-entitled user below the free threshold also sees the notice. 4 checks from the Location2
	 * limit up to 7. 1 needs 10 to 2000 with miles or 3000 otherwise, so 2500 passes only without
	 * miles. 2 and 3 need an absolute value strictly below 90 and 180, so "-89.5" passes type 2
	 * and "90" fails. Any other case returns false.
	 */
	public static boolean isValidCoordinate(final Activity activity, final String str, final int type) {
		double dval = AppUtils.toDouble(str);
		boolean isPro = MyApplication.isEntitled();
		boolean useMi = MyApplication.getBoolPref("unitsMiles");
		if(type == 0) { //Magnitude
			if(dval >= QuakeConfig.getMinMagnitude()&& dval <= 7) {
				return true;
			}
			else {
				if(dval < QuakeConfig.freeMinMagThreshold && !isPro) {
					showMinMagInfo(activity, activity.getString(R.string.mag_below_free));
				}
				
			}
		}
		if(type == 4) {
			if(dval >= (isPro ? Location2.altLimit : Location2.baseLimit) && 
					dval <= 7) {
				return true;
			}
			else {
				return false;
			}
		}
		if(type == 1 && (dval >= 10) && dval <= (useMi ? 2000 : 3000)) {
			return true;
		}
		if(type == 2) {
			if(Math.abs(dval) < 90) {
				return true;
			}
			else {
				return false;
			}
		}
		if(type == 3) {
			if(Math.abs(dval) < 180) {
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}
}
