/*
 * Shows WidgetEntry items as rows with a key, a label and two buttons, whose clicks report the
 * entry's widget id to ActivityWidgets.onConfigureResult with 1 or 0. Items are copied into the
 * adapter's own list, so later changes to the caller's list appear only after replaceItems.
 */
package earthquake.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.garmetec.garmetec.R;
import com.garmetec.garmetec.aq_widget.ActivityWidgets;
import com.garmetec.garmetec.aq_widget.WidgetEntry;

import java.util.ArrayList;
import java.util.List;

public class WidgetListAdapter extends BaseAdapter {

    /**
     * Every element must be a WidgetEntry, since getItemId and getView cast it.
     */
    private final List items = new ArrayList();
    private final ActivityWidgets activity;
    private final LayoutInflater inflater;

    public WidgetListAdapter(ActivityWidgets activity, List items) {
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (items != null)
            this.items.addAll(items);
    }

    private void onAlertOn(WidgetEntry item, View view) {
        activity.onConfigureResult(item.widgetId, 1);
    }

    private void onAlertOff(WidgetEntry item, View view) {
        activity.onConfigureResult(item.widgetId, 0);
    }

    /**
     * A null list empties the adapter; notifyDataSetChanged makes the attached list view rebind
     * its rows.
     */
    public void replaceItems(List items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The widget id serves as the row id.
        return ((WidgetEntry) items.get(position)).widgetId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled row views are reused; the click listeners are reassigned on every bind, so a
        // recycled row acts on its current item.
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_widget, parent, false);
        }

        WidgetEntry item = (WidgetEntry) items.get(position);
        TextView primary = view.findViewById(R.id.widget_adapter_key);
        TextView secondary = view.findViewById(R.id.widget_adapter_text);
        Button next = view.findViewById(R.id.widget_adapter_next);
        Button prev = view.findViewById(R.id.widget_adapter_prev);

        primary.setText(item.key);
        secondary.setText(item.label);
        // The next button reports 1 and the prev button reports 0 for this item's widget.
        next.setOnClickListener(clicked -> onAlertOn(item, clicked));
        prev.setOnClickListener(clicked -> onAlertOff(item, clicked));
        return view;
    }
}
