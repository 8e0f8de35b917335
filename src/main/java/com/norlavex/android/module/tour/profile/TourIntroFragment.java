/*
 * Shows a tour's introduction in a RecyclerView and accepts data before or after its view exists.
 * setData stores the tour and fills the adapter at once only when the view is ready; otherwise
 * onCreateView fills it once inflated. The inflated view is cached and reused across view
 * re-creation.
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

public class TourIntroFragment extends Fragment {

    private View view;
    private RecyclerView rvTourIntros;
    private TourIntroRecyclerViewAdapter rvAdapterTourIntros;

    private TourDetailsEntity tour;

    private boolean viewReadyFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view keeps the adapter and its data; onDestroyView detaches it from
        // its old parent so it can be added again.
        if (view != null) {
            return view;
        } else {
            view = inflater.inflate(R.layout.activity_tour_details_tab_intro, container, false);

            rvTourIntros = (RecyclerView) view.findViewById(R.id.tour_intro_listview);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

            rvAdapterTourIntros = new TourIntroRecyclerViewAdapter(getActivity());
            rvTourIntros.setLayoutManager(linearLayoutManager);
            rvTourIntros.setAdapter(rvAdapterTourIntros);

            fillDataIntoViews();

            // Set only after the first fill, so later setData calls update the adapter directly.
            viewReadyFlag = true;

            return view;
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        if (view != null) {
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(view);
            }
        }
    }

    private void fillDataIntoViews() {
        // Until setData is called, tour is null and the list stays empty.
        if (tour != null) {
            rvAdapterTourIntros.update(tour);
        }
    }

    public void setData(TourDetailsEntity tourDetailsObject) {
        tour = tourDetailsObject;
        if (viewReadyFlag) {
            fillDataIntoViews();
        }
    }
}
