package com.norlavex.android.system.library.interfaces;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.norlavex.android.module.tour.profile.TourDetailsActivity;

public class WebAppInterface {
	  
	Context mContext;
	
    /** Instantiate the interface and set the context */
    public WebAppInterface(Context c) {
        mContext = c;
    }
 
    /** load tour detail Activity from JavaScript */
    @JavascriptInterface
    public void loadTourDetail(int tourId) {
    	// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so pass
    	// an activity context here.
    	Intent intent = new Intent(mContext, TourDetailsActivity.class);
    	intent.putExtra("tour_id", tourId);
    	mContext.startActivity(intent);
    }
}
