/*
 * Builds its page in code as a FullImageView that fills the pager with a black background. The URL
 * comes from the fragment arguments under ARG_URL and is loaded through the shared ImageLoader.
 * Missing arguments, a missing key or an empty URL leave a plain black page.
 */
package com.norlavex.android.system.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.android.system.library.view.FullImageView;

/**
 * One page of BrowseImageActivity: the image at argument "image_url", full screen.
 */
public class BrowseImageFragment extends Fragment {
    /**
     * Key under which the creator must put the image URL in the fragment arguments.
     */
    public static final String ARG_URL = "image_url";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FullImageView imageView = new FullImageView(getActivity());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setBackgroundColor(Color.BLACK);

        String url = getArguments() == null ? null : getArguments().getString(ARG_URL);
        if (url != null && url.length() > 0) {
            ImageLoader.getInstance().displayImage(url, imageView);
        }
        return imageView;
    }
}
