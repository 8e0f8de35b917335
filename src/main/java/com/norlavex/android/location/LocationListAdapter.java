/*
 * Backs a list view with location names, one basic row per LocationObject showing its name_zh_CN,
 * and recycles rows through a ViewHolder kept in the view tag.
 */
package com.norlavex.android.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.system.object.LocationObject;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends BaseAdapter {

	static class ViewHolder {
		private TextView info;
	}

	private LayoutInflater create_inflate;
	@SuppressWarnings("unused")
	private Context ct;
	/**
	 * Starts empty so getCount works before the first update.
	 */
	private List<LocationObject> locs = new ArrayList<LocationObject>();

	public LocationListAdapter(Context context) {
		this.create_inflate = LayoutInflater.from(context);
		this.ct = context;
	}

	@Override
	public int getCount() {
		return this.locs.size();
	}

	@Override
	public LocationObject getItem(int position) {
		return this.locs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// New rows are inflated and have their text view looked up once; recycled rows get their
		// holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.create_inflate.inflate(R.layout.listitem_location_basic, null);
			holder.info = (TextView) convertView.findViewById(R.id.location_basic_listitem_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		LocationObject loc = this.locs.get(position);
		holder.info.setText(loc.name_zh_CN);
		return convertView;
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy. It must not be given null, since getCount
	 * reads its size.
	 */
	public void update(List<LocationObject> locs){
		this.locs = locs;
		notifyDataSetChanged();
	}
}
