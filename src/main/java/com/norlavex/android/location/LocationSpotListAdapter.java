/*
 * Backs the spot list with one text row per LocationSpotObject showing its name_zh_CN, and
 * recycles rows through a ViewHolder kept in the view tag. update swaps in a new list and
 * refreshes the view.
 */
package com.norlavex.android.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.system.object.LocationSpotObject;

import java.util.ArrayList;
import java.util.List;

public class LocationSpotListAdapter extends BaseAdapter {

	static class ViewHolder {
		private TextView info;
	}

	private LayoutInflater create_inflate;
	@SuppressWarnings("unused")
	private Context ct;
	/**
	 * Starts empty so the list shows nothing before update is called.
	 */
	private List<LocationSpotObject> spots = new ArrayList<LocationSpotObject>();

	public LocationSpotListAdapter(Context context) {
		this.create_inflate = LayoutInflater.from(context);
		this.ct = context;
	}

	@Override
	public int getCount() {
		return this.spots.size();
	}

	@Override
	public LocationSpotObject getItem(int position) {
		return this.spots.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable across updates.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// New rows are inflated once; recycled rows reuse the holder stored in their tag, which
		// avoids another findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.create_inflate.inflate(R.layout.listitem_location_spot, null);
			holder.info = (TextView) convertView.findViewById(R.id.location_spot_listitem_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		LocationSpotObject spot = this.spots.get(position);
		holder.info.setText(spot.name_zh_CN);
		return convertView;
	}
	
	/**
	 * Keeps the given list reference without copying. null is not accepted, since getCount reads
	 * its size.
	 */
	public void update(List<LocationSpotObject> spots){
		this.spots = spots;
		notifyDataSetChanged();
	}
}
