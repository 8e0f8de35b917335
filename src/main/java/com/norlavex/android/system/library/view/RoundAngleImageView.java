/*
 * Rounds the image's corners by clipping. The radius is converted from dp to pixels once at
 * construction, onSizeChanged rebuilds a rounded rectangle path over the whole view, and onDraw
 * clips the usual ImageView drawing to that path.
 */
package com.norlavex.android.system.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose content is drawn with rounded corners.
 */
public class RoundAngleImageView extends ImageView {

	/**
	 * Corner radius in dp.
	 */
	private static final int RADIUS_DP = 6;

	private final Path clip = new Path();
	/**
	 * Pixel radius kept as a float because Path takes floats: 6 dp at density 2 is 12 px.
	 */
	private float radius;

	public RoundAngleImageView(Context context) {
		super(context);
		init(context);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		radius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		clip.reset();
		// The rectangle spans the whole view, padding included, so the rounding applies at the
		// view's outer edges.
		clip.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int save = canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
