/*
 * Tab fragment that lists a tour's terms through TourTermsRecyclerViewAdapter. setData stores the
 * terms and pushes them to the adapter once viewReadyFlag shows the views are built; otherwise the
 * first onCreateView does it. The inflated view is cached across onCreateView calls and detached
 * from its parent in onDestroyView so the same instance can be reused. Unlike the price and
 * itinerary tabs, it has no empty hint.
 */
package com.norlavex.android.module.tour.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlavex.android.R;
import com.norlavex.android.entity.tour.TourDetailsEntity;
import com.norlavex.android.entity.tour.TourTermsEntity;

import java.util.List;

public class TourTermsFragment extends Fragment
{
    private View view;
    /**
     * Set only after the adapter exists, so setData before the view is created never touches a
     * null adapter.
     */
    private boolean viewReadyFlag = false;

    private RecyclerView rvTourTerms;
    private TourTermsRecyclerViewAdapter rvAdapterTourTerms;
    private List<TourTermsEntity> terms;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Returning the cached view keeps the same adapter and list.
        if(view != null)
        {
            return view;
        }
        else
        {
            view = inflater.inflate(R.layout.activity_tour_details_tab_terms, container, false);

            rvTourTerms = (RecyclerView) view.findViewById(R.id.tour_terms_listview);
            RecyclerView.LayoutManager rvLayoutManager = new LinearLayoutManager(getActivity());
            rvAdapterTourTerms = new TourTermsRecyclerViewAdapter(getActivity());
            rvTourTerms.setLayoutManager(rvLayoutManager);
            rvTourTerms.setAdapter(rvAdapterTourTerms);

            // Applies terms that arrived before the view existed.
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
            // Detaching lets the next onCreateView attach the same view to a new container.
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if(parentViewGroup != null)
            {
                parentViewGroup.removeView(view);
            }
        }
    }

    private void fillDataIntoViews()
    {
        // Null until setData has run.
        if(terms != null)
        {
            rvAdapterTourTerms.update(terms);
        }
    }

    public void setData(TourDetailsEntity tourDetailsObject)
    {
        terms = tourDetailsObject.terms;

        if(viewReadyFlag)
        {
            fillDataIntoViews();
        }
    }
}
