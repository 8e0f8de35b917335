/*
 * Turns a list of tours into rows showing a thumbnail, name, description and a minimum price
 * converted by a per-currency rate loaded once in the constructor. HomepageFragment calls getView
 * itself with a null convertView to build rows inside a LinearLayout, so each of its calls
 * inflates a new row. update swaps the list and setStyle sets the colors, both taking effect on
 * the next getView. Unlike the grid adapter, every tour in the list gets a row.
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
import com.norlavex.android.system.object.TourBasicObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomepageTourListAdapter extends BaseAdapter {

    private LayoutInflater create_inflate;
    private Context ct;
    /**
     * Starts as an empty list, so getCount is 0 before the first update.
     */
    private List<TourBasicObject> tours;
    private int colorPanel = -1;
    private int colorText = -1;
    /**
     * Keyed by currency code and loaded once in the constructor; a currency added later is treated
     * as having no rate until a new adapter is built.
     */
    private HashMap<String, Double> rates = new HashMap<>();

    public HomepageTourListAdapter(Context context) {
        tours = new ArrayList<>();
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

            convertView = create_inflate.inflate(R.layout.listitem_homepage_tour, null);

            holder.container = (FrameLayout)convertView.findViewById(R.id.tour_listitem_container);
            holder.photo = (ImageView)convertView.findViewById(R.id.tour_listitem_image);
            holder.name = (TextView)convertView.findViewById(R.id.tour_listitem_name);
            holder.description = (TextView)convertView.findViewById(R.id.tour_listitem_desc);
            holder.price = (TextView)convertView.findViewById(R.id.tour_listitem_price);
            holder.price_cny = (ImageView)convertView.findViewById(R.id.tour_listitem_price_cny);
            holder.price_up = (TextView)convertView.findViewById(R.id.tour_listitem_price_up);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Text color goes to both name and description; -1 leaves both as the layout or an earlier
        // bind set them.
        if (colorText != -1) {
            holder.name.setTextColor(colorText);
            holder.description.setTextColor(colorText);
        }
        if (colorPanel != -1) {
            holder.container.setBackgroundColor(colorPanel);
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
        holder.description.setText(tour.description);
        // A negative price or a currency missing from the rate map shows the invalid-price text
        // and hides the currency icon and the "up" label.
        if (tour.min_price < 0 || !rates.containsKey(tour.currency)) {
            holder.price.setText(ct.getString(R.string.tour_price_invalid));
            holder.price_cny.setVisibility(View.GONE);
            holder.price_up.setVisibility(View.GONE);
        }
        else {
            double rate = rates.get(tour.currency);
            // For example, min_price 9900 with rate 1.0 gives 9900 * 1.0 / 100 = 99.0, shown as
            // "99.0"; the decimal mark follows the default locale.
            double price = tour.min_price * rate / 100;
            holder.price.setText(String.format("%.1f", price));
            holder.price_cny.setVisibility(View.VISIBLE);
            holder.price_up.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public void update(List<TourBasicObject> tours) {
        // Keeps the caller's list itself, so later changes the caller makes to that list show on
        // the next getView.
        this.tours = tours;
        this.notifyDataSetChanged();
    }

    public void setStyle(int panel, int text) {
        colorPanel = panel;
        colorText = text;
    }

    static class ViewHolder {
        private FrameLayout container;
        private ImageView photo;
        private TextView name;
        private TextView description;
        private TextView price;
        private ImageView price_cny;
        private TextView price_up;
    }

    public int getCount() {
        return tours.size();
    }

    public TourBasicObject getItem(int position) {
        return tours.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
}
