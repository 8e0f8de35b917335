/*
 * Tab fragment that shows a tour's day-by-day itinerary in a RecyclerView, with an empty hint when
 * there are no days. Data may arrive through setData before or after the view exists, so it is
 * stored in fields first. fillDataIntoViews then pushes it to the adapter, either from
 * onCreateView or straight from setData once viewReadyFlag is set. The inflated view is kept and
 * returned again on later onCreateView calls.
 */
package com.norlavex.android.module.tour.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.entity.tour.TourDetailsEntity;
import com.norlavex.android.entity.tour.TourItineraryEntity;

import java.util.List;

public class TourItineraryFragment extends Fragment
{
    private View view;
    /**
     * Becomes true only after the first onCreateView has built the views. Until then setData just
     * stores data, because the adapter and hint views are still null.
     */
    private boolean viewReadyFlag = false;

    private RecyclerView rvTourSchedule;
    private TourItineraryRecyclerViewAdapter rvAdapterTourSchedule;
    private TextView tvEmptyHint;
    private ImageView ivIndicator;

    private String  tourType = "";
    private List<TourItineraryEntity> itineraries;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Returning the cached view keeps the same adapter and list instead of inflating again.
        if(view != null)
        {
            return view;
        }
        else
        {
            view = inflater.inflate(R.layout.activity_tour_details_tab_schedule, container, false);

            rvTourSchedule = (RecyclerView) view.findViewById(R.id.tour_schedule_listview);
            RecyclerView.LayoutManager rvLayoutManager = new LinearLayoutManager(getActivity());
            rvAdapterTourSchedule = new TourItineraryRecyclerViewAdapter(getActivity());
            rvTourSchedule.setLayoutManager(rvLayoutManager);
            rvTourSchedule.setAdapter(rvAdapterTourSchedule);

            tvEmptyHint = (TextView)  view.findViewById(R.id.tour_schedule_list_empty_hint);
            ivIndicator = (ImageView) view.findViewById(R.id.tour_schedule_listview_indicator);

            // Fills in any data that arrived earlier through setData. The flag is set only after
            // this call.
            fillDataIntoViews();
            viewReadyFlag = true;

            return view;
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (view != null)
        {
            // Detaches the cached view from its old parent so the next onCreateView can return it
            // into a new container. A view that still has a parent cannot be added elsewhere.
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null)
            {
                parentViewGroup.removeView(view);
            }
        }
    }

    private void fillDataIntoViews()
    {
        // Null until setData runs, and in that case nothing is shown yet.
        if(itineraries != null)
        {
            rvAdapterTourSchedule.update(itineraries);
            rvAdapterTourSchedule.setTourType(tourType);

            // With an empty list the hint is shown and the indicator hidden; otherwise it is the
            // reverse.
            tvEmptyHint.setVisibility(itineraries.size() > 0 ? View.GONE : View.VISIBLE);
            ivIndicator.setVisibility(itineraries.size() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    public void setData(TourDetailsEntity tourDetailsObject)
    {
        itineraries = tourDetailsObject.itineraries;
        tourType = tourDetailsObject.type;

        if(viewReadyFlag)
        {
            fillDataIntoViews();
        }
    }
}
