/*
 * Binds each row of a location cursor to one list item on the locations screen. Each bind turns
 * the row into a Location2 snapshot and wires the item's text views, three checkboxes and three
 * buttons. Taps on the text views and buttons go to the owning ActivityLocations as
 * onLocationAction with a numeric action code. Checkbox taps write the new flag straight to the
 * row by its rowId. CursorAdapter reuses item views, so every bind replaces the listeners that the
 * previous bind set.
 */
package com.garmetec.garmetec;

import app.activity.LocationDialogs;
import app.data.Location2;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

class LocationAdapter extends CursorAdapter {

    private final ActivityLocations activity;

    public LocationAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        // The context is cast, so the adapter must be built with an ActivityLocations; any other
        // Context throws ClassCastException here.
        activity = (ActivityLocations) context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.location_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The listeners below capture this snapshot, so a tap acts on the values read at bind
        // time, not on wherever the cursor has moved since.
        final Location2 location = Location2.fromCursor(cursor);

        TextView titleView = (TextView) view.findViewById(R.id.lName);
        titleView.setText(location.name);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onLocationAction(location, 2);
            }
        });

        // The miles preference decides which unit effectiveMaxDist returns, and the matching unit
        // label from AppUtils is put into the same L6 template.
        boolean unitsMiles = MyApplication.getBoolPref("unitsMiles");
        TextView filterDetailText = (TextView) view.findViewById(R.id.lText);
        final String text = activity.getString(R.string.L6)
                .replace("###MINMAG###", Double.toString(location.effectiveMinMag()))
                .replace("###MAXDIST###", Double.toString(location.effectiveMaxDist(unitsMiles)))
                .replace("###UNIT###", AppUtils.getDistanceUnit())
                + "\n";

        filterDetailText.setText(text);
        filterDetailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onLocationAction(location, 4);
            }
        });

        TextView filterListDetailText = (TextView) view.findViewById(R.id.lTextList);
        // Only the list magnitude threshold is filled into this template; tapping it sends the
        // same code 4 as the filter text above.
        final String textList = activity.getString(R.string.L30)
                .replace("###MINMAG###", Double.toString(location.effectiveMinMagList()));

        filterListDetailText.setText(textList);
        filterListDetailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onLocationAction(location, 4);
            }
        });

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.lCheckbox);
        checkBox.setChecked(location.shown);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox has already toggled when onClick runs, so isChecked is the new
                // value to store.
                if (checkBox.isChecked()) {
                    Location2.setShown(location.rowId, true);
                } else {
                    Location2.setShown(location.rowId, false);
                }
            }
        });

        final CheckBox listCheckBox = (CheckBox) view.findViewById(R.id.lCheckboxList);
        listCheckBox.setChecked(location.showInList);
        listCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listCheckBox.isChecked()) {
                    // The toast appears only when the user is not entitled, the maxAge preference
                    // exceeds 86,400 (24 * 60 * 60), the list threshold is below 3 and the bound
                    // snapshot has showInList set; the row is marked shown in list either way.
                    if (!MyApplication.isEntitled() && MyApplication.getIntPref("maxAge") > 24 * 60 * 60 && location.effectiveMinMagList() < 3 && location.showInList) {
                        LocationDialogs.showProToast();
                    }
                    Location2.setShownInList(location.rowId, true);
                } else {
                    Location2.setShownInList(location.rowId, false);
                }
            }
        });

        final CheckBox alarmCheckBox = (CheckBox) view.findViewById(R.id.lAlarmCheckbox);
        alarmCheckBox.setChecked(location.alertOn);
        alarmCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alarmCheckBox.isChecked()) {
                    Location2.setAlertOn(location.rowId, true);
                    if (!MyApplication.getBoolPref("showNotifications")) {
                        // The alarm flag is stored first, and the notification prompt follows only
                        // while the showNotifications preference is off.
                        LocationDialogs.showNotificationPrompt(activity);
                    }
                } else {
                    Location2.setAlertOn(location.rowId, false);
                }
                // Only this toggle reloads the activity's cursor, so the list is rebound with
                // fresh rows after an alarm change.
                activity.reloadCursor();
            }
        });

        // Duplicate, edit and delete pass codes 3, 1 and 0 to the same activity callback.
        Button dupButton = (Button) view.findViewById(R.id.lDuplicate);
        dupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onLocationAction(location, 3);
            }
        });

        Button editButton = (Button) view.findViewById(R.id.lEdit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onLocationAction(location, 1);
            }
        });

        Button deleteButton = (Button) view.findViewById(R.id.lDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onLocationAction(location, 0);
            }
        });
    }
}
