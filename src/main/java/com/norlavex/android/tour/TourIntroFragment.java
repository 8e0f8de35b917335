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
 * The intro tab. It keeps its inflated view across recreation and reports readiness to the hosting
 * activity.
 */
public class TourIntroFragment extends Fragment
{
    private View view;
    private FragmentInterface mListener;

    private ListView lvTourIntros;
    private TourIntroListAdapter lvAdapterTourIntros;

    /**
     * A view built earlier is returned as is, so the readiness callback fires only on the first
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
        // The fragment instance is retained, so the cached view and adapter survive configuration
        // changes.
        setRetainInstance(true);
    }

    public void onDestroyView()
    {
        super.onDestroyView();

        // The cached view is detached from its old parent so it can be attached again in the next
        // onCreateView.
        if (view!= null) {
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (FragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCompleteListener");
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
