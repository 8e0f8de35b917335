/*
 * Hosts the favourites screen: a back button, and a two-page pager holding the tour favourites
 * fragment and the agent favourites fragment, kept in step with a tab bar. onCreate builds the
 * layout and both fragments. Each onResume asks both fragments to reload from the database, so
 * changes made on other screens show on return. The pager and the tab bar each push selection
 * changes to the other through their listeners.
 */
package com.norlavex.android.sub.favorite;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.norlavex.android.R;
import com.norlavex.android.system.library.adapters.ViewPagerAdapter;
import com.norlavex.android.system.tool.IconTabEntity;

import java.util.ArrayList;

public class FavoriteActivity extends FragmentActivity{

    /**
     * Number of pages and tabs. The title loop reads this many entries, so titles must hold at
     * least this many.
     */
    private static final int TAB_INDEX_COUNT = 2;
    private ViewPagerAdapter viewPagerAdapter;
    private CommonTabLayout tabLayout;
    private ViewPager viewPager;
    private ImageButton btnReturn;
    private FavorTourFragment fragTour;
    private FavorAgentFragment fragAgent;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_list);
        initiateViewComponents();
        setUpViewPager();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Relies on setUpViewPager having run in onCreate. A fragment whose view does not exist
        // yet ignores the call.
        fragTour.loadFavoriteTour();
        fragAgent.loadFavoriteAgent();
    }

    private void initiateViewComponents(){
        btnReturn = (ImageButton)findViewById(R.id.favorite_list_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setUpViewPager() {
        // initialize tab fragments
        fragTour = ViewPagerAdapter.restored(getSupportFragmentManager(), R.id.favorite_list_pager, 0, new FavorTourFragment());
        fragAgent = ViewPagerAdapter.restored(getSupportFragmentManager(), R.id.favorite_list_pager, 1, new FavorAgentFragment());

        // Tab Pager
        viewPager = (ViewPager) findViewById(R.id.favorite_list_pager);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(fragTour, null);
        viewPagerAdapter.addFragment(fragAgent, null);
        viewPager.setAdapter(viewPagerAdapter);
        // A limit of 2 with only two pages keeps both fragments' views alive while switching, so
        // neither page is rebuilt.
        viewPager.setOffscreenPageLimit(TAB_INDEX_COUNT);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Moves the tab indicator when the user swipes between pages.
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Tab Layout

        ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
        int[] titles = {R.string.favorite_list_tab1,R.string.favorite_list_tab2};
        for(int i = 0; i< TAB_INDEX_COUNT; i++){
            tabEntities.add(new IconTabEntity(getString(titles[i]), R.mipmap.app_icon, R.mipmap.app_icon));
        }

        tabLayout = (CommonTabLayout)findViewById(R.id.favorite_list_tabs);
        tabLayout.setTabData(tabEntities);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Moves the pager when a tab is tapped. The resulting page change calls
                // onPageSelected, which sets the same tab again.
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
    }

}
