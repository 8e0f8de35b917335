package com.norlavex.android.system.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

/**
 * Lays out region overlays on a map background, each placed at a fixed fraction of the container
 * size.
 */
public class ChinaMapContainer extends ViewGroup {

	/**
	 * Each pair is the left and top offset of a region as a fraction of container width and
	 * height.
	 */
	private static float xbWidth = 0.16f;
	private static float xbHeight = 0.28f;

	private static float dbWidth = 0.83f;
	private static float dbHeight = 0.18f;

	private static float hbWidth = 0.6f;
	private static float hbHeight = 0.24f;

	private static float xnWidth = 0.24f;
	private static float xnHeight = 0.65f;

	private static float hdWidth = 0.8f;
	private static float hdHeight = 0.58f;

	private static float hnWidth = 0.5f;
	private static float hnHeight = 0.6f;

	private static float hzWidth = 0.68f;
	private static float hzHeight = 0.66f;

	/**
	 * Only children whose tag is in this list get laid out; "bg" has no offsets, so it sits at
	 * 0,0.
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
		int heightModel = MeasureSpec.getMode(heightMeasureSpec);
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int size = MeasureSpec.getSize(heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		// The first child sets the height when the height is not exact, so the background must
		// come first and at least one child must exist.
		View childView = getChildAt(0);
		int sizeHeight = heightModel != MeasureSpec.EXACTLY ? childView.getMeasuredHeight() : size;
		setMeasuredDimension(sizeWidth, sizeHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cCount = getChildCount();
		for (int i = 0; i < cCount; i++) {
			final View childView = getChildAt(i);
			// Every child needs a tag; a null tag throws here.
			String cTag = childView.getTag().toString();
			if (Arrays.asList(regions).contains(cTag)) {
				int cWidth = childView.getMeasuredWidth();
				int cHeight = childView.getMeasuredHeight();
				int cl = 0, ct = 0;
				if (cTag.equals("xb")) {
					// Example: a 1000 px wide and 800 px high container puts "xb" at left 160, top
					// 224.
					cl = Math.round(getWidth() * xbWidth);
					ct = Math.round(getHeight() * xbHeight);
				} else if (cTag.equals("db")) {
					cl = Math.round(getWidth() * dbWidth);
					ct = Math.round(getHeight() * dbHeight);
				} else if (cTag.equals("hb")) {
					cl = Math.round(getWidth() * hbWidth);
					ct = Math.round(getHeight() * hbHeight);
				} else if (cTag.equals("xn")) {
					cl = Math.round(getWidth() * xnWidth);
					ct = Math.round(getHeight() * xnHeight);
				} else if (cTag.equals("hd")) {
					cl = Math.round(getWidth() * hdWidth);
					ct = Math.round(getHeight() * hdHeight);
				} else if (cTag.equals("hn")) {
					cl = Math.round(getWidth() * hnWidth);
					ct = Math.round(getHeight() * hnHeight);
				} else if (cTag.equals("hz")) {
					cl = Math.round(getWidth() * hzWidth);
					ct = Math.round(getHeight() * hzHeight);
				}
				// Children keep their measured size and are only shifted, so they may extend past
				// the container.
				int cr = cl + cWidth;
				int cb = ct + cHeight;
				childView.layout(cl, ct, cr, cb);
			}
		}
	}

	/**
	 * Margin params are accepted but onLayout ignores margins.
	 */
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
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
