/*
 * Binds tour summaries to list rows showing a thumbnail, name, description and a price converted
 * through a currency rate table loaded once from the local database. update, setStylePanel and
 * setStyleText store their value and call notifyDataSetChanged, after which getView rebinds each
 * visible row. Rows are recycled through a ViewHolder in the view's tag, so the image, the price
 * text and the visibility of the currency views are reset on every bind.
 */
package com.norlavex.android.module.homepage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.android.R;
import com.norlavex.android.entity.tour.TourBasicEntity;
import com.norlavex.android.service.data.sql.TourDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * homepage -> tour listitem
 */

public class HomepageTourListAdapter extends BaseAdapter {
    private LayoutInflater create_inflate;
    private Context ct;
    private List<TourBasicEntity> tours = new ArrayList<>();
    /**
     * 0 means no override, and getView applies a color only when it is non-zero.
     */
    private int colorText = 0, colorPanel = 0;

    /**
     * Filled once in the constructor from TourDbHandler.loadRateMapping and keyed by currency
     * code.
     */
    private HashMap<String, Double> rates = new HashMap<>();

    public HomepageTourListAdapter(Context context) {
        ct = context;
        create_inflate = LayoutInflater.from(context);
        TourDbHandler db = new TourDbHandler();
        rates = db.loadRateMapping(ct);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = create_inflate.inflate(R.layout.listitem_homepage_tour, null);
            holder.container = (FrameLayout) view.findViewById(R.id.tour_listitem_container);
            holder.photo = (ImageView) view.findViewById(R.id.tour_listitem_image);
            holder.name = (TextView) view.findViewById(R.id.tour_listitem_name);
            holder.description = (TextView) view.findViewById(R.id.tour_listitem_desc);
            holder.price = (TextView) view.findViewById(R.id.tour_listitem_price);
            holder.price_cny = (ImageView) view.findViewById(R.id.tour_listitem_price_cny);
            holder.price_up = (TextView) view.findViewById(R.id.tour_listitem_price_up);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        TourBasicEntity tour = tours.get(position);
        String tmp = tour.image_thumb;
        // A recycled row may still have a load running for its previous tour. Cancelling that load
        // first and showing the default image keeps its result from landing on this row.
        ImageLoader.getInstance().cancelDisplayTask(holder.photo);
        holder.photo.setImageResource(R.mipmap.default_tour);
        // An empty thumbnail path skips the load and leaves the default image in place.
        if (tmp.length() > 0) {
            String url = HttpRequestHelper.genImageURL(ct, ct.getString(R.string.api_system_image_cat_product) + tmp);
            ImageLoader.getInstance().displayImage(url, holder.photo);
        }
        holder.name.setText(tour.name);
        holder.description.setText(tour.description);
        // A negative min_price or an unknown currency shows the invalid-price text and hides the
        // currency icon and the "up" label. Otherwise min_price times the rate divided by 100 is
        // shown to one decimal, so 5000 at rate 7.2 gives 360.0.
        if (!(tour.min_price < 0d) && rates.containsKey(tour.currency)) {
            double rate = rates.get(tour.currency);
            double yuan_price = tour.min_price * rate / 100;
            holder.price.setText(String.format("%.1f", yuan_price));
            holder.price_cny.setVisibility(View.VISIBLE);
            holder.price_up.setVisibility(View.VISIBLE);
        } else {
            holder.price.setText(ct.getString(R.string.tour_price_invalid));
            holder.price_cny.setVisibility(View.GONE);
            holder.price_up.setVisibility(View.GONE);
        }

        // The text color applies to both the name and the description.
        if (colorText != 0) {
            holder.name.setTextColor(colorText);
            holder.description.setTextColor(colorText);
        }
        if (colorPanel != 0) {
            holder.container.setBackgroundColor(colorPanel);
        }
        return view;
    }

    public void update(List<TourBasicEntity> tours) {
        // The caller's list object is stored as it is and read directly by getCount, getItem and
        // getView.
        this.tours = tours;
        notifyDataSetChanged();
    }

    public void setStylePanel(int color_r) {
        this.colorPanel = color_r;
        notifyDataSetChanged();
    }

    public void setStyleText(int color_r) {
        this.colorText = color_r;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        private FrameLayout container;
        private ImageView photo;
        private TextView name, description, price_up, price;
        private ImageView price_cny;
    }

    @Override
    public int getCount() {
        return tours.size();
    }

    @Override
    public TourBasicEntity getItem(int i) {
        return tours.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
