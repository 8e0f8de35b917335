/*
 * Backs a list of location pick results: update swaps in a new list and refreshes the list view,
 * and getView binds each entry's name and description into a recycled row. Taps on a row's add
 * control go to the callback as onInnerClick(position, "add").
 */
package com.norlavex.android.module.talkie;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.entity.sub.LocationPickObject;
import com.norlavex.android.system.library.interfaces.AdapterCallbackInterface;

import java.util.ArrayList;
import java.util.List;

public class PickSearchListAdapter extends BaseAdapter {

    /**
     * Starts empty, so getCount returns 0 before the first update. update stores the given list
     * itself, and getCount calls size on it, so update needs a non-null list.
     */
    private List<LocationPickObject> locations;
    private LayoutInflater create_inflate;
    private Context ct;
    private AdapterCallbackInterface listener;

    public PickSearchListAdapter(Context c, AdapterCallbackInterface l) {
        super();
        locations = new ArrayList<>();
        create_inflate = LayoutInflater.from(c);
        ct = c;
        listener = l;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a newly inflated row looks up its three views and stores them in a ViewHolder tag.
        // A recycled row reads the holder back and skips the findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = create_inflate.inflate(R.layout.listitem_location_pick, null);

            holder.name = (TextView) convertView.findViewById(R.id.location_pick_listitem_name);
            holder.desc = (TextView) convertView.findViewById(R.id.location_pick_listitem_desc);
            holder.add = (TextView) convertView.findViewById(R.id.location_pick_listitem_add);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(locations.get(position).name);
        holder.desc.setText(locations.get(position).desc);
        // A new listener is set on every bind, so a recycled row reports its current position
        // rather than the position it first showed.
        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onInnerClick(position, "add");
            }
        });

        return convertView;
    }

    static class ViewHolder {
        private TextView name, desc, add;
    }

    public void update(List<LocationPickObject> l) {
        locations = l;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public LocationPickObject getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id can point to a different entry after update
        // replaces the list.
        return position;
    }

}
