/*
 * Shows a list of location spots as single-line rows, each holding the spot's name_zh_CN. update
 * swaps in the given list and calls notifyDataSetChanged, and getView reuses rows through a
 * ViewHolder stored in the view's tag.
 */
package com.norlavex.android.module.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.entity.sub.LocationSpotEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * location -> listitem
 */

public class LocationSpotListAdapter extends BaseAdapter {
    private LayoutInflater create_inflate;
    private Context ct;
    private List<LocationSpotEntity> spots = new ArrayList<>();

    public LocationSpotListAdapter(Context context) {
        create_inflate = LayoutInflater.from(context);
        ct = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and has its TextView cached; a recycled row reads its holder
        // from the tag.
        if (view == null) {
            holder = new ViewHolder();
            view = create_inflate.inflate(R.layout.listitem_location_spot, null);
            holder.info = (TextView) view.findViewById(R.id.location_spot_listitem_info);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        LocationSpotEntity loc = spots.get(position);
        holder.info.setText(loc.name_zh_CN);
        return view;
    }

    /**
     * The given list is kept as it is and read directly by getCount, getItem and getView.
     */
    public void update(List<LocationSpotEntity> locs) {
        this.spots = locs;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        private TextView info;
    }

    @Override
    public int getCount() {
        return spots.size();
    }

    /**
     * An index outside 0 to getCount() minus 1 makes List.get throw.
     */
    @Override
    public LocationSpotEntity getItem(int i) {
        return spots.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so it only identifies a spot while the list stays
        // unchanged.
        return position;
    }
}
