/*
 * A TextView that draws its text in the font from a bundled asset file, loaded through
 * TypeFace.get when the view is inflated from a layout.
 */
package com.norlavex.android.system.library;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewType1 extends TextView {

	private static final String asset = "fangzhengkatong.ttf";

	/**
	 * This constructor sets no font, so views created in code keep the default typeface.
	 */
	public CustomTextViewType1(Context context) {
		super(context);
	}

	public CustomTextViewType1(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, asset);
	}

	public CustomTextViewType1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, asset);
	}

	/**
	 * Always returns true.
	 */
	public boolean setCustomFont(Context ctx, String asset) {
		Typeface tf = TypeFace.get(ctx, asset);
		setTypeface(tf);
		return true;
	}
}
