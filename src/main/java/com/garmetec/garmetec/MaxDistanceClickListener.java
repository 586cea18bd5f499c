/*
 * Opens a dialog, when the max-distance label is tapped, in which the user types an exact maximum
 * distance. The field is prefilled with the stored km value converted to the activity's display
 * unit. The OK listener is attached only after show(), when getButton returns the button, and it
 * is replaced by a MaxDistanceConfirmListener that checks the range and dismisses the dialog
 * itself, so an invalid entry leaves it open.
 */
package com.garmetec.garmetec;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

class MaxDistanceClickListener implements View.OnClickListener {
	final ActivityEQFilter activity;
	final SeekBar seekSeeBar;

	MaxDistanceClickListener(final ActivityEQFilter activity, SeekBar seekSeeBar) {
		this.activity = activity;
		this.seekSeeBar = seekSeeBar;
	}

	/**
	 * Shows a Custom Dialog that takes users input.
	 * 
	 * @param v
	 *            the View
	 */
	@Override
	public void onClick(View v) {

		// Create custom dialog object
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity, MyApplication.getDialogTheme(activity));

		builder.setTitle(R.string.map_max_distance);
		
		// Inflate the dialog layout
		LayoutInflater li = activity.getLayoutInflater();
	    View dialogView = li.inflate(R.layout.set_max_distance_dialog, null);
	    builder.setView(dialogView);
	    
	    String notesText = ((TextView)dialogView.findViewById(R.id.textNotes)).getText().toString();
	    notesText = notesText.replace("###MIN###", "50").replace("###MAX###", Integer.toString(activity.MAX_DISTANCE_MAX)).replace("###UNIT###", AppUtils.getDistanceUnit());
	    ((TextView)dialogView.findViewById(R.id.textNotes)).setText(notesText);
	    
	    final EditText answer = dialogView.findViewById(R.id.input);
	    final int maxDistance = MyApplication.getIntPref("maxDistance");
	    int current = maxDistance;
	    // The stored value is always km; for example 483 km shows as 300 when the activity uses
	    // miles.
	    if (activity.useMiles) {
	        current = (int) Math.round(current / 1.609344);
	    }
		answer.setText(Integer.toString(current));

		// Add action buttons
		builder.setNegativeButton(R.string.cancel, null);
	    builder.setPositiveButton(R.string.OK, null);
        
	    final AlertDialog dialog = builder.create();
	    dialog.show();
	    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    positiveButton.setOnClickListener(new MaxDistanceConfirmListener(this, answer, dialog));
		
		
	}

}
