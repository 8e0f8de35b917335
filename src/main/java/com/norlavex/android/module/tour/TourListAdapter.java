/*
 * Adapter for a list of tours that shows a thumbnail, a name, a description and a minimum price
 * converted with a currency rate table. The rate table is loaded once from the local database when
 * the adapter is built. getView reuses row views through a ViewHolder stored as each row's tag,
 * and update swaps in a new list and redraws.
 */
package com.norlavex.android.module.tour;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.norlavex.android.R;
import com.norlavex.android.entity.tour.TourBasicEntity;
import com.norlavex.android.service.data.sql.TourDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TourListAdapter extends BaseAdapter {

	/**
	 * Caches a row's child views so that findViewById runs only when the row is first inflated.
	 */
	static class ViewHolder {
		private ImageView photo, price_cny;
		private TextView name, description, price, price_up;
	}

	private LayoutInflater create_inflate;
	private Context ct;
	/**
	 * Maps currency code to rate. It is read only at construction, so rate changes in the database
	 * reach the list only through a new adapter.
	 */
	private HashMap<String, Double> rates = new HashMap<String, Double>();
	private List<TourBasicEntity> tours = new ArrayList<TourBasicEntity>();

	public TourListAdapter(Context c) {
		ct = c;
		create_inflate = LayoutInflater.from(c);
		TourDbHandler db = new TourDbHandler();
		this.rates = db.loadRateMapping(ct);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = create_inflate.inflate(R.layout.listitem_tour_default, null);
			holder.photo = (ImageView) convertView.findViewById(R.id.tour_listitem_image);
			holder.name = (TextView) convertView.findViewById(R.id.tour_listitem_name);
			holder.description = (TextView) convertView.findViewById(R.id.tour_listitem_desc);
			holder.price = (TextView) convertView.findViewById(R.id.tour_listitem_price);
			holder.price_cny = (ImageView) convertView.findViewById(R.id.tour_listitem_price_cny);
			holder.price_up = (TextView) convertView.findViewById(R.id.tour_listitem_price_up);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TourBasicEntity tour = tours.get(position);
		// The image is reset to the app icon before the asynchronous load, so a recycled row does
		// not show the previous tour's photo while the new one loads.
		holder.photo.setImageResource(R.mipmap.app_icon);
		String url = HttpRequestHelper.genImageURL(ct, ct.getString(R.string.api_system_image_cat_product) + tour.image_thumb);
		ImageLoader.getInstance().displayImage(url, new ImageViewAware(holder.photo, false));
		holder.name.setText(tour.name);
		holder.description.setText(tour.description);
		// A negative min_price, or a currency missing from the rate table, shows the invalid-price
		// text and hides the currency icon and the suffix label.
		if (tour.min_price < 0 || !rates.containsKey(tour.currency)) {
			holder.price.setText(ct.getString(R.string.tour_price_invalid));
			holder.price_cny.setVisibility(View.GONE);
			holder.price_up.setVisibility(View.GONE);
		} else {
			double rate = rates.get(tour.currency);
			// The price is min_price times the rate, divided by 100. For example, 12000 at rate
			// 0.85 gives 102.0, shown as "102.0"; String.format uses the default locale, so the
			// decimal separator can vary.
			double price = (tour.min_price * rate) / 100;
			holder.price.setText(String.format("%.1f", price));
			holder.price_cny.setVisibility(View.VISIBLE);
			holder.price_up.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	public void update(List<TourBasicEntity> tours) {
		// The caller's list is kept without copying, so later changes to it show up on the next
		// redraw.
		this.tours = tours;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.tours.size();
	}

	@Override
	public TourBasicEntity getItem(int position) {
		return this.tours.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id.
		return position;
	}

}
