/*
 * Binds a list of itinerary days to rows of title and details, sorted by day number. The fragment
 * calls update with the list and then setTourType. The type decides whether each row title is a
 * fixed service label or a numbered day label.
 */
package com.norlavex.android.module.tour.profile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.entity.tour.TourItineraryEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TourItineraryRecyclerViewAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>
{
    private Context ct;
    /**
     * Compared with "service" when binding; any other value gives numbered day titles.
     */
    private String tourType = "";
    private List<TourItineraryEntity> itineraries = new ArrayList<>();


    public TourItineraryRecyclerViewAdapter(Context context)
    {
        ct = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_tour_itinerary, parent, false);
        return new ItineraryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        ItineraryViewHolder h = (ItineraryViewHolder) holder;
        TourItineraryEntity day = itineraries.get(position);

        // For tour type "service" every row gets the same label. Otherwise the day number is
        // turned into text and put into the day string, so day 3 fills in "3".
        h.name.setText(tourType.equals("service") ? ct.getString(R.string.tour_schedule_day_service) : ct.getString(R.string.tour_schedule_day, day.day + ""));
        h.desc.setText(day.details);
    }

    @Override
    public int getItemCount()
    {
        return itineraries.size();
    }

    public void update(List<TourItineraryEntity> input)
    {
        // Keeps the caller's list itself and sorts it in place, so the fragment's list is
        // reordered too. Days come out ascending: days 3, 1, 2 become 1, 2, 3.
        itineraries = input;
        Collections.sort(itineraries, new Comparator<TourItineraryEntity>()
        {
            @Override
            public int compare(TourItineraryEntity c1, TourItineraryEntity c2)
            {
                // Negative when c1's day comes first and zero for equal days. Equal days keep
                // their relative order because Collections.sort is stable.
                return c1.day - c2.day;
            }
        });

        notifyDataSetChanged();
    }

    public void setTourType(String tourType)
    {
        this.tourType = tourType;
    }

    public int getCount()
    {
        return itineraries.size();
    }

    /**
     * Returns the position itself, not the itinerary entry.
     */
    public Object getItem(int position)
    {
        return position;
    }

    public long getItemId(int position)
    {
        return position;
    }

    public static class ItineraryViewHolder extends RecyclerView.ViewHolder
    {
        public TextView name;
        public TextView desc;

        public ItineraryViewHolder(View itemView)
        {
            super(itemView);
            name  = (TextView) itemView.findViewById(R.id.listitem_tour_schedule_day);
            desc  = (TextView) itemView.findViewById(R.id.listitem_tour_schedule_details);
        }
    }
}
