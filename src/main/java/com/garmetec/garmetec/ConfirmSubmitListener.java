package com.garmetec.garmetec;

import android.content.DialogInterface;
import android.widget.CheckBox;

/**
 * "Yes" of the publication question in {@link ActivityShakingReport}: ticks the publication
 * agreement and submits the report again, now past that check.
 */
public class ConfirmSubmitListener implements DialogInterface.OnClickListener {

    private final ActivityShakingReport activity;

    public ConfirmSubmitListener(ActivityShakingReport activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CheckBox agree = activity.findViewById(R.id.chkAgreePublic);
        if (agree == null) return;
        agree.setChecked(true);
        dialog.dismiss();
        activity.findViewById(R.id.submitStep).performClick();
    }
}
