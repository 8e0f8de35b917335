/*
 * Tab fragment that lists a tour's prices and shows an empty hint when the list is empty. setData
 * stores the price list. fillDataIntoViews hands it to the adapter, either during the first
 * onCreateView or at once when viewReadyFlag is true. The inflated view is cached and detached
 * from its parent in onDestroyView so it can be reused.
 */
package com.norlavex.android.module.tour.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.entity.tour.TourDetailsEntity;
import com.norlavex.android.entity.tour.TourPriceEntity;

import java.util.List;

public class TourPriceFragment extends Fragment
{
    private View view;
    /**
     * Guards setData: before the views exist the adapter and hint are null, so data is only
     * stored.
     */
    private boolean viewReadyFlag = false;

    private RecyclerView rvTourPrice;
    private TourPriceRecyclerViewAdapter rvAdapterTourPrice;
    private TextView tvEmptyHint;

    private List<TourPriceEntity> prices;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reuses the earlier view and adapter rather than building them again.
        if(view != null)
        {
            return view;
        }
        else
        {
            view = inflater.inflate(R.layout.activity_tour_details_tab_price, container, false);

            rvTourPrice = (RecyclerView) view.findViewById(R.id.tour_price_listview);
            RecyclerView.LayoutManager rvLayoutManager = new LinearLayoutManager(getActivity());
            rvAdapterTourPrice = new TourPriceRecyclerViewAdapter(getActivity());
            rvTourPrice.setLayoutManager(rvLayoutManager);
            rvTourPrice.setAdapter(rvAdapterTourPrice);

            tvEmptyHint = (TextView) view.findViewById(R.id.tour_price_list_empty_hint);

            // Applies data received before the view was created.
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
            // Removing the view from its old container lets the next onCreateView return the same
            // instance.
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if(parentViewGroup != null)
            {
                parentViewGroup.removeView(view);
            }
        }
    }

    private void fillDataIntoViews()
    {
        // Null means setData has not run yet.
        if(prices != null)
        {
            rvAdapterTourPrice.update(prices);
            tvEmptyHint.setVisibility(prices.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    public void setData(TourDetailsEntity tourDetailsObject)
    {
        prices = tourDetailsObject.prices;

        if(viewReadyFlag)
        {
            fillDataIntoViews();
        }
    }
}
