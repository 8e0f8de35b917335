/*
 * Shows terms as title-and-content rows, where long content is cut short until tapped. The
 * expanded flag lives on each TourTermsEntity in the shared list, so it survives row recycling. A
 * tap flips the flag and rebinds every row.
 */
package com.norlavex.android.module.tour.profile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.entity.tour.TourTermsEntity;

import java.util.ArrayList;
import java.util.List;

public class TourTermsRecyclerViewAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>
{
    private Context ct;
    /**
     * The list passed to update is used directly, so expanded flags set here are written to the
     * caller's entities.
     */
    private List<TourTermsEntity> terms = new ArrayList<>();

    public TourTermsRecyclerViewAdapter(Context context)
    {
        ct = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_tour_terms, parent, false);
        return new TermsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        TermsViewHolder h = (TermsViewHolder) holder;
        final TourTermsEntity term = terms.get(position);

        h.title.setText(term.title);
        // Set on every bind so a recycled row is always visible.
        h.content.setVisibility(View.VISIBLE);
        // Long terms are cut to 50 characters until expanded
        h.content.setText(term.content.length() >= 50 && !term.expanded ? term.content.substring(0, 50) + " ..." : term.content);

        // Short content has no toggle, so the arrow is removed. At 50 or more characters the arrow
        // points down while collapsed and up while expanded. A 50-character text shows all 50
        // characters plus " ...", and expanding drops that suffix.
        if(term.content.length() < 50)
        {
            h.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        else
        {
            h.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, !term.expanded ? R.mipmap.icon_arrow_down : R.mipmap.icon_arrow_up, 0);
        }

        // The whole container is the tap target, including rows shorter than 50 characters, where
        // toggling changes no text.
        h.container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Flips the stored flag. notifyDataSetChanged then rebinds every row, so the
                // changed row picks up its new text and arrow.
                terms.get(position).expanded = !terms.get(position).expanded;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return terms.size();
    }

    public void update(List<TourTermsEntity> terms)
    {
        this.terms = terms;
        notifyDataSetChanged();
    }

    public int getCount()
    {
        return terms.size();
    }

    /**
     * Returns the position, not the term.
     */
    public Object getItem(int position)
    {
        return position;
    }

    public long getItemId(int position)
    {
        return position;
    }


    public static class TermsViewHolder extends RecyclerView.ViewHolder
    {
        public LinearLayout container;
        public TextView title;
        public TextView content;

        public TermsViewHolder(View itemView)
        {
            super(itemView);
            container  = (LinearLayout) itemView.findViewById(R.id.tour_terms_listitem_container);
            title = (TextView) itemView.findViewById(R.id.tour_terms_listitem_title);
            content = (TextView) itemView.findViewById(R.id.tour_terms_listitem_content);
        }
    }
}
