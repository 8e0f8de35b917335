/*
 * Shows a tour's price tiers, one row each with a title, a price line and optional remarks. The
 * title comes from getPriceLabel, which turns the minimum and maximum people counts into a range.
 * update replaces the list and redraws, and getView reads tiers by position.
 */
package com.norlavex.android.tour;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.system.object.TourPriceObject;

import java.util.ArrayList;
import java.util.List;

public class TourPriceListAdapter extends BaseAdapter {
    private List<TourPriceObject> prices = new ArrayList<TourPriceObject>();

    private Context ct;

    private LayoutInflater create_inflate;

    public TourPriceListAdapter(Context c) {
        ct = c;
        create_inflate = LayoutInflater.from(c);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
            holder = new ViewHolder();

            convertView = create_inflate.inflate(R.layout.listitem_tour_price, null);
            holder.title = (TextView)convertView.findViewById(R.id.tour_price_listitem_title);
            holder.info = (TextView)convertView.findViewById(R.id.tour_price_listitem_info);
            holder.remarks = (TextView)convertView.findViewById(R.id.tour_price_listitem_remarks);

            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        TourPriceObject p = prices.get(position);

        holder.title.setText(getPriceLabel(p));
        // Price line is the prefix resource, the price, the currency resource and the unit joined
        // together.
        holder.info.setText(ct.getString(R.string.tour_price_unit_prefix) +
                p.price + ct.getString(R.string.tour_price_currency) + p.unit);

        holder.remarks.setText(p.remarks);
        // Visibility is set in both cases because a recycled row may still have remarks hidden
        // from an earlier tier.
        if (p.remarks.length() == 0) {
            holder.remarks.setVisibility(View.GONE);
        } else {
            holder.remarks.setVisibility(View.VISIBLE);
        }

		return convertView;
	}

    public void update(List<TourPriceObject> prices) {
        this.prices = prices;
        notifyDataSetChanged();
    }

    /**
     * With unit "pax": both counts empty gives "pax"; only max "6" gives "6pax"; only min "2"
     * gives "2pax"; min and max both "4" gives "4pax"; min "2" and max "6" gives "2pax", the scale
     * resource and "6pax".
     */
    private String getPriceLabel(TourPriceObject p) {
        String label;

        if (p.min_num_people.length() == 0 && p.max_num_people.length() == 0) {
            label = p.unit;
        } else if (p.min_num_people.length() == 0) {
            label = p.max_num_people + p.unit;
        } else if (p.max_num_people.length() == 0) {
            label = p.min_num_people + p.unit;
        } else if (p.min_num_people.equals(p.max_num_people)) {
            label = p.min_num_people + p.unit;
        } else {
            label = p.min_num_people + p.unit + 
                ct.getString(R.string.tour_price_scale) + p.max_num_people + p.unit;
        }

        return label;
    }

    public int getCount() {
        return prices.size();
    }

    public Object getItem(int position) {
        // Returns the position, not the price tier.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        private TextView title;
        private TextView info;
        private TextView remarks;
    }
}
