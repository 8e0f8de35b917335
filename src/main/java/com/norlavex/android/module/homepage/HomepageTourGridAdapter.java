/*
 * Binds a list of tour summaries to grid cells, each showing a thumbnail loaded through Universal
 * Image Loader, the tour name and a price converted with a currency rate table read once from the
 * local database at construction. Callers push data through update and colors through
 * setStylePanel and setStyleText. Each of these stores its value and calls notifyDataSetChanged,
 * so the grid calls getView again. getView recycles cells through a ViewHolder kept in the view's
 * tag, so every field it sets must be set again on each bind.
 */
package com.norlavex.android.module.homepage;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.norlavex.android.R;
import com.norlavex.android.entity.tour.TourBasicEntity;
import com.norlavex.android.service.data.sql.TourDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.system.library.view.SquaredImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * homepage -> tour listitem
 */

public class HomepageTourGridAdapter extends BaseAdapter {
    private LayoutInflater create_inflate;
    private Context ct;
    private List<TourBasicEntity> tours = new ArrayList<>();
    /**
     * A value of 0 means no override, and getView then leaves the layout's own color.
     */
    private int colorText = 0, colorPanel = 0;

    /**
     * Maps a currency code to its conversion rate. It is loaded once in the constructor, so rates
     * stored later in the database are not seen by this adapter.
     */
    private HashMap<String, Double> rates = new HashMap<>();
    private DisplayImageOptions imageLoaderOptions;

    public HomepageTourGridAdapter(Context context) {
        ct = context;
        create_inflate = LayoutInflater.from(context);
        TourDbHandler db = new TourDbHandler();
        rates = db.loadRateMapping(ct);
        // Shared by every cell: the default image shows while loading, for an empty URL and on
        // failure. RGB_565 uses half the memory per pixel of ARGB_8888, and results are cached
        // both in memory and on disk.
        imageLoaderOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.app_image_default) // resource or drawable
                .showImageForEmptyUri(R.mipmap.app_image_default) // resource or drawable
                .showImageOnFail(R.mipmap.app_image_default) // resource or drawable
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true).build();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A null view means a new cell, so it is inflated and its child views are cached in the
        // tag; otherwise the holder stored there is reused.
        if (view == null) {
            holder = new ViewHolder();
            view = create_inflate.inflate(R.layout.griditem_homepage_tour, null);
            holder.container = (FrameLayout) view.findViewById(R.id.homepage_tour_container);
            holder.photo = (SquaredImageView) view.findViewById(R.id.homepage_tour_image);
            holder.name = (TextView) view.findViewById(R.id.homepage_tour_name);
            holder.view = (TextView) view.findViewById(R.id.homepage_tour_stat_view);
            holder.deal = (TextView) view.findViewById(R.id.homepage_tour_stat_deal);
            holder.price = (TextView) view.findViewById(R.id.homepage_tour_price);
            holder.price_cny = (ImageView) view.findViewById(R.id.homepage_tour_price_cny);
            holder.price_up = (TextView) view.findViewById(R.id.homepage_tour_price_up);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        TourBasicEntity tour = tours.get(position);
        // The thumbnail path is appended to the product image category string before genImageURL
        // builds the full address.
        String url = HttpRequestHelper.genImageURL(ct, ct.getString(R.string.api_system_image_cat_product) + tour.image_thumb);
        // The wrapper is created with false so the loader does not measure the view's actual size.
        ImageLoader.getInstance().displayImage(url, new ImageViewAware(holder.photo, false), imageLoaderOptions);
        holder.name.setText(tour.name);
        // A negative min_price or a currency missing from rates shows the invalid-price text and
        // hides the currency icon and the "up" label. Otherwise the price is min_price times the
        // rate divided by 100, formatted to one decimal. For example, 12000 at rate 6.5 gives
        // 780.0.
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

        if (colorText != 0) {
            holder.name.setTextColor(colorText);
        }
        if (colorPanel != 0) {
            holder.container.setBackgroundColor(colorPanel);
        }
        return view;
    }

    public void update(List<TourBasicEntity> tours) {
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
        private SquaredImageView photo;
        private TextView name, view, deal, price_up, price;
        private ImageView price_cny;
    }

    /**
     * Counts below 10000 are returned as they are. Larger counts are divided by 1000 with integer
     * division and get a K suffix, so 12345 becomes "12K".
     */
    private String formatStatCount(int view) {
        if (view < 10000) {
            return "" + view;
        } else {
            return (view / 1000) + "K";
        }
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
        // The position doubles as the id, so an id only identifies a tour while the list stays
        // unchanged.
        return position;
    }
}
