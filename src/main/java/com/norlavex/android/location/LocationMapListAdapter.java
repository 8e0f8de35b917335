/*
 * Backs a list of upper locations in which each row shows the upper's name over a container of
 * clickable labels for its cities. getView loads an upper's cities from the database when its
 * cache entry is missing or empty and caches them by upper_id. It then reuses, hides or adds label
 * views to match the number of cities. Label clicks go to the owner's pickMapLocation. The active
 * flag is passed to the database loads and also decides whether all cities or at most ten are
 * shown.
 */
package com.norlavex.android.location;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.system.database.LocationDbHandler;
import com.norlavex.android.system.library.interfaces.LocationMapInterface;
import com.norlavex.android.system.library.view.LabelContainerView;
import com.norlavex.android.system.library.view.ViewCreator;
import com.norlavex.android.system.object.LocationObject;
import com.norlavex.android.system.tool.Tool;

import java.util.ArrayList;
import java.util.List;

public class LocationMapListAdapter extends BaseAdapter {

	static class ViewHolder {
		private TextView upper;
		private LabelContainerView lowerContainer;
	}

	private LayoutInflater create_inflate;
	private Context ct;
	/**
	 * Passed to the database loads; when false, it caps the labels per row at ten.
	 */
	private boolean active;
	private List<LocationObject> uppers = new ArrayList<LocationObject>();
	/**
	 * Cities cached per upper_id, filled lazily in getView.
	 */
	private SparseArray<List<LocationObject>> map = new SparseArray<List<LocationObject>>();
	private LocationDbHandler db;
	private LocationMapInterface owner;

	public LocationMapListAdapter(Context ct, LocationMapInterface owner, boolean active) {
		this.create_inflate = LayoutInflater.from(ct);
		this.ct = ct;
		this.active = active;
		this.owner = owner;
		this.db = new LocationDbHandler();
	}

	@Override
	public int getCount() {
		return this.uppers.size();
	}

	@Override
	public LocationObject getItem(int position) {
		return this.uppers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.create_inflate.inflate(R.layout.listitem_location_map, null);
			holder.upper = (TextView) convertView.findViewById(R.id.location_map_listitem_upper);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final LocationObject upper = this.uppers.get(position);
		// upper_id 3145728 with lower_id 0 shows the location_province_null string in place of the
		// name.
		holder.upper.setText(upper.upper_id == 3145728 && upper.lower_id == 0 ? ct.getString(R.string.location_province_null) : upper.name_zh_CN);
		// The label container is looked up on every call and stored in the holder, so it always
		// matches the recycled row.
		holder.lowerContainer = (LabelContainerView) convertView.findViewById(R.id.location_map_listitem_lower_container);

		// Cities are loaded once per upper location and cached
		List<LocationObject> cities = new ArrayList<LocationObject>();
		// A missing key returns the empty default list, so an upper whose cities came back empty
		// is queried again on each bind instead of being treated as cached.
		if (map.get(upper.upper_id, cities).size() > 0) {
			cities = map.get(upper.upper_id);
		} else {
			// Uppers whose getIntegerHexLeft value is "0030" load with loadChinaProvinceCities;
			// all others load with loadOutboundCountryCities.
			if (Tool.getIntegerHexLeft(upper.upper_id).equals("0030")) {
				cities = db.loadChinaProvinceCities(ct, upper, active);
			} else {
				cities = db.loadOutboundCountryCities(ct, upper, active);
			}
			map.put(upper.upper_id, cities);
		}

		int childcount = holder.lowerContainer.getChildCount();
		int cnt = 0;

		if (active) {
			cnt = cities.size();
		} else {
			// For example, 25 cities show 25 labels when active and 10 when not.
			cnt = Math.min(cities.size(), 10);
		}

		// Reuse existing label views, hiding the surplus or adding missing ones
		if (childcount >= cnt) {
			// A recycled row may carry more labels than needed. For example, 6 children for 4
			// cities updates children 0 to 3 and hides 4 and 5.
			for (int i = childcount - 1; i >= 0; i--) {
				final TextView tv = (TextView) holder.lowerContainer.getChildAt(i);
				if (i < cnt) {
					final LocationObject lower = cities.get(i);
					tv.setVisibility(View.VISIBLE);
					tv.setText(lower.name_zh_CN);
					// Each shown label gets a fresh listener bound to its current city, since a
					// recycled label may still hold another row's listener.
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View clicked) {
							owner.pickMapLocation(lower);
						}
					});
				} else {
					tv.setVisibility(View.GONE);
				}
			}
		} else {
			// This branch handles fewer labels than cities. For example, 3 children for 5 cities
			// updates the 3 and creates 2 more; labels are never removed, only hidden.
			for (int i = 0; i < cnt; i++) {
				final LocationObject lower = cities.get(i);
				if (i < childcount) {
					final TextView tv = (TextView) holder.lowerContainer.getChildAt(i);
					tv.setVisibility(View.VISIBLE);
					tv.setText(lower.name_zh_CN);
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View clicked) {
							owner.pickMapLocation(lower);
						}
					});
				} else {
					TextView tv = ViewCreator.createTextView(ct, ViewCreator.LABEL_BORDER);
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View clicked) {
							owner.pickMapLocation(lower);
						}
					});
					tv.setText(lower.name_zh_CN);
					holder.lowerContainer.addView(tv);
				}
			}
		}
		return convertView;
	}

	/**
	 * Replaces the uppers but keeps the city cache, so cities for an upper_id already cached with
	 * entries are not reloaded.
	 */
	public void update(List<LocationObject> uppers) {
		this.uppers = uppers;
		notifyDataSetChanged();
	}
}
