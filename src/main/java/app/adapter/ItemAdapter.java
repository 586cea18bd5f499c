/*
 * Supplies rows for a list view from an untyped ArrayList, one row per element. getView reuses a
 * recycled row when it is given one and otherwise inflates a new one. It then fills the row's
 * image, title and detail from the element at that position, and hides the detail line when the
 * element reports none.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetec.garmetec.R;

import adapter.DrawerItem;

import java.util.ArrayList;

/**
 * List adapter showing an image, a title and an optional detail line per item.
 */
public class ItemAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList items;

    /**
     * @param context activity
     * @param items to adapt
     */
    public ItemAdapter(final Context context, final ArrayList items) {
        super();
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // Items must be DrawerItem instances, because getView casts each one.
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are just positions, so an item's id changes when earlier items are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View rootView = convertView;

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            rootView = mInflater.inflate(R.layout.mlist_item_layout, null);
        }

        ImageView mflag = (ImageView) rootView.findViewById(R.id.magFlag);
        TextView frameNumberTextView = (TextView) rootView.findViewById(R.id.magText);
        TextView countryTextView = (TextView) rootView.findViewById(R.id.country_text);

        // Each call overwrites the image and title, so a recycled row never keeps the previous
        // item's values.
        mflag.setImageResource(((DrawerItem) items.get(position)).getImageResId());
        frameNumberTextView.setText(((DrawerItem) items.get(position)).getTitle());
        // Visibility is set on both branches because a recycled row may still show an earlier
        // item's detail.
        if (((DrawerItem) items.get(position)).hasDetail()) {
            countryTextView.setText(((DrawerItem) items.get(position)).getDetail());
            countryTextView.setVisibility(View.VISIBLE);
        } else {
            countryTextView.setVisibility(View.GONE);
        }

        return rootView;
    }
}
