/*
 * Click listener for the distance label that opens a dialog for typing a maximum distance outside
 * the slider. It fills the message placeholders and prefills the field with the stored value
 * converted to the display unit, then hands the field and the dialog to
 * MaxDistanceConfirmListener.
 */
package com.garmetec.garmetec;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

class MaxDistanceDialogOpener implements View.OnClickListener {

    final ActivitySettingsNotify activity;
    final SeekBar bar;

    MaxDistanceDialogOpener(ActivitySettingsNotify activity, SeekBar bar) {
        this.activity = activity;
        this.bar = bar;
    }

    @Override
    public void onClick(View view) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, MyApplication.getDialogTheme(activity));
        builder.setTitle(R.string.overridelimitation);
        // Get the layout inflater
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_magmin, null);
        builder.setView(dialogView);
        String message = ((TextView) dialogView.findViewById(R.id.tv_dialog)).getText().toString();
        // The dialog text gets the activity's bounds in the display unit and the unit string from
        // AppUtils.
        message = message.replace("###MIN###", Integer.toString(activity.minDistance));
        message = message.replace("###MAX###", Integer.toString(activity.maxDistance));
        message = message.replace("###UNIT###", AppUtils.getDistanceUnit());
        ((TextView) dialogView.findViewById(R.id.tv_dialog)).setText(message);
        final EditText edittext = ((EditText) dialogView.findViewById(R.id.et_mag_min));
        // Prefilled with the stored km value converted to the display unit.
        int current = MyApplication.getIntPref("notifyMaxDist");
        // Example: 100 km stored with miles chosen is shown as 62.
        edittext.setText(Integer.toString(activity.unitsMiles ? (int) Math.round(current / 1.609344) : current));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The listener is set after show(), because the button exists only then, and it replaces
        // the dialog's default close on OK.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new MaxDistanceConfirmListener(MaxDistanceDialogOpener.this, edittext, alertDialog));
    }

}
