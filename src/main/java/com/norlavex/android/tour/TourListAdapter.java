/*
 * Shows tours as rows with a thumbnail, name, description and a price converted by a currency
 * rate. The constructor loads the rate map once from TourDbHandler, and getView looks up each
 * tour's currency in it to scale min_price. update replaces the tour list and redraws. Unlike the
 * other adapters here, getItem returns the tour object for a row.
 */
package com.norlavex.android.tour;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.android.R;
import com.norlavex.android.system.database.TourDbHandler;
import com.norlavex.android.system.object.TourBasicObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TourListAdapter extends BaseAdapter {
    /**
     * Keyed by the same currency strings as TourBasicObject.currency; filled once in the
     * constructor, so later rate changes are not seen by this adapter.
     */
    private HashMap<String, Double> rates = new HashMap<String, Double>();

    private List<TourBasicObject> tours = new ArrayList<TourBasicObject>();

    private Context ct;

    private LayoutInflater create_inflate;

    public TourListAdapter(Context c) {
        ct = c;
        create_inflate = LayoutInflater.from(c);

        TourDbHandler db = new TourDbHandler();
        rates = db.loadRateMapping(ct);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
            holder = new ViewHolder();

            convertView = create_inflate.inflate(R.layout.listitem_tour, null);
            holder.photo = (ImageView)convertView.findViewById(R.id.tour_listitem_image);
            holder.name = (TextView)convertView.findViewById(R.id.tour_listitem_name);
            holder.description = (TextView)convertView.findViewById(R.id.tour_listitem_desc);
            holder.price = (TextView)convertView.findViewById(R.id.tour_listitem_price);
            holder.price_cny = (ImageView)convertView.findViewById(R.id.tour_listitem_price_cny);
            holder.price_up = (TextView)convertView.findViewById(R.id.tour_listitem_price_up);

            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        TourBasicObject t = tours.get(position);
        String img_key = t.image_thumb;

        // A non-empty key loads the product image; an empty key cancels any pending load on the
        // recycled view and shows the app icon in its place.
        if (img_key.length() > 0) {
            // URL is api root, image-load path, product category and key joined with no separator
            // added here.
            String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_system_image_load) +
                    ct.getString(R.string.api_system_image_cat_product) + img_key;

            ImageLoader.getInstance().displayImage(url, holder.photo);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(holder.photo);
            holder.photo.setImageResource(R.mipmap.app_icon);
        }

        holder.name.setText(t.name);
        holder.description.setText(t.description);

        // A negative min_price or a currency missing from the map shows the invalid-price text and
        // hides both the currency icon and the trailing label.
        if (t.min_price < 0 || !rates.containsKey(t.currency)) {
            holder.price.setText(ct.getString(R.string.tour_price_invalid));
            holder.price_cny.setVisibility(View.GONE);
            holder.price_up.setVisibility(View.GONE);
        } else {
            double exchange = rates.get(t.currency);
            // min_price times the rate, divided by 100; for example 10000 at rate 0.85 gives 85.0,
            // shown as "85.0". String.format uses the default locale, so the decimal mark may be a
            // comma.
            double price = t.min_price * exchange / 100;

            holder.price.setText(String.format("%.1f", price));
            holder.price_cny.setVisibility(View.VISIBLE);
            holder.price_up.setVisibility(View.VISIBLE);
        }

		return convertView;
	}

    public void update(List<TourBasicObject> tours) {
        this.tours = tours;
        notifyDataSetChanged();
    }

    public int getCount() {
        // One row per tour, with no extra header row.
        return tours.size();
    }

    public TourBasicObject getItem(int position) {
        // Returns the tour itself, so callers can read the row's data by position.
        return tours.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        private ImageView photo;
        private TextView name;
        private TextView description;

        private TextView price;
        private ImageView price_cny;
        private TextView price_up;
    }
}
