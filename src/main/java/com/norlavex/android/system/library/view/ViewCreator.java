/*
 * Static factory for reusable views: three methods inflate fixed layouts without a parent.
 * createTextView builds a weighted label TextView whose text style and background depend on one of
 * the type constants.
 */
package com.norlavex.android.system.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlavex.android.R;

public class ViewCreator {

	/**
	 * Type codes for createTextView; their values only need to be distinct for the switch.
	 */
	public static final int LABEL_TV = 1001, CITY_TV = 1002, LABEL_BLUE_TV = 1003, LABEL_BORDER = 1004, LABEL_INDEX = 1005;

	public static View createRegionButton(Context ct) {
		// With a null parent the root's layout_ attributes are not applied, so the caller sets
		// params when attaching the view.
		return LayoutInflater
				.from(ct)
				.inflate(
						com.norlavex.android.R.layout.listitem_location_region,
						null);
	}

	public static View createLoadMore(Context ct) {
		return LayoutInflater.from(ct).inflate(
				com.norlavex.android.R.layout.system_load_more, null);
	}

	public static View createDivider(Context ct) {
		return LayoutInflater.from(ct).inflate(
				com.norlavex.android.R.layout.system_view_divider, null);
	}

	public static TextView createTextView(Context ct, int type) {
		TextView tv = new TextView(ct);
		// Wrap-content with weight 1.0 lets labels share the extra space of a LinearLayout row.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		tv.setLayoutParams(params);
		int paddingV = ct.getResources().getDimensionPixelOffset(
				R.dimen.label_padding_vertical);
		int paddingH = ct.getResources().getDimensionPixelOffset(
				R.dimen.label_padding_horizontal);
		// Any other type returns a plain TextView with only these params, without padding or
		// style.
		switch (type) {
		case LABEL_TV:
			tv.setPadding(paddingH, paddingV, paddingH, paddingV);
			// LABEL_TV and LABEL_BLUE_TV share this style and differ only in background colour.
			tv.setTextAppearance(ct, R.style.labelText);
			tv.setBackgroundResource(R.drawable.text_label_orange);

			break;

		case CITY_TV:
			tv.setPadding(paddingH, paddingV, paddingH, paddingV);
			tv.setTextAppearance(ct, R.style.labelCityText);
			tv.setBackgroundResource(R.drawable.text_label_city);
			break;
		case LABEL_BLUE_TV:
			tv.setPadding(paddingH, paddingV, paddingH, paddingV);
			tv.setTextAppearance(ct, R.style.labelText);
			tv.setBackgroundResource(R.drawable.text_label_blue);

			break;
		case LABEL_BORDER:
			tv.setPadding(paddingH, paddingV, paddingH, paddingV);
			tv.setTextAppearance(ct, R.style.grayBorderLabelText);
			tv.setBackgroundResource(R.drawable.text_label_border);
			break;

		case LABEL_INDEX:
			tv.setPadding(paddingH, paddingV, paddingH, paddingV);
			tv.setTextAppearance(ct, R.style.indexLabelText);
			// Reuses the city background but with the index text style, unlike CITY_TV.
			tv.setBackgroundResource(R.drawable.text_label_city);

			break;

		}
		return tv;

	}
}
