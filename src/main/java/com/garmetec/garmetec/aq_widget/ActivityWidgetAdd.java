/*
 * Serves as the configuration step when a widget is being placed: it checks the widget limit and,
 * when there is room, hands off to ActivityWidgetConfigure and passes its result back to the host.
 * The result stays RESULT_CANCELED unless the configure screen returns RESULT_OK with data, so a
 * refused or abandoned setup ends canceled.
 */
package com.garmetec.garmetec.aq_widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

public class ActivityWidgetAdd extends Activity {
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private void onAddConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    private void onAddCancelled(DialogInterface dialog) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel or a missing data intent from the configure screen is reported as a cancel, so
        // the host drops the new widget.
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that any early finish reports a cancel, which tells the host to discard the
        // new widget.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        if (intent != null) appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        int maxAvailableWidget = MyApplication.isEntitled() ? AQWidgetProvider.proWidgetLimit : AQWidgetProvider.freeWidgetLimit;
        // The limit is 3 for entitled users and 1 otherwise; countWidgets is given the new
        // widget's id.
        int count = WidgetConfigStore.countWidgets(this, appWidgetId);
        if (count >= maxAvailableWidget) {
            ActivityWidgetAdd act = this;

            // When the limit is reached, the dialog's OK or cancel closes the activity with the
            // canceled result still set.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.ve_widget_title_add_widget)
                    .setMessage(R.string.ve_widget_max_number_reached)
                    .setPositiveButton(android.R.string.ok, (d, w) -> act.onAddConfirmed(d, w))
                    .setOnCancelListener(d -> act.onAddCancelled(d))
                    .show();
            return;
        }

        // Runs only on first creation, so a recreated activity does not open the configure screen
        // a second time.
        if (savedInstanceState == null) {
            Intent i = new Intent(this, ActivityWidgetConfigure.class);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            startActivityForResult(i, 1);
        }
    }
}
