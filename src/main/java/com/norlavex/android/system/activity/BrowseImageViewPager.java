package com.norlavex.android.system.activity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable pages: a multi-touch gesture handed over by a zoomed page can leave the
 * pager with a pointer index it no longer knows, which ViewPager reports with an
 * IllegalArgumentException; such an event is dropped instead.
 */
public class BrowseImageViewPager extends ViewPager {

    public BrowseImageViewPager(Context context) {
        super(context);
    }

    public BrowseImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
