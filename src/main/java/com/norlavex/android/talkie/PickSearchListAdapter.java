/*
 * Binds a replaceable list of LocationPickObject entries to rows that show a name, a description
 * and an add button. Inflated rows are reused through a ViewHolder kept as the view tag. Pressing
 * a row's add button reports that row's position, with the action "add", to the
 * ListAdapterInterface given at construction. update swaps in a whole new list and asks the list
 * view to redraw.
 */
package com.norlavex.android.talkie;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.system.library.interfaces.ListAdapterInterface;
import com.norlavex.android.system.object.LocationPickObject;

import java.util.ArrayList;
import java.util.List;

public class PickSearchListAdapter extends BaseAdapter {

    /**
     * Starts empty, so getCount returns 0 until update is called.
     */
    private List<LocationPickObject> locations = new ArrayList<LocationPickObject>();

    private LayoutInflater create_inflate;
    private Context ct;
    private ListAdapterInterface listener;

    public PickSearchListAdapter(Context context, ListAdapterInterface listener) {
        this.create_inflate = LayoutInflater.from(context);
        this.ct = context;
        this.listener = listener;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means no recycled row is available, so one is inflated and its child
        // views are looked up once and cached in the holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = create_inflate.inflate(R.layout.listitem_location_pick, null);

            holder.name = (TextView) convertView.findViewById(R.id.location_pick_listitem_name);
            holder.desc = (TextView) convertView.findViewById(R.id.location_pick_listitem_desc);
            holder.addBtn = (ImageButton) convertView.findViewById(R.id.location_pick_listitem_add);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(locations.get(position).name);
        holder.desc.setText(locations.get(position).desc);
        // The listener is set again on every bind because a recycled row still holds the click
        // handler for the position it showed before.
        holder.addBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                listener.onInnerClick(position, "add");
            }
        });

        return convertView;
    }

    /**
     * Keeps the given list object itself rather than a copy, so later changes to it show up on the
     * next redraw.
     */
    public void update(List<LocationPickObject> locations) {

        this.locations = locations;

        notifyDataSetChanged();
    }

    public int getCount() {
        return locations.size();
    }

    public LocationPickObject getItem(int i) {
        return locations.get(i);
    }

    public long getItemId(int i) {
        // The row position doubles as the item ID.
        return (long) i;
    }

    static class ViewHolder {

        private TextView name;
        private TextView desc;
        private ImageButton addBtn;
    }
}
