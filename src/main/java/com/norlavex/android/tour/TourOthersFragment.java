/*
 * Shows a tour's terms and conditions, written as HTML, in one tab of the tour details pager. The
 * fragment is retained and reuses its inflated view. Once the view is ready it tells its host
 * through FragmentInterface, passing the terms tab index. The host then calls setData. onAttach
 * must set the listener before onCreateView runs, and setData needs tvTerms, so it works only
 * after the view exists.
 */
package com.norlavex.android.tour;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.system.library.interfaces.FragmentInterface;
import com.norlavex.android.system.object.TourDetailsObject;

public class TourOthersFragment extends Fragment {
	private View view;
	private TextView tvTerms;

	private FragmentInterface mListener;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is kept while the pager pages, so inflation and the loading callback happen once
		// per activity.
		if (view != null) 
		    return view;
		
		view = inflater.inflate(R.layout.activity_tour_tab_others, container, false);

		tvTerms = (TextView) view.findViewById(R.id.tour_other_terms);		

		mListener.onViewLoadingCompleted(TourDetailsActivity.TAB_INDEX_TERMS);
		return view;
	}

	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setRetainInstance(true);
	}
	
	/**
	 * The cached view is removed from its old parent so it can be added to a new container;
	 * Android throws when a view that already has a parent is added again.
	 */
	public void onDestroyView() {
	    super.onDestroyView();
	    if (view != null) {
	        ViewGroup parentViewGroup = (ViewGroup) view.getParent();
	        if (parentViewGroup != null) {
	            parentViewGroup.removeView(view);
	        }
	    }
	    // The retained fragment's view uses the old activity as context, so it is rebuilt for the new one.
	    if (getActivity() != null && getActivity().isChangingConfigurations()) {
	        view = null;
	    }
	}
	
	/**
	 * The host activity must implement FragmentInterface; otherwise the cast fails and is rethrown
	 * with a message naming the activity.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.mListener = ((FragmentInterface) activity);
			return;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentInterface");
		} 
	}

	/**
	 * Empty terms leave the text as it was. Html.fromHtml turns the markup into styled spans.
	 */
	public void setData(TourDetailsObject tourDetailsObject) {
		if (tourDetailsObject.termsCond.length() > 0)
			tvTerms.setText(Html.fromHtml(tourDetailsObject.termsCond), TextView.BufferType.SPANNABLE);
	}
}
