/*
 * Shows the 30 most recent tsunami feed rows in a list under a colored status box, with a label
 * saying how long ago the feed was last loaded. onCreate builds the adapter on a first cursor,
 * draws the status and requests task 10 once. While the screen is resumed it is the tsunami
 * registry's listener, and each type 10 result reloads the rows, swaps the new cursor into the
 * adapter and redraws the box. The adapter holds the current cursor: each swap closes the replaced
 * one, and onDestroy closes the last one.
 */
package com.garmetec.garmetec;

import app.activity.BaseActivity;
import app.activity.VolcanoListAdapter;
import app.data.FeedItem;
import app.helpers.TimeFormatter;
import app.net.NotificationRegistry;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class ActivityTsunamiAlerts extends BaseActivity
        implements NotificationRegistry.ResultCallback
{
    private ListView listView;
    private View statusView;
    private TextView hintText, statusText;
    private VolcanoListAdapter adapter;

    /**
     * Flips the details text between shown and hidden and sets the toggle label to the action of
     * the next tap: 'details' while hidden, 'hide' while shown.
     */
    private void toggleDetails(TextView eqListDetails, TextView detailToggle, View view)
    {
        if(eqListDetails.getVisibility() == View.VISIBLE)
        {
            AppUtils.toggleVisibility(eqListDetails, false);
            detailToggle.setText(getText(R.string.details));
        }
        else
        {
            AppUtils.toggleVisibility(eqListDetails, true);
            detailToggle.setText(getText(R.string.hide));
        }
    }

    private void onCloseClicked(View view)
    {
        finish();
    }

    private void updateLastLoadedLabel()
    {
        // The stored load time is in milliseconds, so scaling by 0.001 and rounding gives whole
        // seconds, e.g. 1,700,000,000,400 ms becomes 1,700,000,000 s. The long from Math.round is
        // cast to int, so only values up to Integer.MAX_VALUE seconds keep their value.
        int nowTime = (int)Math.round(0.001 * MyApplication.getLongPref("lastTsunamiLoad"));
        TextView lastUpdateHint = findViewById(R.id.labelLastLoaded);
        StringBuilder hintTxt = new StringBuilder(getText(R.string.lastUpdated) + ": ");

        // A stored value of 0 or less, or one that rounds to 0 seconds, shows the 'never' text
        // instead of an elapsed time.
        if(nowTime <= 0)
            hintTxt.append(getText(R.string.lastUpdatedNever));
        else
            hintTxt.append(TimeFormatter.formatTimeAgoDetailed(this, nowTime, true, false));
        lastUpdateHint.setText(hintTxt.toString());
    }

    //show the tsunami list and set the status box according to the highest live alert level
    private void updateAlerts(Cursor cursor)
    {
        // Nothing is drawn while no adapter exists, because the reload path below swaps its cursor
        // into the adapter.
        if(adapter==null)
        {
            return;
        }
        // The status box follows FeedItem.count(), the highest live alert level, not the cursor's
        // row count. A status of 3 gives the low red box, 2 the yellow box, any other value above 1
        // the red box, and 0 or 1 the green box.
        int count=FeedItem.count();
        // A null cursor means a reload: fresh rows are swapped into the adapter, and the replaced
        // cursor is closed here because the adapter only hands it back. A non-null cursor is the
        // one onCreate already gave the adapter.
        if(cursor==null)
        {
            cursor=FeedItem.loadRecent(30);
            Cursor oldCursor = adapter.swapCursor(cursor);
            if(oldCursor != null && !oldCursor.isClosed())
                oldCursor.close();
        }
        boolean hasFeed=cursor!=null&&cursor.getCount()>0;

        listView.setVisibility(hasFeed?View.VISIBLE:View.GONE);
        statusView.setVisibility(View.VISIBLE);

        // With no rows the list is hidden and the green box is shown whatever the alert level, so
        // a warning box needs both a non-empty feed and a level above 1.
        if(hasFeed && count>1)
        {
            hintText.setVisibility(View.GONE);
            switch(count)
            {
                case 3:
                    statusView.setBackgroundResource(R.drawable.bg_info_red_low_xxdpi);
                    statusText.setText(R.string.TxtAlerts_noDopQuake);
                    break;
                case 2:
                    statusView.setBackgroundResource(R.drawable.bg_info_yellow_xxhdpi);
                    statusText.setText(R.string.TxtTsunamiAlerts_noTsunami);
                    break;
                default:
                    statusView.setBackgroundResource(R.drawable.bg_info_red_xxhdpi);
                    statusText.setText(R.string.infoRecentActivity);
                    break;
            }
        }
        else
        {
            statusView.setBackgroundResource(R.drawable.bg_info_green_xxhdpi);
            statusText.setText(R.string.TxtAlerts_noAlerts);
            hintText.setText(R.string.TxtAlerts_noAlertsHint);
            hintText.setVisibility(View.VISIBLE);
        }
        updateLastLoadedLabel();
    }

    @Override
    public void onResult(int notificationType, Bundle readData)
    {
        // Only type 10, the task requested in onCreate, triggers a reload; other types are
        // ignored.
        if(notificationType==10)
            reloadAlerts();
    }

    private void reloadAlerts()
    {
        updateAlerts(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tsunami_list);

        listView=findViewById(R.id.ListViewTsunamiListView);
        statusView=findViewById(R.id.layoutStatus);
        statusText=findViewById(R.id.labelStatusText);
        hintText=findViewById(R.id.labelStatusHint);

        // The first cursor goes to both the adapter and updateAlerts. Passing it non-null keeps
        // updateAlerts from loading and swapping in a second one.
        Cursor locationCursor = FeedItem.loadRecent(30);
        adapter = new VolcanoListAdapter(this, locationCursor);
        listView.setAdapter(adapter);
        updateAlerts(locationCursor);
        // Requests type 10, which is the type onResult answers by reloading this list (once: a
        // request from each reload would start the task again after every result).
        MyApplication.scheduleTaskWithUid(10, 0);

        final TextView eqListDetails = findViewById(R.id.labelEqListDetails);
        final TextView detailToggle = findViewById(R.id.labelShowHideDetails);
        detailToggle.setOnClickListener((view -> toggleDetails(eqListDetails, detailToggle, view)));

        View btnClose = findViewById(R.id.buttonClose);
        btnClose.setOnClickListener((view -> onCloseClicked(view)));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The adapter's current cursor is the only one left open, because every earlier cursor was
        // closed when it was swapped out.
        if(adapter != null)
        {
            Cursor cursor = adapter.getCursor();
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    @Override
    protected void onPause()
    {
        // Cleared before pausing and set again in onResume, so the listener registration matches
        // the resumed state.
        NotificationRegistry.forTsunamis().setListener(null);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        NotificationRegistry.forTsunamis().setListener(this);
        super.onResume();
        // Refreshes the elapsed-time text, which goes stale while the screen is paused.
        updateLastLoadedLabel();
    }

}
