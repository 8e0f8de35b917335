/*
 * ViewGroup that positions children by tag at fixed fractions of its current width and height, so
 * their relative placement survives resizing. onMeasure uses the width spec and, unless the height
 * spec is EXACTLY, the first child's measured height. onLayout then places each listed child with
 * its left/top corner at the fraction pair for its tag and its measured size.
 */
package com.norlavex.android.system.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

public class WorldMapContainer extends ViewGroup {

	/**
	 * Fraction pairs per tag, e.g. "oc" in a 1080x600 container lands at left
	 * round(1080*0.75)=810, top round(600*0.75)=450.
	 */
	private static float asiaLeft = 0.65f;
	private static float asiaTop = 0.18f;

	private static float ocLeft = 0.75f;
	private static float ocTop = 0.75f;

	private static float naLeft = 0.08f;
	private static float naTop = 0.15f;

	private static float saLeft = 0.28f;
	private static float saTop = 0.65f;

	private static float euroLeft = 0.38f;
	private static float euroTop = 0.2f;

	/**
	 * "bg" matches no branch below, so it keeps cl=ct=0 and fills from the top-left; children with
	 * unlisted tags are skipped in layout.
	 */
	private String[] regions = { "bg", "asia", "oc", "na", "sa", "euro" };

	public WorldMapContainer(Context context) {
		super(context);
	}

	public WorldMapContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WorldMapContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int size = MeasureSpec.getSize(heightMeasureSpec);
		// Measuring children first gives child 0 a measured height to read.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		View childView = getChildAt(0);
		// Only an exact height spec is honoured; otherwise child 0's height becomes the
		// container's height.
		int sizeHeight = heightMode != MeasureSpec.EXACTLY ? childView.getMeasuredHeight() : size;
		setMeasuredDimension(sizeWidth, sizeHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cCount = getChildCount();
		for (int i = 0; i < cCount; i++) {
			final View childView = getChildAt(i);
			// The tag's string form selects the position, so each child needs a tag.
			String cTag = childView.getTag().toString();
			if (Arrays.asList(regions).contains(cTag)) {
				int cWidth = childView.getMeasuredWidth();
				int cHeight = childView.getMeasuredHeight();
				int cl = 0, ct = 0;
				if (cTag.equals("asia")) {
					cl = Math.round(getWidth() * asiaLeft);
					ct = Math.round(getHeight() * asiaTop);
				} else if (cTag.equals("oc")) {
					cl = Math.round(getWidth() * ocLeft);
					ct = Math.round(getHeight() * ocTop);
				} else if (cTag.equals("na")) {
					cl = Math.round(getWidth() * naLeft);
					ct = Math.round(getHeight() * naTop);
				} else if (cTag.equals("sa")) {
					cl = Math.round(getWidth() * saLeft);
					ct = Math.round(getHeight() * saTop);
				} else if (cTag.equals("euro")) {
					cl = Math.round(getWidth() * euroLeft);
					ct = Math.round(getHeight() * euroTop);
				}
				// Right and bottom add the measured size to the derived corner, so a child near
				// the right edge can extend past it.
				int cr = cl + cWidth;
				int cb = ct + cHeight;
				childView.layout(cl, ct, cr, cb);
			}
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Default params fill the parent, so children added without params measure at full size.
		return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams LayoutParams) {
		return new MarginLayoutParams(LayoutParams);
	}

}
