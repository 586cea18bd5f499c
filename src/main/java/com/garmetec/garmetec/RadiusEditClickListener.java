/*
 * Click handler on the distance label that opens a dialog for typing an exact radius. It fills the
 * prompt's ###MIN###, ###MAX### and ###UNIT### markers and prefills the current radius. After the
 * dialog is shown, it gives OK a RadiusConfirmClickListener, passing this object so that listener
 * can reach the activity and the seek bar.
 */
package com.garmetec.garmetec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

class RadiusEditClickListener implements View.OnClickListener {

    final ActivityEditLocation activity;
    final SeekBar bar;

    RadiusEditClickListener(ActivityEditLocation activity, SeekBar bar) {
        this.activity = activity;
        this.bar = bar;
    }

    @Override
    public void onClick(View view) {
        // show edit radius dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, MyApplication.getDialogTheme(activity));
        builder.setTitle(R.string.title_enter_number);

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_enter_number, null);
        builder.setView(layout);

        TextView txt = (TextView) layout.findViewById(R.id.lblDialog);
        String msg = txt.getText().toString();
        msg = msg.replace("###MIN###", Integer.toString(10));
        msg = msg.replace("###MAX###", Integer.toString(activity.maxRadius));
        // The unit text comes from AppUtils.getDistanceUnit, not from the activity's distanceUnit
        // field.
        msg = msg.replace("###UNIT###", AppUtils.getDistanceUnit());
        txt.setText(msg);

        final EditText radiusText = (EditText) layout.findViewById(R.id.txtNumber);
        // Prefilled as a whole number, e.g. a radius of 123.6 shows as 124.
        int value = (int) Math.round(activity.location.effectiveMaxDist(activity.useMiles));
        radiusText.setText(Integer.toString(value));

        // Both buttons are registered with null handlers so the dialog creates them. OK's handler
        // is swapped in after show because AlertDialog.getButton returns the buttons only once the
        // dialog is shown, and the default handler would dismiss even on invalid input.
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.setPositiveButton(R.string.btn_ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();

        // Avoid automatic dismiss onClick
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new RadiusConfirmClickListener(this, radiusText, dialog));
    }
}
