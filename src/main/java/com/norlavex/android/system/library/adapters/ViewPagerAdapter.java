package com.norlavex.android.system.library.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * FragmentPagerAdapter whose pages are added in order with addFragment; a page title may be null.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
	private final List<Fragment> fragments = new ArrayList<>();
	private final List<String> titles = new ArrayList<>();

	public ViewPagerAdapter(FragmentManager manager) {
		super(manager);
	}

	/**
	 * After recreation the pager shows the pages that the fragment manager restored, not those
	 * handed to addFragment, so a host takes the restored page of a position when there is one.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T restored(FragmentManager manager, int pagerId, int position, T fragment) {
		// This is the tag FragmentPagerAdapter gives its pages, with the default item id equal to
		// the position. pagerId must be the ViewPager's view id.
		Fragment page = manager.findFragmentByTag("android:switcher:" + pagerId + ":" + position);
		// The cast is unchecked. The caller must pass the same type that was added at this
		// position.
		return page != null ? (T) page : fragment;
	}

	public void addFragment(Fragment fragment, String title) {
		fragments.add(fragment);
		titles.add(title);
	}

	/**
	 * Only changes the stored title; a tab that already copied the old title keeps it.
	 */
	public void updateTitle(int position, String title) {
		// The position must already have been added with addFragment.
		titles.set(position, title);
	}

	@Override
	public Fragment getItem(int position) {
		// Called only when the fragment manager holds no fragment for the position, so after
		// recreation a restored page is shown instead of this one.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
