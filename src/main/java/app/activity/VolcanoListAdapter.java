/*
 * Binds feed rows from a cursor into list items, caching each row's child views in a holder stored
 * on the view's tag. newView inflates a row and fills the holder; bindView reads a FeedItem from
 * the current cursor row and sets text, severity styling, time labels, a follow toggle and a link
 * button. Follow state lives only in the adapter's in-memory set of item ids, and the toggle
 * updates the visible row directly without requerying the cursor.
 */
package app.activity;

import app.data.FeedItem;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.R;

import app.helpers.EventViews;
import app.helpers.TimeFormatter;

import java.util.HashSet;
import java.util.Set;

public class VolcanoListAdapter extends CursorAdapter {
    /**
     * Ids of followed items for this adapter instance; the set is not saved anywhere, so it starts
     * empty for each new adapter.
     */
    private final Set<String> selectedIds = new HashSet<>();

    public VolcanoListAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    /**
     * Changes the row's overlay and button text at once, so the row shows the new state before the
     * next bind.
     */
    private void toggleSelection(FeedItem item, ViewHolder holder, View v) {
        if (selectedIds.contains(item.id)) {
            selectedIds.remove(item.id);
            AppUtils.toggleVisibility(holder.selectedOverlay, false);
            holder.actionButton.setText(R.string.cmdFollow);
        } else {
            selectedIds.add(item.id);
            AppUtils.toggleVisibility(holder.selectedOverlay, true);
            holder.actionButton.setText(R.string.cmdUnFollow);
        }
    }

    private static void openUrl(String url, View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Any failure to start the view activity, such as no app able to open the link, is
            // swallowed and nothing happens.
            v.getContext().startActivity(intent);
        } catch (Exception e) {
            // ignore
        }
    }

    static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;
        TextView detail;
        TextView dateTime;
        TextView actionButton;
        View selectedOverlay;
        TextView description;
        TextView linkButton;
        TextView recentBadge;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was stored in newView, so every view reaching here carries one.
        ViewHolder holder = (ViewHolder) view.getTag();
        FeedItem item = FeedItem.fromCursor(cursor);

        // updateTime is in seconds; adding 300 treats an item as recent for five minutes after its
        // update, compared in milliseconds with the current time.
        boolean isRecent = (((long)item.updateTime + 300) * 1000) > System.currentTimeMillis();
        EventViews.setSeverityBackground(view, item.alertLevel, context);
        EventViews.setFollowState(holder.recentBadge, !isRecent);

        holder.title.setText(item.title);
        EventViews.applyTextEmphasis(holder.title, item.alertLevel, MyApplication.isDarkMode(context), true);
        holder.subtitle.setText(item.subtitle);
        holder.detail.setText(item.detail);

        // The item timestamp is in seconds and is scaled to milliseconds for Date; a timestamp of
        // 1,000 becomes 1,000,000 ms.
        long gmtTimestamp = (long) item.timestamp * 1000;
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        String dateString = dateFormat.format(new java.util.Date(gmtTimestamp));
        String timeString = timeFormat.format(new java.util.Date(gmtTimestamp));
        String exactTimeAgo = dateString + " " + timeString;
        // The label joins the locale's medium date, its time format and a relative age from
        // TimeFormatter.
        String dateTimeText = exactTimeAgo + " | " + TimeFormatter.formatTimeAgo(context, item.timestamp);

        holder.dateTime.setText(dateTimeText);
        holder.icon.setImageResource(EventViews.statusIcon(item.alertLevel));

        boolean isSelected = selectedIds.contains(item.id);
        boolean canEnrich = !TextUtils.isEmpty(item.description);
        // The overlay appears only when the item is followed and has a description, so a followed
        // item with no description shows no overlay.
        holder.selectedOverlay.setVisibility((isSelected && canEnrich) ? View.VISIBLE : View.GONE);

        if (canEnrich) {
            holder.description.setText(item.description);
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText(isSelected ? R.string.cmdUnFollow : R.string.cmdFollow);
            // Listeners are set again on every bind so a recycled row acts on the item it now
            // shows, not the one it showed before.
            holder.actionButton.setOnClickListener(v -> toggleSelection(item, holder, v));

            final String url = item.url;
            if (!TextUtils.isEmpty(url)) {
                holder.linkButton.setVisibility(View.VISIBLE);
                holder.linkButton.setOnClickListener(v -> openUrl(url, v));
            } else {
                holder.linkButton.setVisibility(View.GONE);
                holder.linkButton.setOnClickListener(null);
            }
        } else { // a recycled row drops the previous item's message and link
            holder.actionButton.setVisibility(View.GONE);
            holder.description.setText(null);
            holder.linkButton.setVisibility(View.GONE);
            holder.linkButton.setOnClickListener(null);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflating with the parent but without attaching gives the row the parent's layout
        // params; the list attaches it.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.icon = view.findViewById(R.id.item_icon);
        holder.title = view.findViewById(R.id.item_title);
        holder.subtitle = view.findViewById(R.id.item_subtitle);
        holder.detail = view.findViewById(R.id.item_detail);
        holder.dateTime = view.findViewById(R.id.item_datetime);
        holder.actionButton = view.findViewById(R.id.cmd_follow);
        holder.selectedOverlay = view.findViewById(R.id.item_selected);
        holder.description = view.findViewById(R.id.item_description);
        holder.linkButton = view.findViewById(R.id.link_more);
        holder.recentBadge = view.findViewById(R.id.item_recent);

        view.setTag(holder);
        return view;
    }
}
