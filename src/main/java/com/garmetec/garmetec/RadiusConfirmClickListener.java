/*
 * Positive-button handler for the radius dialog opened by RadiusEditClickListener. A value from 10
 * to the activity's maxRadius is pushed into the seek bar, the distance label, the location and
 * the map circle, and only then is the dialog dismissed. Any other value shows a toast and keeps
 * the dialog open for correction.
 */
package com.garmetec.garmetec;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class RadiusConfirmClickListener implements View.OnClickListener {

    final RadiusEditClickListener listener;
    final EditText radiusText;
    final AlertDialog dialog;

    RadiusConfirmClickListener(RadiusEditClickListener listener, EditText radiusText, AlertDialog dialog) {
        this.listener = listener;
        this.radiusText = radiusText;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        int value = AppUtils.toInt(radiusText.getText().toString());
        if (value < 10 || value > listener.activity.maxRadius) {
            MyApplication.showToast(listener.activity.getString(R.string.invalid_value), 2000);
        } else {
            listener.bar.setProgress(AppUtils.logScaleInterpolate(value, 10, listener.activity.maxRadius, 10000));
            TextView value2 = (TextView) listener.activity.findViewById(R.id.lblDistance);
            value2.setText(value + " " + listener.activity.distanceUnit);
            listener.activity.location.setMaxDist(value);
            // The radius is re-read from the location instead of using value, then multiplied by
            // 1000 for the circle; this step is skipped until the map has added the circle.
            double newRad = listener.activity.location.maxDistInUnits(listener.activity.useMiles);
            if (listener.activity.circle != null) {
                listener.activity.circle.setRadius(newRad * 1000.0);
            }
            dialog.dismiss();
        }
    }
}
