/*
 * Lists tour search results and keeps them sortable and filterable in place. updateTours hands
 * over the live list. filterTours moves tours that fail the chosen category filters into filtered
 * and back again, and sortTours reorders the remaining tours by the order set through setSortBy.
 * Prices are shown and compared after conversion with the rate map loaded once in the constructor.
 * Tours whose currency has no rate are treated as having no valid price. Tapping a row opens that
 * tour's details screen.
 */
package com.norlavex.android.module.search.result;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.norlavex.android.R;
import com.norlavex.android.entity.tour.TourBasicEntity;
import com.norlavex.android.module.tour.profile.TourDetailsActivity;
import com.norlavex.android.service.data.sql.TourDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResultRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
 
	// data
	private HashMap<String, Double> rates = new HashMap<> ();
	private List<TourBasicEntity> tours = new ArrayList<> ();
	/**
	 * Holds the tours hidden by the last filterTours call; they are put back into tours before
	 * each new filtering.
	 */
	private List<TourBasicEntity> filtered = new ArrayList<> ();
	/**
	 * Applied again after each filtering; NONE leaves the list order as it is.
	 */
	private SearchResultActivity.ORDER_BY orderBy = SearchResultActivity.ORDER_BY.NONE;
	private TourDbHandler db = new TourDbHandler ();
	
	// ui
    private Context ct;
    
    public ResultRecyclerViewAdapter(Context context) {
        this.ct = context;
        rates = db.loadRateMapping(ct);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TourViewHolder(LayoutInflater.from(parent.getContext())
        		.inflate(R.layout.listitem_tour_default, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TourViewHolder h = (TourViewHolder) holder;
        
        final TourBasicEntity tour = tours.get(position);
        
        // set image
        h.photo.setImageResource(R.mipmap.default_tour);
        
        // load thumbnail
        String url = HttpRequestHelper.genImageURL(ct, ct.getString(R.string.api_system_image_cat_product) + tour.image_thumb);
        ImageLoader.getInstance().displayImage(url, new ImageViewAware(h.photo, false));
        
        // set text
        h.name.setText(tour.name);
        h.description.setText(tour.description + " " + tour.translatedCategoryString(ct));
        
        // A negative minimum price, or a currency without a rate, shows the invalid-price text and
        // hides price_cny and price_up.
        if(tour.min_price < 0.0 || !rates.containsKey(tour.currency)) {
        	h.price.setText(ct.getString(R.string.tour_price_invalid));
        	h.price_cny.setVisibility(View.GONE);
        	h.price_up.setVisibility(View.GONE);
        } else {
        	double rate = (double)rates.get(tour.currency);
        	// For example, min_price 2500 at rate 6.5 gives 2500 * 6.5 / 100 = 162.5, which is
        	// shown with one decimal as "162.5".
        	double price = tour.min_price * rate / 100.0;
        	h.price.setText(String.format("%.1f", price));
        	h.price_cny.setVisibility(View.VISIBLE);
        	h.price_up.setVisibility(View.VISIBLE);
        }
        
        h.container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ct, TourDetailsActivity.class);
				intent.putExtra("tour_id", tour.id);
				ct.startActivity(intent);
			}
        	
        });
    }

    @Override
    public int getItemCount() {
        return tours.size();
    }
    
    /**
     * A null list is ignored. The list is kept as the live list, so later sorting and filtering
     * reorder and remove from the caller's list in place. Tours hidden from the old list are
     * dropped with it.
     */
    public void updateTours(List<TourBasicEntity> tours) {
    	if(tours != null) {
    		this.tours = tours;
    		filtered = new ArrayList<> ();
    		notifyDataSetChanged();
    	}
    }
    
    public void setSortBy(final SearchResultActivity.ORDER_BY by) {
    	this.orderBy = by;
    	sortTours();
    }
    
    private void sortTours() {
    	// With NONE, nothing is sorted and no redraw is requested.
    	if(!orderBy.equals(SearchResultActivity.ORDER_BY.NONE)) {
    		Collections.sort(tours, new Comparator<TourBasicEntity> () {

				@Override
				public int compare(TourBasicEntity t1, TourBasicEntity t2) {
					int i = 0;
					double p1, p2;
					switch(orderBy) {
					case NONE :
						break;
					// RATE_UP orders by ascending priority and RATE_DOWN by descending priority;
					// equal priorities compare as 0.
					case RATE_UP :
						p1 = (double)t1.priority;
						p2 = (double)t2.priority;
						if(p1 - p2 > 0) {
							i++;
						} else if(p1 - p2 < 0) {
							i--;
						}
						break;
					case RATE_DOWN :
						p1 = (double)t1.priority;
						p2 = (double)t2.priority;
						if(p1 - p2 > 0) {
							i--;
						} else if(p1 - p2 < 0) {
							i++;
						}
						break;
					// Tours whose currency has no rate come before all others in PRICE_UP and
					// after them in PRICE_DOWN. The rest compare by converted price, using the
					// same formula as the display; a negative min_price gets no special handling
					// here.
					case PRICE_UP :
						if(!rates.containsKey(t1.currency)) {
							i = rates.containsKey(t2.currency) ? -1 : 0;
						} else if(!rates.containsKey(t2.currency)) {
							i = 1;
						} else {
							p1 = t1.min_price * (double)rates.get(t1.currency) / 100.0;
							p2 = t2.min_price * (double)rates.get(t2.currency) / 100.0;
							i = p1 - p2 > 0 ? 1 : (p1 - p2 < 0 ? -1 : 0);
						}
						break;
					case PRICE_DOWN :
						if(!rates.containsKey(t1.currency)) {
							i = rates.containsKey(t2.currency) ? 1 : 0;
						} else if(!rates.containsKey(t2.currency)) {
							i = -1;
						} else {
							p1 = t1.min_price * (double)rates.get(t1.currency) / 100.0;
							p2 = t2.min_price * (double)rates.get(t2.currency) / 100.0;
							i = p1 - p2 > 0 ? -1 : (p1 - p2 < 0 ? 1 : 0);
						}
						break;
					}
					return i;
				}
    			
    		});
    		notifyDataSetChanged();
    	}
    }
    
    /**
     * Each category and filter is a string whose first character names a group, as in the filter
     * rows. A tour stays only if, for every group present in filters, it has at least one category
     * among that group's filters: AND across groups, OR within a group.
     */
    public void filterTours(List<String> filters) {
    	// An empty filter list brings every hidden tour back.
    	if(filters.size() == 0) {
    		// add all tours
    		tours.addAll(filtered);
    		filtered = new ArrayList<> ();
    		// The restored tours were appended at the end, so the current order is applied again.
    		sortTours();
    		notifyDataSetChanged();
    		return;
    	}
    	// first add all of them
    	tours.addAll(filtered);
		filtered = new ArrayList<> ();
    	// generate a map for filter jobs
    	Map<String, List<String>> cats = new HashMap<> ();
    	Iterator<String> iterator = filters.iterator();
    	while(iterator.hasNext()) {
    		String s = iterator.next();
    		if(s.length() > 0) {
    			if(!cats.containsKey(s.substring(0, 1))) {
    				cats.put(s.substring(0, 1), new ArrayList<String> ());
    			}
    			List<String> temp = cats.get(s.substring(0, 1));
    			temp.add(s);
    			cats.put(s.substring(0, 1), temp);
    		}
    	}
    	// Walks from the end so that remove(i) only shifts tours already visited. When this branch
    	// runs, tours without categories are always hidden.
    	for(int i = tours.size() - 1; i >= 0; i--) {
    		List<String> categories = tours.get(i).categories;
    		if(categories == null || categories.size() <= 0) {
    			filtered.add(tours.get(i));
    			tours.remove(i);
    			continue;
    		}
    		// passed collects the groups this tour satisfies. With the map above, categories [a2,
    		// b3] give {a, b} and the tour stays, while [a1] gives only {a} and the tour is
    		// hidden. If every filter string is empty the map is empty, and any tour with a
    		// non-empty category list passes.
    		Set<String> passed = new HashSet<> ();
    		iterator = categories.iterator();
    		while(iterator.hasNext()) {
    			String cat = iterator.next();
    			if(cat.length() <= 0) {
    				continue;
    			}
    			if(cats.containsKey(cat.substring(0, 1))) {
    				if(cats.get(cat.substring(0, 1)).contains(cat)) {
    					passed.add(cat.substring(0, 1));
    				}
    			}
    		}
    		if(passed.size() != cats.size()) {
    			// should remove this one
    			filtered.add(tours.get(i));
    			tours.remove(i);
    		}
    	}
    	sortTours();
		notifyDataSetChanged();
    }
 
    /**
     * Holds the row's views; container is the whole item view, which takes the click.
     */
    public static class TourViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public ImageView photo;
        public TextView name;
        public TextView description;
        public TextView price;
        public ImageView price_cny;
        public TextView price_up;
 
        public TourViewHolder(View itemView) {
            super(itemView);
            container = itemView;
            photo = (ImageView) itemView.findViewById(R.id.tour_listitem_image);
            name = (TextView) itemView.findViewById(R.id.tour_listitem_name);
            description = (TextView) itemView.findViewById(R.id.tour_listitem_desc);
            price = (TextView) itemView.findViewById(R.id.tour_listitem_price);
            price_cny = (ImageView) itemView.findViewById(R.id.tour_listitem_price_cny);
            price_up = (TextView) itemView.findViewById(R.id.tour_listitem_price_up);
        }
    }
}
