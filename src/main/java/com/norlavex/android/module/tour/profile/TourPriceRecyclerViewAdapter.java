/*
 * Binds tour price entries to rows with a group-size label, a price line and optional remarks.
 * getPriceLabel builds the label from the minimum and maximum people strings plus the unit. The
 * price line joins string resources around the price and unit.
 */
package com.norlavex.android.module.tour.profile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.entity.tour.TourPriceEntity;

import java.util.ArrayList;
import java.util.List;

public class TourPriceRecyclerViewAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>
{
    private Context ct;
    /**
     * Replaced wholesale by update. The list passed in is kept, not copied.
     */
    private List<TourPriceEntity> prices = new ArrayList<>();

    public TourPriceRecyclerViewAdapter(Context context)
    {
        ct = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_tour_price, parent, false);
        return new PriceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        PriceViewHolder h = (PriceViewHolder) holder;
        TourPriceEntity price = prices.get(position);

        h.title.setText(getPriceLabel(price));
        // Reads as prefix, price, currency text, then unit, all joined with no separators.
        h.info.setText(ct.getString(R.string.tour_price_unit_prefix) + price.price + ct.getString(R.string.tour_price_currency) + price.unit);
        h.remarks.setText(price.remarks);
        // Both branches set visibility because a recycled holder may still carry the previous
        // row's state.
        if(price.remarks.length() == 0)
            h.remarks.setVisibility(View.GONE);
        else
            h.remarks.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount()
    {
        return prices.size();
    }

    public void update(List<TourPriceEntity> prices)
    {
        this.prices = prices;
        notifyDataSetChanged();
    }

    private String getPriceLabel(TourPriceEntity price)
    {
        // An empty string means that bound is absent. With unit "pax": min "" and max "" gives
        // "pax", min "" and max "6" gives "6pax", and min "2" and max "" gives "2pax".
        if(price.min_num_people.length() == 0 && price.max_num_people.length() == 0)
        {
            return price.unit;
        }
        else if(price.min_num_people.length() == 0)
        {
            return price.max_num_people + price.unit;
        }
        else if(price.max_num_people.length() == 0)
        {
            return price.min_num_people + price.unit;
        }
        else
        {
            // Equal bounds collapse to one value, so "4" and "4" gives "4pax". Different bounds
            // give "2pax", then the scale string, then "6pax".
            if(price.min_num_people.equals(price.max_num_people))
            {
                return price.min_num_people + price.unit;
            }
            else
            {
                return price.min_num_people + price.unit + ct.getString(R.string.tour_price_scale) + price.max_num_people + price.unit;
            }
        }
    }

    public int getCount()
    {
        return prices.size();
    }

    /**
     * Returns the position, not the price entry.
     */
    public Object getItem(int position)
    {
        return position;
    }

    public static class PriceViewHolder extends RecyclerView.ViewHolder
    {
        public TextView title;
        public TextView info;
        public TextView remarks;

        public PriceViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tour_price_listitem_title);
            info = (TextView) itemView.findViewById(R.id.tour_price_listitem_info);
            remarks = (TextView) itemView.findViewById(R.id.tour_price_listitem_remarks);
        }
    }


}
