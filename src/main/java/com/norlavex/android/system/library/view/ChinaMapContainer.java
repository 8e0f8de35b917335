/*
 * ViewGroup that places tagged children at fixed fractions of its own width and height, so they
 * keep the same relative spots at any size. onMeasure takes the width spec and, unless the height
 * is exact, the first child's measured height. onLayout then reads each child's tag, picks that
 * tag's static left/top fractions and lays the child out from that corner at its measured size.
 */
package com.norlavex.android.system.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

public class ChinaMapContainer extends ViewGroup {

	/**
	 * Left/top fractions per tag, e.g. "xb" in a 1000x800 container gets left round(1000*0.16)=160
	 * and top round(800*0.28)=224.
	 */
	private static float xbLeft = 0.16f;
	private static float xbTop = 0.28f;

	private static float dbLeft = 0.83f;
	private static float dbTop = 0.18f;

	private static float hbLeft = 0.6f;
	private static float hbTop = 0.24f;

	private static float xnLeft = 0.24f;
	private static float xnTop = 0.65f;

	private static float hdLeft = 0.8f;
	private static float hdTop = 0.58f;

	private static float hnLeft = 0.5f;
	private static float hnTop = 0.6f;

	private static float hzLeft = 0.68f;
	private static float hzTop = 0.66f;

	/**
	 * Only these tags are laid out; "bg" has no fraction pair, so it is placed at (0, 0) at its
	 * measured size.
	 */
	private String[] regions = { "bg", "xb", "db", "hb", "xn", "hd", "hn", "hz" };

	public ChinaMapContainer(Context context) {
		super(context);
	}

	public ChinaMapContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChinaMapContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int size = MeasureSpec.getSize(heightMeasureSpec);
		// Children must be measured first so child 0's height can be read below.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		View childView = getChildAt(0);
		// For AT_MOST or UNSPECIFIED the container copies child 0's measured height, so that child
		// sets the overall height.
		int sizeHeight = heightMode != MeasureSpec.EXACTLY ? childView.getMeasuredHeight() : size;
		setMeasuredDimension(sizeWidth, sizeHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cCount = getChildCount();
		for (int i = 0; i < cCount; i++) {
			final View childView = getChildAt(i);
			// Children are identified by their tag's string form, so each child is expected to
			// carry a tag.
			String cTag = childView.getTag().toString();
			if (Arrays.asList(regions).contains(cTag)) {
				int cWidth = childView.getMeasuredWidth();
				int cHeight = childView.getMeasuredHeight();
				int cl = 0, ct = 0;
				if (cTag.equals("xb")) {
					cl = Math.round(getWidth() * xbLeft);
					ct = Math.round(getHeight() * xbTop);
				} else if (cTag.equals("db")) {
					cl = Math.round(getWidth() * dbLeft);
					ct = Math.round(getHeight() * dbTop);
				} else if (cTag.equals("hb")) {
					cl = Math.round(getWidth() * hbLeft);
					ct = Math.round(getHeight() * hbTop);
				} else if (cTag.equals("xn")) {
					cl = Math.round(getWidth() * xnLeft);
					ct = Math.round(getHeight() * xnTop);
				} else if (cTag.equals("hd")) {
					cl = Math.round(getWidth() * hdLeft);
					ct = Math.round(getHeight() * hdTop);
				} else if (cTag.equals("hn")) {
					cl = Math.round(getWidth() * hnLeft);
					ct = Math.round(getHeight() * hnTop);
				} else if (cTag.equals("hz")) {
					cl = Math.round(getWidth() * hzLeft);
					ct = Math.round(getHeight() * hzTop);
				}
				// Only the corner is derived; right and bottom add the measured size, so children
				// are not scaled.
				int cr = cl + cWidth;
				int cb = ct + cHeight;
				childView.layout(cl, ct, cr, cb);
			}
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		// XML children get MarginLayoutParams, though onLayout positions them by fraction alone.
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams LayoutParams) {
		return new MarginLayoutParams(LayoutParams);
	}

}
