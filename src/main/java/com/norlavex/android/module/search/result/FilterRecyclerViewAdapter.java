/*
 * Shows filter choices grouped into rows, one row per category, and keeps the set of filter
 * strings the user has picked. update takes a set of filter strings and makes one row for each
 * distinct first character. Each row's labels come from getSubCats, which gives the rest of every
 * filter that starts with that character. onBindViewHolder rebuilds a row's labels on every bind.
 * selectedFilters is shared across rows and bindings, so a recycled row can show its earlier picks
 * again. In each row, the click handlers keep the "all" label and the sub-category labels mutually
 * exclusive.
 */
package com.norlavex.android.module.search.result;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.service.data.sql.TourDbHandler;
import com.norlavex.android.system.library.view.LabelContainerView;
import com.norlavex.android.system.library.view.ViewCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FilterRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private LayoutInflater create_inflate;
	
	// data
	private Set<String> filters = new HashSet<> ();
	/**
	 * Holds the full filter strings (category character plus sub-category) picked in any row. It
	 * outlives rebinding, so the picks come back when a row scrolls back into view.
	 */
	private Set<String> selectedFilters = new HashSet<> ();
	/**
	 * Holds the sorted distinct first characters of the filters, one row per entry, so an adapter
	 * position indexes this list.
	 */
	private List<String> cats = new ArrayList<> ();
	private TourDbHandler db = new TourDbHandler ();
	
	// ui
    private Context ct;
    
    public FilterRecyclerViewAdapter(Context context) {
        this.ct = context;
        this.create_inflate = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterViewHolder(LayoutInflater.from(parent.getContext())
        		.inflate(R.layout.listitem_filter_default, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final FilterViewHolder h = (FilterViewHolder) holder;
        
        final String record = cats.get(position);
        
        h.cat.setText(db.translateFilter(ct, record));
        
        List<String> subs = getSubCats(record);
        
        // Holders are recycled, so the labels from the previous binding are removed first;
        // otherwise each bind would add another set to the container.
        h.container.removeAllViewsInLayout();
        
        boolean anySelected = false;
        // The row shows "all" as selected only when none of its full filter strings is in
        // selectedFilters. record + sub rebuilds the full string: record "a" and sub "1" give
        // "a1".
        for(int i = 0; i < subs.size(); i++) {
        	if(selectedFilters.contains(record + subs.get(i))) {
        		anySelected = true;
        	}
        }
        
        // The "all" label is always child 0 of the container, and both click loops start at index
        // 1 because of that. It starts out selected unless a sub-category label in the row is selected.
        final TextView pickAll = ViewCreator.createTextView(ct, ViewCreator.LABEL_BORDER);
        pickAll.setText(ct.getString(R.string.search_result_filter_all));
        pickAll.setTextColor(ContextCompat.getColor(ct, anySelected ? R.color.text_gray : R.color.text_white));
        pickAll.setBackgroundResource(anySelected ? R.drawable.text_label_border : R.drawable.text_label_orange);
        pickAll.setTag(R.id.view_tag_selected, !anySelected);
        pickAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click on an "all" label that is already selected does nothing. Otherwise every
				// sub-category label is cleared and its filter leaves selectedFilters, so the row
				// no longer restricts anything.
				if(!(boolean)pickAll.getTag(R.id.view_tag_selected)) {
					pickAll.setTextColor(ContextCompat.getColor(ct, R.color.text_white));
					pickAll.setBackgroundResource(R.drawable.text_label_orange);
					pickAll.setTag(R.id.view_tag_selected, true);
					for(int i = 1; i < h.container.getChildCount(); i++) {
						TextView temp = (TextView)h.container.getChildAt(i);
						temp.setBackgroundResource(R.drawable.text_label_border);
						temp.setTag(R.id.view_tag_selected, false);
						selectedFilters.remove(temp.getTag(R.id.view_tag_id));
						temp.setTextColor(ContextCompat.getColor(ct, R.color.text_gray));
					}
				}
			}
        	
        });
        
        h.container.addView(pickAll);
        
        for(int i = 0; i < subs.size(); i++) {
        	// Each label keeps its full filter string under view_tag_id and its on/off state under
        	// view_tag_selected. The click handlers read these tags instead of the loop variables.
        	final TextView tv = ViewCreator.createTextView(ct, ViewCreator.LABEL_BORDER);
        	tv.setText(db.translateFilter(ct, record + subs.get(i)));
        	tv.setTag(R.id.view_tag_id, record + subs.get(i));
        	if(selectedFilters.contains(record + subs.get(i))) {
        		tv.setBackgroundResource(R.drawable.text_label_orange);
        		tv.setTextColor(ContextCompat.getColor(ct, R.color.text_white));
        		tv.setTag(R.id.view_tag_selected, true);
        	} else {
        		tv.setTag(R.id.view_tag_selected, false);
        	}
        	tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deselecting removes the filter. If no sub-category label in the row is still
					// selected, "all" is switched back on, so the row never shows nothing picked.
					if((boolean)tv.getTag(R.id.view_tag_selected)) {
						tv.setBackgroundResource(R.drawable.text_label_border);
						selectedFilters.remove(tv.getTag(R.id.view_tag_id));
						tv.setTag(R.id.view_tag_selected, false);
						tv.setTextColor(ContextCompat.getColor(ct, R.color.text_gray));
						// determine if anyone is selected
						boolean flag = true;
						for(int i = 1; i < h.container.getChildCount(); i++) {
							TextView temp = (TextView)h.container.getChildAt(i);
							if((boolean)temp.getTag(R.id.view_tag_selected)) {
								flag = false;
								break;
							}
						}
						if(flag) {
							pickAll.setTextColor(ContextCompat.getColor(ct, R.color.text_white));
							pickAll.setBackgroundResource(R.drawable.text_label_orange);
							pickAll.setTag(R.id.view_tag_selected, true);
						}
					} else {
						// Selecting adds the filter and turns "all" off, because a picked
						// sub-category narrows the row.
						tv.setBackgroundResource(R.drawable.text_label_orange);
						selectedFilters.add((String) tv.getTag(R.id.view_tag_id));
						tv.setTag(R.id.view_tag_selected, true);
						tv.setTextColor(ContextCompat.getColor(ct, R.color.text_white));
						pickAll.setTextColor(ContextCompat.getColor(ct, R.color.text_gray));
						pickAll.setBackgroundResource(R.drawable.text_label_border);
						pickAll.setTag(R.id.view_tag_selected, false);
					}
				}
        		
        	});
        	h.container.addView(tv);
        }
        
    }
    
    /**
     * Keeps the caller's set itself as filters. Empty strings are skipped; for filters {"b3",
     * "a1", "a2"} the rows become ["a", "b"]. selectedFilters is left as it was, and the whole
     * list is redrawn.
     */
    public void update(Set<String> filters) {
    	this.filters = filters;
    	Set<String> catSet = new HashSet<> ();
    	Iterator<String> iter = filters.iterator();
    	String temp;
    	while(iter.hasNext()) {
    		temp = iter.next();
    		if(temp.length() > 0) {
    			catSet.add(temp.substring(0, 1));
    		}
    	}
    	cats = new ArrayList<String> (catSet);
    	Collections.sort(cats);
    	notifyDataSetChanged();
    }
    
    /**
     * Collects, without duplicates and in sorted order, the part after the first character of
     * every filter that starts with cat. With filters {"a1", "a2", "b3"} and cat "a", the result
     * is ["1", "2"]; cat is a single character, as produced by update.
     */
    private List<String> getSubCats(final String cat) {
    	Set<String> catSet = new HashSet<> ();
    	Iterator<String> iter = filters.iterator();
    	String temp;
    	while(iter.hasNext()) {
    		temp = iter.next();
    		if(temp.startsWith(cat)) {
    			catSet.add(temp.substring(1));
    		}
    	}
    	List<String> result = new ArrayList<String>(catSet);
    	Collections.sort(result);
    	return result;
    }
    
    public String getItem(int position) {
        return cats.get(position);
    }

    @Override
    public long getItemId(int position) {
    	return position;
    }

    @Override
    public int getItemCount() {
        return cats.size();
    }

    /**
     * Holds the row's category title and the container that receives the labels built in
     * onBindViewHolder.
     */
    public static class FilterViewHolder extends RecyclerView.ViewHolder {
        public TextView cat;
        public LabelContainerView container;

        public FilterViewHolder(View itemView) {
            super(itemView);
            cat = (TextView) itemView.findViewById(R.id.filter_item_cat_main);
            container = (LabelContainerView) itemView.findViewById(R.id.filter_item_cat_sub_container);
        }
    }
}
