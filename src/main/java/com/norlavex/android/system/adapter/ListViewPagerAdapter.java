package com.norlavex.android.system.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

/**
 * PagerAdapter over views that already exist (found in an inflated layout). A page is taken out
 * of its current parent before it is added to the pager.
 */
public class ListViewPagerAdapter extends PagerAdapter {
	private Vector<View> pages;

	/**
	 * The context is not kept. The vector is used as given, so changing it later needs
	 * notifyDataSetChanged.
	 */
	public ListViewPagerAdapter(Context context, Vector<View> pages) {
		this.pages = pages;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
		// A view can only have one parent, so it is detached from the layout it was found in.
		if (page.getParent() instanceof ViewGroup) {
			((ViewGroup) page.getParent()).removeView(page);
		}
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only removes the view from the pager. It stays in the vector and is added again when the
		// page is revisited.
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key returned by instantiateItem is the page view itself.
		return view == object;
	}
}
