/*
 * Flow layout for labels. onMeasure measures each visible child with its margins and runs the row
 * wrapping to find the widest row and the summed row heights, and onLayout repeats the same
 * wrapping rule to place the children. The two passes must keep the same wrap test and spacing, or
 * children would be placed outside the measured size. Layout params are always turned into
 * MarginLayoutParams, so the margin casts in both passes hold.
 */
package com.norlavex.android.system.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out label views left to right in insertion order and starts a new row when the next label
 * does not fit the width. Children marked GONE take no space; child margins are respected.
 */
public class LabelContainerView extends ViewGroup {

	/**
	 * Gap between labels in a row and between rows, in dp.
	 */
	private static final int SPACING_DP = 5;

	/**
	 * Gap in pixels, computed once from the display density at construction and used by both
	 * measuring and layout.
	 */
	private int spacing;

	public LabelContainerView(Context context) {
		super(context);
		init(context);
	}

	public LabelContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LabelContainerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 5 * 1.5 = 7.5
		// becomes 8.
		spacing = (int) (SPACING_DP * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// With no width limit everything goes on one row.
		int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: widthSize - getPaddingLeft() - getPaddingRight();

		int lineWidth = 0, lineHeight = 0;
		int totalHeight = 0, maxWidth = 0;
		boolean lineEmpty = true;

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			// Each label is measured against the container's full spec with no space used, so one
			// label may be as wide as the whole container; the row test below then decides where
			// it goes.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			// A label always goes on an empty row even when it is wider than the limit, so an
			// oversized label gets a row to itself. Example: limit 100, spacing 5, row at 60, next
			// label 40: 60 + 5 + 40 = 105 > 100, so it wraps.
			if (!lineEmpty && lineWidth + spacing + childWidth > maxLineWidth) {
				// Wraps to a new row.
				maxWidth = Math.max(maxWidth, lineWidth);
				// The gap between rows is added only when a new row starts, so the last row adds
				// no trailing gap.
				totalHeight += lineHeight + spacing;
				lineWidth = childWidth;
				lineHeight = childHeight;
			} else {
				lineWidth += (lineEmpty ? 0 : spacing) + childWidth;
				lineHeight = Math.max(lineHeight, childHeight);
			}
			lineEmpty = false;
		}
		// The last row is never closed inside the loop, so its width and height are counted here;
		// with no visible children the size is the padding alone.
		if (!lineEmpty) {
			maxWidth = Math.max(maxWidth, lineWidth);
			totalHeight += lineHeight;
		}

		int width = maxWidth + getPaddingLeft() + getPaddingRight();
		int height = totalHeight + getPaddingTop() + getPaddingBottom();
		// resolveSize honours the parent's limits: under EXACTLY the given size wins, under
		// AT_MOST the content size is capped at it.
		setMeasuredDimension(
				resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Right edge in the view's own coordinates, taken from the bounds the parent gave (r - l),
		// not from the measured width.
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		boolean lineEmpty = true;

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			// Same wrap test as in onMeasure, written in absolute positions: x already includes
			// the left padding and maxRight excludes the right padding.
			if (!lineEmpty && x + spacing + childWidth > maxRight) {
				x = getPaddingLeft();
				y += lineHeight + spacing;
				lineHeight = 0;
				lineEmpty = true;
			}
			if (!lineEmpty) {
				x += spacing;
			}
			// The child sits inside its margins, while x and lineHeight advance by its size
			// including margins.
			int left = x + lp.leftMargin;
			int top = y + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
			lineEmpty = false;
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Rejecting other params makes the framework convert them through generateLayoutParams
		// when a child is added, so the MarginLayoutParams casts in measuring and layout do not
		// fail.
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		if (p instanceof MarginLayoutParams) {
			return new MarginLayoutParams((MarginLayoutParams) p);
		}
		// Params without margins become MarginLayoutParams with zero margins, keeping their width
		// and height.
		return new MarginLayoutParams(p);
	}
}
