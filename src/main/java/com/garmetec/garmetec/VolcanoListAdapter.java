/*
 * Feeds MainActivity's list of volcanoes, mixing section headers, country rows and volcano rows
 * from a list supplied through setItems. Four view types make the list recycle only matching rows.
 * getView inflates the layout for a type once, then fills it from the item and, for volcano rows,
 * from a Volcano object taken from QuakeCache or loaded on a miss. refreshSettings copies unit,
 * layout and notification preferences into fields that getView reads, so it must run before
 * binding for changes to show. The adapter is also the click listener for the notify buttons and
 * reads a ClickTag to switch notifications for one volcano or for every volcano matching a
 * country.
 */
package com.garmetec.garmetec;

import app.data.DbManager;
import app.data.QuakeCache;
import app.data.Volcano;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class VolcanoListAdapter extends BaseAdapter implements View.OnClickListener {

	private final MainActivity activity;
	/**
	 * Holds ListItem objects; a null list gives a count of zero.
	 */
	private List items;

	private boolean useFeet = false;
	private boolean showNotifyToggle = false;
	private boolean compactLayout = false;
	/**
	 * Keys are list positions, and a row whose position is present shows the colour overlay; 3000
	 * is only an initial capacity.
	 */
	public HashMap highlightedRows = new HashMap(3000);

	public VolcanoListAdapter(MainActivity activity) {
		this.activity = activity;
	}

	public static abstract class ListItem {
		public boolean checked = false;
		public int sortOrder = 0;
	}

	public static final class HeaderItem extends ListItem {

		final String title;

		public HeaderItem(String title) {
			this.title = title;
		}
	}

	public static final class VolcanoItem extends ListItem {

		final String title;
		public boolean showCountryLink = false;
		public boolean isPlaceholder = false;
		public boolean isBold = false;
		public boolean isPinned = false;
		public int count = 0;
		public int volcanoId = 0;
		public String country = "";

		public VolcanoItem(String title) {
			this.title = title;
		}
	}

	@Override
	public ListItem getItem(int position) { return (ListItem) items.get(position); }

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids change when items are inserted or removed.
		return position;
	}

	public void refreshSettings() {
		// Notify buttons show only when the volcano notification type preference is 2; the compact
		// layout is never used on large screens.
		showNotifyToggle = MyApplication.getIntPref("notifyVolcanoType") == 2;
		useFeet = MyApplication.getBoolPref("unitsMiles");
		compactLayout = !MyApplication.isLargeScreen(activity) && (MyApplication.getIntPref("eqListLayout") == 2);
	}

	public void setItems(List items) {
		this.items = items;
	}

	@Override
	public int getCount() { return items == null ? 0 : items.size(); }

	@Override
    public int getItemViewType(int position) {
        // Placeholder is checked before bold, so an item with both flags is type 0; anything not a
        // VolcanoItem is a header.
        if (getItem(position) instanceof VolcanoItem) {
            if (((VolcanoItem) getItem(position)).isPlaceholder) {
                return 0;
            } else if (((VolcanoItem) getItem(position)).isBold) {
	            return 3;
            } else {
                return 1;
            }
        }
        return 2; // header item
    }

    @Override
    public int getViewTypeCount() {
        return 4; // item, placeholder, header, bold item
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (getItemViewType(position) == 2) { // displaying header

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_item_header, parent, false);
			}

			// Get the items header from the adapterItem
			final HeaderItem headerItem = (HeaderItem) getItem(position);
			TextView titleText = view.findViewById(R.id.rowTitle);
			titleText.setText(headerItem.title);

		} else {

			final VolcanoItem volcanoItem = (VolcanoItem) getItem(position);
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// Placeholder and bold items share the volcano layout, compact or not, while plain
				// items use the country layout; a recycled view only comes back for the same type,
				// so its layout already matches.
				if (volcanoItem.isPlaceholder || volcanoItem.isBold) {
					if (compactLayout) {
						view = inflater.inflate(R.layout.list_item_volcano_rc, parent, false);
					} else {
						view = inflater.inflate(R.layout.list_item_volcano, parent, false);
					}
				} else {
					view = inflater.inflate(R.layout.list_item_volcano_country, parent, false);
				}
			}

			final TextView titleText = view.findViewById(R.id.rowTitle);
			ImageButton btnNotify = view.findViewById(R.id.btnNotify);

			if (volcanoItem.isPlaceholder || volcanoItem.isBold) {

				final int volcanoId = volcanoItem.volcanoId;
				Volcano volcano = QuakeCache.volcanoesById.get(volcanoId);
				if (volcano == null) {
					// The result of loadVolcano is cached even when null; a missing volcano leaves
					// the row as inflated or recycled and skips all the binding below.
					volcano = Volcano.loadVolcano(volcanoId);
					QuakeCache.volcanoesById.put(volcanoId, volcano);
				}
				if (volcano == null) {
					return view;
				}

				titleText.setText(volcanoItem.title);

				if (volcanoItem.isBold) {
					titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
				} else {
					titleText.setTypeface(titleText.getTypeface(), Typeface.NORMAL);
				}

				TextView floatText = view.findViewById(R.id.rowFloat);
				ImageView ivFlag = view.findViewById(R.id.ivFlag);
				TextView textCountry = view.findViewById(R.id.textCountry);
				TextView tv4 = view.findViewById(R.id.rowRight);
				TextView tvState = view.findViewById(R.id.tvState);

				// 15552000000 ms is 180 days (180 × 86400000). A row hides the date when its
				// volcano has no modified time or one older than that; modified is in seconds,
				// hence the multiplication by 1000.
				if (volcano.modified <= 0 || volcano.modified * 1000L <= System.currentTimeMillis() - 15552000000L) { // volcanoes not updated within last half year
					tv4.setVisibility(View.GONE); // do not show
				} else {
					tv4.setVisibility(View.VISIBLE);
					// 604800000 ms is 7 days: older updates show only the date, while recent ones
					// add weekday, time and zone.
					String format = volcano.modified * 1000L < System.currentTimeMillis() - 604800000L ? "d MMM yyyy" : "EEE, d MMM yyyy HH:mm z"; // 7 days
					tv4.setText(AppUtils.formatTimestamp(volcano.modified, format, "", false));
				}
				if (volcano.statusDescriptive == null) volcano.statusDescriptive = "";
				if (volcano.statusDescriptive.isEmpty()) {
					tvState.setVisibility(View.GONE);
				} else {
					tvState.setVisibility(View.VISIBLE);
					tvState.setText(volcano.statusDescriptive);
				}

				if (showNotifyToggle) {
					btnNotify.setSelected(volcano.notify);
					btnNotify.setVisibility(View.VISIBLE);
					// The tag carries the volcano uid and an empty country, which routes the click
					// to the per-volcano branch of onClick.
					btnNotify.setTag(new ClickTag(volcano.uid, ""));
					btnNotify.setOnClickListener(this);
				} else {
					btnNotify.setVisibility(View.GONE);
				}

				String countryCodes = AppUtils.getCountryNames(volcano.country, " / ");
				textCountry.setText(countryCodes);

				Bitmap bitmap = AppUtils.getIconBitmap(view.getContext(), volcano.status,20f);
				if (bitmap != null) {
					ivFlag.setImageBitmap(bitmap);
				} else {
					ivFlag.setImageResource(R.drawable.weather___list_bullet);
				}

				double altitude = volcano.altitude;
				if (useFeet) {
					// Example: 1000 m × 3.28084 = 3280.84, which rounds to "3281 ft".
					altitude *= 3.28084;
				}
				floatText.setText(volcano.volcanoType + " (" + (int) Math.round(altitude) + (useFeet ? " ft" : " m") + ')');

				View rowColorOverlay = view.findViewById(R.id.rowColorOverlay);
				// position is autoboxed to an Integer key.
				if (highlightedRows.containsKey(position)) {
					rowColorOverlay.setVisibility(View.VISIBLE);
				} else {
					rowColorOverlay.setVisibility(View.GONE);
				}

			} else {

				if (volcanoItem.showCountryLink) {

					titleText.setText(volcanoItem.title + " (" + volcanoItem.count + ')');

					final String country = volcanoItem.country;

					if (showNotifyToggle) {
						boolean notifyEnabled = false;
						if (!country.isEmpty()) {
							// The button is selected when at least one volcano with notify=1 has a
							// country field containing this value; DbManager.count is called on
							// each bind.
							notifyEnabled = DbManager.count("volcanoes", "notify=1 AND country LIKE \"%" + country + "%\"") > 0;
						}
						btnNotify.setSelected(notifyEnabled);
						btnNotify.setVisibility(View.VISIBLE);
						if (!country.isEmpty()) {
							// The tag uses volcano id 0, which onClick reads as a country request.
							btnNotify.setTag(new ClickTag(0, country));
							btnNotify.setOnClickListener(this);
						}
					} else {
						btnNotify.setVisibility(View.GONE);
					}
				}
			}
		}
		return view;
	}

	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.btnNotify) {

			// The selected state is flipped first so the button responds at once; the change is
			// stored afterwards.
			boolean checkState = !view.isSelected();
			view.setSelected(checkState);
			ClickTag clickTag = (ClickTag) view.getTag();

			// A tag with id 0 or less falls through to the country branch, where an empty name
			// does nothing.
			if (clickTag.volcanoId > 0) {

				int id = clickTag.volcanoId;
				Volcano volcano = Volcano.loadVolcano(id);
				if (volcano == null) return;
				Volcano.setNotify(id, checkState);
				String msg = MyApplication.getInstance().getString(R.string.updates_notify_volcano_on);
				if (!checkState) {
					msg = MyApplication.getInstance().getString(R.string.updates_notify_volcano_off);
				}
				msg = msg.replace("###VOLCANONAME###", volcano.name);
				MyApplication.showToast(msg, 2000);
				// The cached copy is updated so the next bind of the row shows the new state
				// without reloading.
				if (QuakeCache.volcanoesById.get(id) != null) {
					QuakeCache.volcanoesById.get(id).notify = checkState;
				}

			} else if (!clickTag.countryName.isEmpty()) {

				// matches every volcano whose country field contains this value
				String condition = "country LIKE \"%" + clickTag.countryName + "%\"";

				ContentValues cv = new ContentValues();
				cv.put("notify", checkState ? 1 : 0);
				DbManager.update("volcanoes", condition, cv);

				String msg = MyApplication.getInstance().getString(R.string.updates_notify_country_on);
				if (!checkState) {
					msg = MyApplication.getInstance().getString(R.string.updates_notify_country_off);
				}
				msg = msg.replace("###COUNTRYNAME###", AppUtils.getCountryName(clickTag.countryName));
				// The per-volcano branch patches one cache entry, but here many rows change at
				// once, so the dataChanged flag and the cache refresh call follow the bulk update
				// instead.
				MyApplication.dataChanged = true;
				QuakeCache.refreshVolcanoes();
				MyApplication.showToast(msg, 2000);
			}
		}
	}

	/**
	 * Attached to each notify button: a positive volcanoId targets one volcano, and otherwise
	 * countryName names the country to match.
	 */
	private static class ClickTag {
		private final int volcanoId;
		private final String countryName;

		ClickTag(int volcanoId, String countryName) {
			this.volcanoId = volcanoId;
			this.countryName = countryName;
		}
	}
}
