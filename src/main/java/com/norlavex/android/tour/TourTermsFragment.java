package com.norlavex.android.tour;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.norlavex.android.R;
import com.norlavex.android.system.library.interfaces.FragmentInterface;
import com.norlavex.android.system.object.TourDetailsObject;

/**
 * Terms tab; it keeps its inflated view and, unlike the itinerary tab, is also retained across
 * configuration changes.
 */
public class TourTermsFragment extends Fragment {

    private View view;
    private FragmentInterface mListener;

    private ListView lvTourTerms;
    private TourTermsListAdapter lvAdapterTourTerms;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returning the cached view keeps the adapter and each term's expanded state instead of
        // rebuilding them.
        if (view != null) {
            // Reuse the view inflated earlier
            return view;
        }

        view = inflater.inflate(R.layout.activity_tour_tab_terms, container, false);

        lvTourTerms = (ListView)view.findViewById(R.id.tour_terms_listview);
        lvAdapterTourTerms = new TourTermsListAdapter(getActivity());
        lvTourTerms.setAdapter(lvAdapterTourTerms);

        // Tells the host activity that tab 3 is ready; mListener must already be set by onAttach.
        mListener.onViewLoadingCompleted(TourDetailsActivity.TAB_INDEX_TERMS);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance outlives activity recreation, which is why onDestroyView detaches
        // the view from its parent and drops it on a configuration change.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Frees the cached view from its old container so it can be attached again later.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        // The cached view and adapter use the old activity as context, so rebuild them for the new one.
        if (getActivity() != null && getActivity().isChangingConfigurations()) {
            view = null;
            lvTourTerms = null;
            lvAdapterTourTerms = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (FragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentInterface");
        }
    }

    /**
     * Needs onCreateView to have run first, otherwise the adapter is still null.
     */
    public void setData(TourDetailsObject data) {
        lvAdapterTourTerms.update(data);
    }
}
