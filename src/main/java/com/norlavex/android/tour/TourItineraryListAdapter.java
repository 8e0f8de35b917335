/*
 * Lists a tour's itinerary entries in ascending day order, one row per entry with a day label and
 * a details text. update stores the given list, sorts it in place by day and asks the list to
 * redraw. getView and getCount then read entries by position from that sorted list.
 */
package com.norlavex.android.tour;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.system.object.TourItineraryObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TourItineraryListAdapter extends BaseAdapter {
    private List<TourItineraryObject> itineraries = new ArrayList<TourItineraryObject>();

    private Context ct;

    private LayoutInflater create_inflate;

    public TourItineraryListAdapter(Context c) {
        ct = c;
        create_inflate = LayoutInflater.from(c);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
            holder = new ViewHolder();

            convertView = create_inflate.inflate(R.layout.listitem_tour_itinerary, null);

            holder.name = (TextView)convertView.findViewById(R.id.listitem_tour_schedule_day);
            holder.desc = (TextView)convertView.findViewById(R.id.listitem_tour_schedule_details);

            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        TourItineraryObject it = itineraries.get(position);

        // Label is the prefix resource, the day number and the postfix resource joined together.
        holder.name.setText(ct.getString(R.string.tour_schedule_day_prefix) +
                            it.day + ct.getString(R.string.tour_schedule_day_postfix));
        holder.desc.setText(it.details);

		return convertView;
	}

    public void update(List<TourItineraryObject> itineraries) {
        // The caller's list itself is kept and sorted below, so the caller also sees the new
        // order.
        this.itineraries = itineraries;

        Collections.sort(this.itineraries, new Comparator<TourItineraryObject>() {
            @Override
            public int compare(TourItineraryObject lhs, TourItineraryObject rhs) {
                // Ascending by day, so days 3, 1, 2 become 1, 2, 3; Collections.sort is stable, so
                // entries with the same day keep their input order.
                return lhs.day - rhs.day;
            }
        });

        notifyDataSetChanged();
    }

    public int getCount() {
        return itineraries.size();
    }

    public Object getItem(int position) {
        // Returns the position, not the itinerary entry.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        private TextView name;
        private TextView desc;
    }
}
