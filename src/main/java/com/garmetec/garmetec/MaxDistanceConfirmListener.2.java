package com.garmetec.garmetec;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Validates the typed distance, moves the slider, updates the label and saves the value in km.
 */
class MaxDistanceConfirmListener implements View.OnClickListener {

    final EditText text;
    final AlertDialog dialog;
    final MaxDistanceDialogOpener opener;

    MaxDistanceConfirmListener(MaxDistanceDialogOpener opener, EditText text, AlertDialog dialog) {
        this.opener = opener;
        this.text = text;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The code in this method will be executed when we touch the positive button
        final int value = AppUtils.parseIntOrZero(text.getText().toString());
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
        MyApplication.setIntPref("notifyMaxDist", minVKM);  // value in km
        dialog.dismiss();
    }



}
