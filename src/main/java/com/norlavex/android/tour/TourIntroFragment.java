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
 * The intro tab. It inflates its view again after recreation and reports readiness to the hosting
 * activity.
 */
public class TourIntroFragment extends Fragment
{
    private View view;
    private FragmentInterface mListener;

    private ListView lvTourIntros;
    private TourIntroListAdapter lvAdapterTourIntros;

    /**
     * A view built earlier is returned as is, so the readiness callback fires only once per
     * inflation.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(view!=null)
        {
            return view;
        }
        else {
            view = inflater.inflate(R.layout.activity_tour_tab_intro, container, false);

            lvTourIntros=(ListView)view.findViewById(R.id.tour_intro_listview);

            lvAdapterTourIntros=new TourIntroListAdapter(getActivity());

            lvTourIntros.setAdapter(lvAdapterTourIntros);

            mListener.onViewLoadingCompleted(TourDetailsActivity.TAB_INDEX_INTRO);
         return view;
        }
    }
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is retained; the view and adapter are rebuilt after configuration
        // changes.
        setRetainInstance(true);
    }

    public void onDestroyView()
    {
        super.onDestroyView();

        // The cached view is detached from its old parent and released so the next onCreateView
        // builds it with the current activity.
        if (view!= null) {
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(view);
            }
        }
        view = null;
        lvTourIntros = null;
        lvAdapterTourIntros = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (FragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentInterface");
        }
    }
    /**
     * May only be called after onCreateView has created the adapter. The activity ensures this
     * through the tab-ready flags.
     */
    public void setData(TourDetailsObject tourDetailsObject)
    {
        lvAdapterTourIntros.update(tourDetailsObject);
    }
}
