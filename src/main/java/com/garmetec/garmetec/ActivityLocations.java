/*
 * Lists the saved locations and lets the user add, edit, rename, delete or jump to one. The list
 * is backed by a cursor of up to 50 rows ordered by name. It is queried again on resume, on dialog
 * dismissal and after a delete, and each replaced cursor is closed, with onDestroy closing the
 * last one. Leaving the screen rebuilds the location cache, and destroying it sets up
 * notifications again when they are enabled and saves preferences.
 */
package com.garmetec.garmetec;

import app.activity.BaseActivity;
import app.activity.LocationDialogs;
import app.activity.SafeClickListener;
import app.activity.Notifications;
import app.activity.LocationHelper2;

import app.data.Location2;
import app.data.DbManager;
import app.data.LocationCache;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

public class ActivityLocations extends BaseActivity implements DialogInterface.OnDismissListener {

    private LocationAdapter adapter;
    private int locationCount;
    private String pendingName;

    /**
     * actionId 0 asks for confirmation and deletes, 1 or 4 open the editor, 2 opens the rename
     * dialog, and 3 returns to MainActivity with gotoLocation and the location id, finishing this
     * screen.
     */
    public void onLocationAction(Location2 loc,int actionId){
        if(actionId==0){
            // The ###NAME### placeholder in the message is replaced with the location's name.
            String delMessage = getString(R.string.dialog_delete_location_message).replace("###NAME###", loc.name);
            SafeClickListener pos = SafeClickListener.of((d, id) -> {
                Location2.deleteById(loc.rowId);
                reloadCursor();
            });
            AlertDialog dlg = new AlertDialog.Builder(this,MyApplication.getDialogTheme(this))
                    .setTitle(R.string.menu_delete)
                    .setMessage(delMessage)
                    .setPositiveButton(R.string.lbl_yes, pos)
                    .setNegativeButton(R.string.lbl_no, null)
                    .create();
            dlg.show();
            pos.attachTo(dlg);
        }
        else if(actionId==4 || actionId==1){
            Intent intent = new Intent(this, ActivityEditLocation.class);
            intent.putExtra("id", loc.rowId);
            startActivity(intent, null);
        }
        else if(actionId==2){
            LocationDialogs.showEditNameDialog(this, loc, 0);
        }else if(actionId==3){
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("gotoLocation", true);
            intent.putExtra("locationId", loc.rowId);
            // CLEAR_TOP brings back an existing MainActivity below this screen instead of adding
            // another one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The adapter must already exist. The previous cursor is closed only after the new one has
     * been swapped in.
     */
    public void reloadCursor() {
        final Cursor cursor = DbManager.safeSelect("*", "locations", "", "name ASC", 50, 0, false);
        Cursor prev = adapter.swapCursor(cursor);
        if (prev != null) DbManager.closeCursor(prev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Coordinates passed in the extras take priority; without them, the current position is
        // used as the default.
        double lat=getIntent().getDoubleExtra("lat", LocationHelper2.getLatitude());
        double lng=getIntent().getDoubleExtra("lon",LocationHelper2.getLongitude());

        setContentView(R.layout.activity_locations);
        setTitle(R.string.title_locations);
        findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.addLocationButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                locationCount = Location2.count();
                // Without entitlement, at most 2 locations are allowed: with 2 or more saved, the
                // info dialog shows instead of the name prompt.
                if (!MyApplication.isEntitled()) {
                    if(locationCount>=2){
                        LocationDialogs.showMinMagInfo(ActivityLocations.this,null);
                        return;
                    }
                }

                final EditText text = new EditText(ActivityLocations.this);
                // Suggests the next number in the name; for example, with 2 saved locations the
                // prompt holds the hint followed by 3.
                text.setText(getString(R.string.hint_locationname)+" "+ ((locationCount+1)));
                text.setInputType(InputType.TYPE_CLASS_TEXT);
                SafeClickListener pos = SafeClickListener.of((d, id) -> {
                    String name =  text.getText().toString();
                    pendingName=name;

                    // Names are cut to 30 characters, and then newline and section-sign characters
                    // are replaced by spaces.
                    if(name.length()>30)
                        pendingName = name.substring(0,30);

                    pendingName = pendingName.replace(LocationDialogs.newline, " ");
                    pendingName = pendingName.replace(LocationDialogs.sectionSign, " ");
                    Intent intent = new Intent(ActivityLocations.this, ActivityEditLocation.class);
                    // Id 0 is passed together with the cleaned name and the coordinates chosen in
                    // onCreate.
                    intent.putExtra("id", 0L);
                    intent.putExtra("name",pendingName);
                    intent.putExtra("lat", lat);
                    intent.putExtra("lon", lng);
                    startActivity(intent, null);
                });
                AlertDialog dlg = new AlertDialog.Builder(ActivityLocations.this,MyApplication.getDialogTheme(ActivityLocations.this))
                        .setTitle(R.string.hint_addlocation_heading)
                        .setView(text)
                        .setCancelable(false)
                        .setPositiveButton(R.string.lbl_continue, pos)
                        .setNegativeButton(R.string.lbl_cancel, null)
                        .create();
                dlg.show();
                pos.attachTo(dlg);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Closes the adapter's cursor before detaching it, then drops the adapter.
        if (adapter != null) {
            Cursor cursor = adapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {
                DbManager.closeCursor(cursor);
            }
            adapter.changeCursor(null);
            adapter = null;
        }

        if (MyApplication.getBoolPref("showNotifications"))
            Notifications.initNotifications();

        MyApplication.savePreferences();
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Reloads the list whenever a dialog that reports to this listener is dismissed.
        refreshList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Rebuilds the location cache every time the screen leaves the foreground, so edits made
        // here reach the cache.
        LocationCache.rebuildLocationCache(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }

    public void refreshList(){
        ListView list = (ListView) findViewById(R.id.listView);
        final Cursor cursor = DbManager.safeSelect("*", "locations", "", "name ASC", 50, 0, false);
        // The first call creates the adapter and attaches it to the list; later calls swap in the
        // new cursor and close the old one.
        if (adapter == null) {
            adapter = new LocationAdapter(this, cursor, 0);
            list.setAdapter(adapter);
        } else {
            Cursor prev = adapter.swapCursor(cursor);
            if (prev != null) DbManager.closeCursor(prev);
        }

    }
}
