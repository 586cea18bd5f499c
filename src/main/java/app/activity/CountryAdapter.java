/*
 * Binds a list of Area rows to views inflated from item_country_filter, each showing the area's
 * name and a flag drawable looked up by its lowercased code. Row views are recycled through a
 * ViewHolder kept in the view's tag, so findViewById runs only when a new row is inflated.
 */
package app.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.Area;

import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.R;

import java.util.List;
import java.util.Locale;

public class CountryAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Shared with the caller; CountryPickerDialog passes its filtered list and notifies after
     * changing it, so getCount follows that list.
     */
    List items;
    LayoutInflater inflater;

    public CountryAdapter(Context context, List items) 
    {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() 
    {
        return items.size();
    }

    @Override
    public Object getItem(int i)
    {
        return null;
    }

    @Override
    public long getItemId(int i)
    {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewgroup) 
    {
        ViewHolder holder;

        Area rowItem = (Area) items.get(position);
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_country_filter, null);
            holder.nameView = (TextView) view.findViewById(R.id.filter_name);
            holder.flagView = (ImageView) view.findViewById(R.id.filter_flag);
            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();

        holder.nameView.setText(rowItem.getName());
        // Locale.ENGLISH keeps the lowercasing independent of the device locale, so "IN" becomes
        // "in" even under a Turkish default.
        Drawable flag = AppUtils.getFlagDrawable(rowItem.getCode().toLowerCase(Locale.ENGLISH), context);
        holder.flagView.setImageDrawable(flag);
        return view;
    }

    static class ViewHolder {
        public TextView nameView;
        public ImageView flagView;
    }
}
