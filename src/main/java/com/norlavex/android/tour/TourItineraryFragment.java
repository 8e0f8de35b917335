/*
 * Fragment that shows a tour's itinerary in a list. It inflates its layout once, keeps it in a
 * field and wires a TourItineraryListAdapter to the ListView. It then tells the host activity,
 * through FragmentInterface, that the schedule tab's view is ready. onAttach must run before
 * onCreateView so mListener is set, and setData can only work after onCreateView has created the
 * adapter.
 */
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

public class TourItineraryFragment extends Fragment {
    private View view;
    private FragmentInterface mListener;

    private ListView lvTourSchedule;
    private TourItineraryListAdapter lvAdapterTourSchedule;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Later calls return the cached view, so the adapter is built and the ready callback fires
        // only on the first inflation.
        if (view != null) {
            // Reuse the view inflated earlier
            return view;
        }

        view = inflater.inflate(R.layout.activity_tour_tab_schedule, container, false);

        lvTourSchedule = (ListView)view.findViewById(R.id.tour_schedule_listview);
        lvAdapterTourSchedule = new TourItineraryListAdapter(getActivity());
        lvTourSchedule.setAdapter(lvAdapterTourSchedule);

        mListener.onViewLoadingCompleted(TourDetailsActivity.TAB_INDEX_SCHEDULE);

        return view;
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The cached view keeps its old parent; removing it lets the next onCreateView hand it to
        // a new container, since Android rejects adding a view that already has a parent.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void setData(TourDetailsObject data) {
        // lvAdapterTourSchedule is null until onCreateView has run, so this must be called after
        // the view is ready.
        lvAdapterTourSchedule.update(data.itineraries);
    }
}
