/*
 * Adds no behaviour of its own: each constructor passes its arguments straight to ImageView, so it
 * measures and draws like a plain ImageView.
 */
package com.norlavex.android.system.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Full screen ImageView: shows the picture.
 */
public class FullImageView extends ImageView {

	public FullImageView(Context context) {
		super(context);
	}

	public FullImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FullImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
