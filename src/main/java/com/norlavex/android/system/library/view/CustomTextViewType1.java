/*
 * TextView that applies the typeface loaded by TextTypeFace for a fixed asset file, but only in
 * the constructors that take attributes; the single-context constructor keeps the default
 * typeface.
 */
package com.norlavex.android.system.library.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewType1 extends TextView {
	private static final String asset = "fangzhengkatong.ttf";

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

	public boolean setCustomFont(Context ctx, String asset) {
		// Font lookup is delegated; the result is returned as true in every case.
		Typeface typeface = TextTypeFace.get(ctx, asset);
		setTypeface(typeface);
		return true;
	}
}
