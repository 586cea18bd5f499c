package com.garmetec.garmetec;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class MaxDistanceConfirmListener implements View.OnClickListener {
	final AlertDialog dialog;
	final EditText answer;
	final MaxDistanceClickListener this1;

	MaxDistanceConfirmListener(MaxDistanceClickListener this1, EditText answer, AlertDialog dialog) {
		this.this1 = this1;
		this.answer = answer;
		this.dialog = dialog;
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
		int value = AppUtils.parseIntOrZero(answer.getText().toString());
		// The limits are in the display unit. Out-of-range values only show a toast and keep the
		// dialog open.
		if ((value < this1.this0.MAX_DISTANCE_MIN || value > this1.this0.MAX_DISTANCE_MAX)) {
			MyApplication.showToast(this1.this0.getString(R.string.not_valid_value), 2000);
		} else {
			this1.seekSeeBar.setProgress(AppUtils.logScaleInterpolate(value, this1.this0.MAX_DISTANCE_MIN, this1.this0.MAX_DISTANCE_MAX, 10000));
			int distance = value;
			// The slider and label use the typed value, but the stored value is km. Example: 100
			// mi is stored as 161 km (160.93, rounded).
			if (this1.this0.useMiles) {
        	    distance = (int) Math.round(distance * 1.609344);
			}
					
            TextView mapViewMaxDistance = this1.this0.rootView.findViewById(R.id.textViewMaxDistance);
            mapViewMaxDistance.setText(value + " " + this1.this0.DISTANCE_UNIT);
			    
		    MyApplication.putInt("maxDistance", distance);
            dialog.dismiss();
		}
	}
}
