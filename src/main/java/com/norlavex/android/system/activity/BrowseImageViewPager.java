/*
 * Plain ViewPager subclass whose two constructors allow creating it in code or inflating it from
 * XML.
 */
package com.norlavex.android.system.activity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager of BrowseImageActivity's picture pages.
 */
public class BrowseImageViewPager extends ViewPager {

    public BrowseImageViewPager(Context context) {
        super(context);
    }

    public BrowseImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
