/*
 * Lets ImageView measure normally and then overrides only the height with the measured width, so
 * the square follows whatever width the parent and the image produced.
 */
package com.norlavex.android.system.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height always equals its measured width.
 */
public class SquaredImageView extends ImageView {

	public SquaredImageView(Context context) {
		super(context);
	}

	public SquaredImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquaredImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height spec is disregarded here: a view measured 300 wide is set 300 high even if
		// the parent allowed only 200.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
