/*
 * Shows a tour's terms as collapsible rows, with the title always visible and the content visible
 * only when that term's expanded flag is set. Clicking a title flips the flag on the stored
 * TourDetailsObject and redraws. Because the open or closed state lives in the term objects, not
 * in the views, it stays correct when rows are recycled. It also stays in the object that was
 * passed to update.
 */
package com.norlavex.android.tour;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.system.object.TourDetailsObject;
import com.norlavex.android.system.object.TourTermObject;

public class TourTermsListAdapter extends BaseAdapter {
    private TourDetailsObject tour = new TourDetailsObject();

    private Context ct;

    private LayoutInflater create_inflate;

    public TourTermsListAdapter(Context c) {
        ct = c;
        create_inflate = LayoutInflater.from(c);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
            holder = new ViewHolder();

            convertView = create_inflate.inflate(R.layout.listitem_tour_terms, null);
            holder.title = (TextView)convertView.findViewById(R.id.tour_terms_listitem_title);
            holder.content = (TextView)convertView.findViewById(R.id.tour_terms_listitem_content);

            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        final TourTermObject t = tour.terms.get(position);

        holder.title.setText(t.title);
        holder.content.setText(t.content);

        holder.content.setVisibility(t.expanded ? View.VISIBLE : View.GONE);

        // A fresh listener is set on every bind, so a recycled title toggles the term at its
        // current position, not the one it was first built for.
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag through the position captured for this bind; notifyDataSetChanged
                // then rebinds the row with its content shown or hidden.
                tour.terms.get(position).expanded = !tour.terms.get(position).expanded;
                notifyDataSetChanged();
            }
        });

		return convertView;
	}

    public void update(TourDetailsObject tour) {
        this.tour = tour;
        notifyDataSetChanged();
    }

    public int getCount() {
        // One row per term, read from the object last passed to update.
        return tour.terms.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        private TextView content;
        private TextView title;
    }
}
