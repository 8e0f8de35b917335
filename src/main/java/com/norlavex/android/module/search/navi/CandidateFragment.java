/*
 * Shows one kind of search candidate (tours, agents or locations) in a list. It shows a hint when
 * the list is empty and, for tours, a button that opens the full results. Any of the three setters
 * may be called before or after the view exists. Each setter records its data and a mode, and the
 * list is filled right away if the view is ready, or later from onCreateView. The inflated view is
 * kept across view re-creation, so the list, adapter and buttons are built once and then reused.
 */
package com.norlavex.android.module.search.navi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannorix.alib.ui.viewgroup.JNaviButton;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.LocationPickObject;
import com.norlavex.android.entity.tour.TourAgentEntity;
import com.norlavex.android.entity.tour.TourBasicEntity;
import com.norlavex.android.module.search.result.SearchResultActivity;

import java.util.List;

public class CandidateFragment extends Fragment {
    private JNaviButton btnTourMore;
    private TextView tvEmptyHint;
    private RecyclerView rvCandidates;

    /**
     * Only the list matching the current mode is read when the views are filled; the other lists
     * keep whatever an earlier setter stored.
     */
    private List<TourAgentEntity> agents;
    private List<LocationPickObject> locations;
    /**
     * The first value is the count used for the "more" button's text and its visibility test; the
     * second value holds the tours shown in the list.
     */
    private Pair<Integer,List<TourBasicEntity>> tours;

    private CandidateRecyclerViewAdapter rvAdapterCandidates;
    private View view;
    /**
     * This is set once the views exist and is never cleared, so setters called after onDestroyView
     * still write into the retained views.
     */
    private boolean viewReadyFlag = false;
    private Mode mode = Mode.NONE;
    private String searchKeyword = "";

    private enum Mode {
        NONE,
        TOUR,
        AGENT,
        LOCATION
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Reuse the view from an earlier call instead of inflating it again, which also keeps the
        // adapter and its contents.
        if (view != null) return view;

        view = inflater.inflate(R.layout.activity_search_navi_candidate,container,false);

        btnTourMore = (JNaviButton) view.findViewById(R.id.search_candidate_tour_more);
        btnTourMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),SearchResultActivity.class);
                // The keyword comes from the last setCandidateTours call and stays empty until
                // then.
                intent.putExtra("mode", SearchResultActivity.MODE.FREE);
                intent.putExtra("keyword",searchKeyword);
                startActivity(intent);
            }
        });

        tvEmptyHint = (TextView) view.findViewById(R.id.search_candidate_list_empty_hint);

        rvCandidates = (RecyclerView) view.findViewById(R.id.search_candidate_listview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvAdapterCandidates = new CandidateRecyclerViewAdapter(getActivity());
        rvCandidates.setLayoutManager(layoutManager);
        rvCandidates.setAdapter(rvAdapterCandidates);

        // Applies data that a setter stored before the view existed.
        fillDataIntoViews();

        viewReadyFlag = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detach the cached view from its old parent so the next onCreateView can return it and
        // have it added again, since a view may have only one parent.
        if(view != null){
            ViewGroup parentViewGroup = (ViewGroup)view.getParent();
            if(parentViewGroup != null){
                parentViewGroup.removeView(view);
            }
        }
    }

    private void fillDataIntoViews(){
        // The switch below runs once any setter has chosen a mode.
        if(mode != Mode.NONE){
            switch (mode){
                case AGENT:
                    rvAdapterCandidates.updateAgents(agents);
                    tvEmptyHint.setText(getString(R.string.search_navi_result_empty_agent));
                    tvEmptyHint.setVisibility(agents.size() > 0 ? View.GONE : View.VISIBLE);
                    break;
                case TOUR:
                    rvAdapterCandidates.updateTours(tours.second);

                    tvEmptyHint.setText(getString(R.string.search_navi_result_empty_tour));
                    tvEmptyHint.setVisibility(tours.second.size() > 0 ? View.GONE : View.VISIBLE);
                    btnTourMore.setText(getString(R.string.search_navi_result_tour_more,tours.first));
                    // The button shows only when the count exceeds the number of tours listed. For
                    // example, first = 25 with 10 tours shows it labelled with 25, while first =
                    // 10 with 10 tours hides it. Only this case changes the button, so in other
                    // modes it keeps its last state.
                    btnTourMore.setVisibility(tours.first>tours.second.size()?View.VISIBLE:View.GONE);
                    break;
                case LOCATION:
                    rvAdapterCandidates.updateLocations(locations);
                    tvEmptyHint.setText(getString(R.string.search_navi_result_empty_location));
                    tvEmptyHint.setVisibility(locations.size() > 0 ? View.GONE : View.VISIBLE);
                    break;
            }
        }
    }

    public void setCandidateTours(Pair<Integer,List<TourBasicEntity>> candidateTours, String keyword){
        mode = Mode.TOUR;
        this.tours = candidateTours;
        this.searchKeyword = keyword;
        if(viewReadyFlag){
            fillDataIntoViews();
        }
    }

    public void setCandidateAgents(List<TourAgentEntity> candidateAgents){
        mode = Mode.AGENT;
        this.agents = candidateAgents;
        if(viewReadyFlag){
            fillDataIntoViews();
        }
    }

    public void setCandidateLocations(List<LocationPickObject> candidateLocations){
        mode = Mode.LOCATION;
        this.locations = candidateLocations;
        if(viewReadyFlag){
            fillDataIntoViews();
        }
    }
}
