package com.garmetec.garmetec;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class MaxDistanceConfirmListener implements View.OnClickListener {
	final AlertDialog dialog;
	final EditText answer;
	final MaxDistanceClickListener listener;
	// Notify screen (MaxDistanceDialogOpener on ActivitySettingsNotify, pref notifyMaxDist); null
	// on the filter screen (MaxDistanceClickListener on ActivityEQFilter, pref maxDistance).
	final EditText text;
	final MaxDistanceDialogOpener opener;

	MaxDistanceConfirmListener(MaxDistanceClickListener listener, EditText answer, AlertDialog dialog) {
		this.listener = listener;
		this.answer = answer;
		this.dialog = dialog;
		this.text = answer;
		this.opener = null;
	}

    MaxDistanceConfirmListener(MaxDistanceDialogOpener opener, EditText text, AlertDialog dialog) {
        this.opener = opener;
        this.text = text;
        this.dialog = dialog;
        this.answer = text;
        this.listener = null;
    }

	/**
	 * Reads out the edited entry and stores the new maximum distance. Then dismisses
	 * the dialog box.
	 * 
	 * @param v
	 *            the clicked button of the dialog box
	 */
	@Override
	public void onClick(View v) {
		if (opener != null) {
			onNotifyMaxDistanceClick();
			return;
		}
		int value = AppUtils.toInt(answer.getText().toString());
		// The limits are in the display unit. Out-of-range values only show a toast and keep the
		// dialog open.
		if ((value < listener.activity.MAX_DISTANCE_MIN || value > listener.activity.MAX_DISTANCE_MAX)) {
			MyApplication.showToast(listener.activity.getString(R.string.not_valid_value), 2000);
		} else {
			listener.seekSeeBar.setProgress(AppUtils.logScaleInterpolate(value, listener.activity.MAX_DISTANCE_MIN, listener.activity.MAX_DISTANCE_MAX, 10000));
			int distance = value;
			// The slider and label use the typed value, but the stored value is km. Example: 100
			// mi is stored as 161 km (160.93, rounded).
			if (listener.activity.useMiles) {
        	    distance = (int) Math.round(distance * 1.609344);
			}
					
            TextView mapViewMaxDistance = listener.activity.detailView.findViewById(R.id.textViewMaxDistance);
            mapViewMaxDistance.setText(value + " " + listener.activity.DISTANCE_UNIT);
			    
		    MyApplication.putIntPref("maxDistance", distance);
            dialog.dismiss();
		}
	}

    /**
     * Validates the typed distance, moves the slider, updates the label and saves the value in km.
     */
    private void onNotifyMaxDistanceClick() {
        // The code in this method will be executed when we touch the positive button
        final int value = AppUtils.toInt(text.getText().toString());
        // Out-of-range values show a toast and return, so the dialog stays open for correction.
        if (value < opener.activity.minDistance || value > opener.activity.maxDistance) {
            MyApplication.showToast(opener.activity.getString(R.string.not_in_range_distance), 2000);
            return;
        }

        // 10000 must equal maxLim in ActivitySettingsNotify.
        final int minV = AppUtils.logScaleInterpolate(value, opener.activity.minDistance, opener.activity.maxDistance, 10000);
        opener.bar.setProgress(minV);    // map "real" value to slider
        // e.g. 1000 mi is stored as round(1609.344) = 1609 km.
        final int minVKM = opener.activity.unitsMiles ? (int) Math.round(value * 1.609344) : value;
        // update label
        final TextView tv_maxDistance = (TextView) opener.activity.findViewById(R.id.tv_maxDistance);
        // Set after setProgress, whose onProgressChanged writes the label from the rounded log
        // mapping, so the exact typed number is what remains.
        tv_maxDistance.setText(value + " " + opener.activity.unitLabel);  // number mapped
        MyApplication.putIntPref("notifyMaxDist", minVKM);  // value in km
        dialog.dismiss();
    }
}
