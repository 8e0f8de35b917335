/*
 * Shows a swipeable gallery of images whose URLs and starting index come in the launch intent,
 * with a return button and an "n / total" counter. onCreate checks both extras, then finds the
 * views before filling them, because fillDataIntoViews uses the fields that initiateViewComponents
 * sets. Each URL becomes one BrowseImageFragment page, and a page-change listener keeps the
 * counter in step with the pager.
 */
package com.norlavex.android.system.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.system.library.adapters.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Activity for Browsing a List of Images
 *
 */
public class BrowseImageActivity extends AppCompatActivity {
    //  Extra Passing Key
    public static final String EXTRA_URLS = "image_urls";
    /**
     * Zero-based index of the image shown first.
     */
    public static final String EXTRA_POSITION = "current_pos";

    //  View Resource
    private ImageButton btnReturn;
    private TextView tvTitle;
    private BrowseImageViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;

    //  Fields
    private List<String> urls = new ArrayList<>();
    private int position = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_system_browse_image);

        // Both extras are required; without either one, the activity closes before any view is set
        // up.
        if (getIntent().hasExtra(EXTRA_URLS) && getIntent().hasExtra(EXTRA_POSITION)) {
            urls = getIntent().getStringArrayListExtra(EXTRA_URLS);
            position = getIntent().getIntExtra(EXTRA_POSITION, 0);
            initiateViewComponents();
            fillDataIntoViews();
        } else {
            finish();
        }
    }

    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.system_browser_image_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvTitle = (TextView) findViewById(R.id.system_browser_image_title);
        viewPager = (BrowseImageViewPager) findViewById(R.id.system_browser_image_pager);
    }

    private void fillDataIntoViews() {
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        for (int i = 0; i < urls.size(); i++) {
            BrowseImageFragment frag = new BrowseImageFragment();
            Bundle bundle = new Bundle();
            // Each page receives its URL under the argument key "image_url".
            bundle.putString("image_url", urls.get(i));
            frag.setArguments(bundle);
            viewPagerAdapter.addFragment(frag, null);
        }
        viewPager.setAdapter(viewPagerAdapter);
        // A limit equal to the page count keeps every page's fragment alive, so pages are not
        // destroyed and recreated while swiping.
        viewPager.setOffscreenPageLimit(urls.size());
        viewPager.setCurrentItem(position);
        // The counter is one-based, so starting at position 2 of 5 URLs shows "3 / 5".
        tvTitle.setText((position + 1) + " / " + urls.size());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The parameter shadows the field, so the counter follows the newly selected page
                // while the field keeps the starting index.
                tvTitle.setText((position + 1) + " / " + urls.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
