/*
 * Turns a list of tours into grid cells for the month picks, each with a thumbnail, a name and a
 * minimum price converted by a per-currency rate. The rates are loaded once in the constructor;
 * update swaps the tour list and setStyle sets the colors, both taking effect on the next getView.
 * getCount caps the grid at four cells whatever the list size. Colors equal to -1 are left
 * unapplied.
 */
package com.norlavex.android.main;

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
import com.norlavex.android.system.database.TourDbHandler;
import com.norlavex.android.system.library.view.SquaredImageView;
import com.norlavex.android.system.object.TourBasicObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomepageTourGridAdapter extends BaseAdapter {

    private LayoutInflater create_inflate;
    private Context ct;
    private int colorPanel = -1;
    private int colorText = -1;
    /**
     * Keyed by the tour's currency code; loaded once, so rates stored after the adapter is built
     * are not seen.
     */
    private HashMap<String, Double> rates = new HashMap<>();
    private List<TourBasicObject> tours = new ArrayList<>();

    public HomepageTourGridAdapter(Context context) {
        ct = context;
        this.create_inflate = LayoutInflater.from(context);
        TourDbHandler db = new TourDbHandler();
        rates = db.loadRateMapping(ct);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and looks up the child views only when no recycled view is passed; a recycled
        // view carries its holder in its tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = create_inflate.inflate(R.layout.griditem_homepage_tour, null);

            holder.container = (FrameLayout)convertView.findViewById(R.id.homepage_tour_container);
            holder.photo = (SquaredImageView)convertView.findViewById(R.id.homepage_tour_image);
            holder.name = (TextView)convertView.findViewById(R.id.homepage_tour_name);
            holder.price = (TextView)convertView.findViewById(R.id.homepage_tour_price);
            holder.price_cny = (ImageView)convertView.findViewById(R.id.homepage_tour_price_cny);
            holder.price_up = (TextView)convertView.findViewById(R.id.homepage_tour_price_up);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Applied only when set, so with -1 a cell keeps the color its layout or an earlier bind
        // gave it.
        if (colorPanel != -1) {
            holder.container.setBackgroundColor(colorPanel);
        }
        if (colorText != -1) {
            holder.name.setTextColor(colorText);
        }

        TourBasicObject tour = tours.get(position);
        String imageKey = tour.image_thumb;
        if (imageKey.length() > 0) {
            // The thumbnail URL is three string resources followed by the tour's image key.
            String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_system_image_load) + ct.getString(R.string.api_system_image_cat_product) + imageKey;
            ImageLoader.getInstance().displayImage(url, holder.photo);
        }
        else {
            // Cancels any load still pending for this ImageView, so a request from an earlier bind
            // of a recycled view cannot land later and replace the icon.
            ImageLoader.getInstance().cancelDisplayTask(holder.photo);
            holder.photo.setImageResource(R.mipmap.app_icon);
        }

        holder.name.setText(tour.name);

        // A negative price or a currency with no rate shows the invalid-price text and hides the
        // currency icon and the "up" label.
        if (tour.min_price < 0 || !rates.containsKey(tour.currency)) {
            holder.price.setText(ct.getString(R.string.tour_price_invalid));
            holder.price_cny.setVisibility(View.GONE);
            holder.price_up.setVisibility(View.GONE);
        }
        else {
            double rate = rates.get(tour.currency);
            // For example, min_price 12345 and rate 0.5 give 12345 * 0.5 / 100 = 61.725, shown as
            // "61.7"; String.format uses the default locale, so the decimal mark may be a comma.
            double price = tour.min_price * rate / 100;
            holder.price.setText(String.format("%.1f", price));
            holder.price_cny.setVisibility(View.VISIBLE);
            holder.price_up.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public void update(List<TourBasicObject> tours) {
        this.tours = tours;
        this.notifyDataSetChanged();
    }

    public void setStyle(int panel, int text) {
        colorPanel = panel;
        colorText = text;
    }

    static class ViewHolder {
        private FrameLayout container;
        private SquaredImageView photo;
        private TextView name;
        private TextView price;
        private ImageView price_cny;
        private TextView price_up;
    }

    /**
     * Caps the grid at four cells; getItem is not capped and reads the full list.
     */
    public int getCount() {
        return Math.min(tours.size(), 4);
    }

    public TourBasicObject getItem(int position) {
        return tours.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
}
