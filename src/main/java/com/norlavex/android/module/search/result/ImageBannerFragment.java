/*
 * Shows a single banner image in a fragment, taking its URL from the "banner_url" argument and
 * loading it through the shared ImageLoader.
 */
package com.norlavex.android.module.search.result;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.android.R;

public class ImageBannerFragment extends Fragment{

	// data source
	private String bannerURL = "";
	
	// view
	private View view;
	
	// components
	private ImageView ivBanner;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned when the fragment's view is created again, so the
        // layout is inflated and the image loaded only once.
        if(view!=null)
            return view;
        
        view = inflater.inflate(R.layout.activity_search_result_banner, container, false);
        
        Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey("banner_url")) {
			bannerURL = bundle.getString("banner_url");
		}
		
		initiateViewComponents();
		fillDataIntoViews();
        
        return view;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The kept view is detached from its old parent here because onCreateView returns it
        // again, and a view that still has a parent cannot be added to another one.
        if(view!=null){
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if(parentViewGroup!=null)
                parentViewGroup.removeView(view);
        }
    }
   
	private void initiateViewComponents() {
		ivBanner = (ImageView)view.findViewById(R.id.search_result_banner_image);
	}
	
	private void fillDataIntoViews() {
		if(!isAdded()) {
			return;
		}
		
		// An empty URL, the field's starting value, leaves ivBanner with no image loaded.
		if(bannerURL.length() > 0) {
			ImageLoader.getInstance().displayImage(bannerURL, ivBanner);
		}
	}
	
}
