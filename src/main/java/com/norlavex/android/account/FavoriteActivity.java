/*
 * Hosts two favorites lists, tours and agents, in a swipeable pager with a tab strip above it.
 * Tapping a tab frame moves the pager, and the pager's page-selected callback then swaps the tab
 * icons, so both kinds of input end in selectTab. The two fragment instances are created with the
 * activity and handed out by the adapter. instantiateItem replaces them with whichever instances
 * the fragment manager actually attached. onResume asks both to reload from the local database
 * each time the screen comes back.
 */
package com.norlavex.android.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.norlavex.android.R;

public class FavoriteActivity extends FragmentActivity {

	/**
	 * Tab positions are also pager positions and indexes into ivTabs and layoutTabs, so they must
	 * run from 0 to TAB_INDEX_COUNT-1.
	 */
	private static final int TAB_INDEX_COUNT	= 2;
	private static final int TAB_INDEX_TOUR 	= 0;
	private static final int TAB_INDEX_AGENT	= 1;

	private ImageButton btnReturn;
	
	private ViewPager mViewPager;
	private ViewPagerAdapter mViewPagerAdapter;

	private FavoriteTourFragment mFragment1 = new FavoriteTourFragment();
	private FavoriteAgentFragment mFragment2 = new FavoriteAgentFragment();

	private ImageView [] ivTabs = new ImageView [TAB_INDEX_COUNT];
	private FrameLayout [] layoutTabs = new FrameLayout [TAB_INDEX_COUNT];
	/**
	 * Tracks the highlighted tab and starts at the tour tab, which matches the pager's first page;
	 * selectTab reads it to find the icon to reset.
	 */
	private int curTabIndex = TAB_INDEX_TOUR;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_favorite);

		initiateViewComponents();
		setUpViewPager();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Both loaders return early while their views are not built, so this call is a no-op
		// before the pages exist; after that it re-reads favorites that may have changed on other
		// screens.
		mFragment1.loadFavoriteTour();
		mFragment2.loadFavoriteAgent();
	}
	
	
	private void initiateViewComponents()
	{
		btnReturn = (ImageButton) findViewById(R.id.favorite_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});


		layoutTabs[TAB_INDEX_TOUR] = (FrameLayout) findViewById(R.id.favorite_tab1);
		layoutTabs[TAB_INDEX_AGENT] = (FrameLayout) findViewById(R.id.favorite_tab2);
		ivTabs[TAB_INDEX_TOUR] = (ImageView) findViewById(R.id.favorite_tab1_iv);
		ivTabs[TAB_INDEX_AGENT] = (ImageView) findViewById(R.id.favorite_tab2_iv);

		for (int i=0; i<ivTabs.length; i++)
		{
			// Copied into a final local so each listener captures its own index rather than the
			// loop variable.
			final int tabIndex = i;
			layoutTabs[tabIndex].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mViewPager.setCurrentItem(tabIndex);
				}
			});
		}
	}


	private void setUpViewPager ()
	{
		mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.favorite_pager);
		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					break;

				case ViewPager.SCROLL_STATE_SETTLING:
					break;

				case ViewPager.SCROLL_STATE_DRAGGING:
					break;
				}
			}
		});
	}


	public void selectTab (int position)
	{
		// Resource names use the one-based tab number, e.g. curTabIndex 0 gives
		// icon_favorite_tab1_unselect; the old tab is reset before curTabIndex moves to the new
		// position.
		int img = getResources().getIdentifier("icon_favorite_tab" + (curTabIndex + 1) + "_unselect", "mipmap", getPackageName());
		ivTabs[curTabIndex].setImageResource(img);		

		curTabIndex = position;

		img = getResources().getIdentifier("icon_favorite_tab" + (curTabIndex + 1) + "_selected", "mipmap", getPackageName());
		ivTabs[curTabIndex].setImageResource(img);		
	}


	public class ViewPagerAdapter extends FragmentPagerAdapter {
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) 
			{
			case TAB_INDEX_TOUR:
				fragment = mFragment1;
				break;

			case TAB_INDEX_AGENT:
				fragment = mFragment2;
				break;

			default:
				throw new IllegalStateException("No fragment at position " + position);
			}

			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The super call may return a fragment restored by the fragment manager rather than
			// the one getItem supplied, so the fields are repointed at the attached instances;
			// otherwise onResume would reload fragments that are not on screen.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (position == TAB_INDEX_TOUR) {
				mFragment1 = (FavoriteTourFragment) fragment;
			} else if (position == TAB_INDEX_AGENT) {
				mFragment2 = (FavoriteAgentFragment) fragment;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return TAB_INDEX_COUNT;
		}
	}

}
