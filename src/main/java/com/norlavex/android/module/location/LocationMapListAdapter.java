/*
 * Shows a list of upper-level locations. Each row holds the upper name above a container of
 * clickable labels for its lower-level locations. The lower lists are loaded lazily from
 * LocationDbHandler the first time a row is bound and kept in a SparseArray keyed by upper_id.
 * Tapping a label passes that lower location to the owner's pickMapLocation. The active flag is
 * passed to the database loaders and also lifts the ten-label limit.
 */
package com.norlavex.android.module.location;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.entity.sub.LocationEntity;
import com.norlavex.android.service.data.sql.LocationDbHandler;
import com.norlavex.android.system.library.interfaces.LocationMapInterface;
import com.norlavex.android.system.library.view.LabelContainerView;
import com.norlavex.android.system.library.view.ViewCreator;
import com.norlavex.android.system.tool.Tool;

import java.util.ArrayList;
import java.util.List;

/**
 * location -> mapping listitem
 */

public class LocationMapListAdapter extends BaseAdapter {
    private LayoutInflater create_inflate;
    private Context ct;
    private List<LocationEntity> uppers = new ArrayList<>();
    /**
     * Maps upper_id to its loaded lower locations. getView fills it and nothing clears it, so
     * entries outlive calls to update.
     */
    private SparseArray<List<LocationEntity>> map = new SparseArray<>();
    private boolean active;
    private LocationMapInterface owner;
    private LocationDbHandler db;

    public LocationMapListAdapter(Context context, LocationMapInterface owner, boolean active) {
        create_inflate = LayoutInflater.from(context);
        ct = context;
        this.active = active;
        this.owner = owner;
        db = new LocationDbHandler();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = create_inflate.inflate(R.layout.listitem_location_map, null);
            holder.upper = (TextView) view.findViewById(R.id.location_map_listitem_upper);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        LocationEntity loc = uppers.get(position);
        // The row whose upper_id is 0x00300000 and whose lower_id is 0 shows the
        // location_province_null string instead of its own name.
        holder.upper.setText((loc.upper_id == 0x00300000 && loc.lower_id == 0) ? ct.getString(R.string.location_province_null) : loc.name_zh_CN);
        // Looked up on every bind rather than when the holder is created. The labels inside the
        // container are kept across recycling.
        holder.lowerContainer = (LabelContainerView) view.findViewById(R.id.location_map_listitem_lower_container);

        List<LocationEntity> lowers = new ArrayList<>();
        // get with a default returns the empty list for a missing key. A cached list that is empty
        // is also treated as missing, so it is loaded again on each bind.
        if (map.get(loc.upper_id, lowers).size() > 0) {
            lowers = map.get(loc.upper_id);
        } else {
            // The left part of upper_id in hex picks the loader: "0030" goes to
            // loadChinaProvinceCities and anything else to loadOutboundCountryCities.
            if (Tool.getIntegerHexLeft(loc.upper_id).equals("0030")) {
                lowers = db.loadChinaProvinceCities(ct, loc, active);
            } else {
                lowers = db.loadOutboundCountryCities(ct, loc, active);
            }
            map.put(loc.upper_id, lowers);
        }
        int childcount = holder.lowerContainer.getChildCount();
        // When not active, at most 10 labels show, so 25 lowers gives cnt 10.
        int cnt = active ? lowers.size() : Math.min(lowers.size(), 10);
        // Existing label views are reused before new ones are made. With 7 children and cnt 4,
        // children 0 to 3 are rebound and 4 to 6 are hidden. With 3 children and cnt 5, the else
        // branch rebinds 0 to 2 and adds two new labels.
        if (childcount >= cnt) {
            for (int i = childcount - 1; i >= 0; --i) {
                TextView tv = (TextView) holder.lowerContainer.getChildAt(i);
                if (i < cnt) { // update
                    final LocationEntity lower = lowers.get(i);
                    tv.setVisibility(View.VISIBLE);
                    tv.setText((lower.name_zh_CN));
                    // The listener is replaced on each bind so that a reused label reports the
                    // lower location it now shows.
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            owner.pickMapLocation(lower);
                        }
                    });
                } else tv.setVisibility(View.GONE);
            }
        } else {
            for (int i = 0; i < cnt; ++i) {
                final LocationEntity lower = lowers.get(i);
                if (i < childcount) { // update

                    TextView tv = (TextView) holder.lowerContainer.getChildAt(i);
                    tv.setVisibility(View.VISIBLE);
                    tv.setText((lower.name_zh_CN));
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            owner.pickMapLocation(lower);
                        }
                    });
                } else {
                    // New labels use the bordered style from ViewCreator and stay in the container
                    // for later binds.
                    TextView tv = ViewCreator.createTextView(ct, ViewCreator.LABEL_BORDER);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            owner.pickMapLocation(lower);
                        }
                    });
                    tv.setText(lower.name_zh_CN);
                    holder.lowerContainer.addView(tv);
                }
            }
        }
        return view;
    }

    public void update(List<LocationEntity> locs) {
        this.uppers = locs;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        private TextView upper;
        private LabelContainerView lowerContainer;
    }

    @Override
    public int getCount() {
        return uppers.size();
    }

    @Override
    public LocationEntity getItem(int i) {
        // Returns null for an index outside the list instead of throwing.
        return (i >= 0 && i < uppers.size()) ? uppers.get(i) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
