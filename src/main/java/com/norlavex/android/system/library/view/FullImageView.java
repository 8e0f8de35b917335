package com.norlavex.android.system.library.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Full screen ImageView: the picture is fitted and centred, can be zoomed with two fingers (1x to
 * 4x) and moved with one finger while zoomed. While zoomed the parent (for example a ViewPager)
 * does not take the touch events.
 */
public class FullImageView extends ImageView {
	private static final float MAX_SCALE = 4f;

	private Matrix baseMatrix;
	private Matrix zoomMatrix;
	private Matrix drawMatrix;
	private ScaleGestureDetector scaleDetector;
	private float lastX, lastY;
	private int activePointers = 0;

	public FullImageView(Context context) {
		super(context);
		init(context);
	}

	public FullImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FullImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		baseMatrix = new Matrix();
		zoomMatrix = new Matrix();
		drawMatrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getZoomScale();
				float factor = detector.getScaleFactor();
				// Keeps the zoom between 1x and MAX_SCALE.
				if (scale * factor < 1f) {
					factor = 1f / scale;
				} else if (scale * factor > MAX_SCALE) {
					factor = MAX_SCALE / scale;
				}
				zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		resetMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetMatrix();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);

		int count = event.getPointerCount();
		float x = 0, y = 0;
		for (int i = 0; i < count; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x /= count;
		y /= count;
		// A change in the number of fingers restarts the drag from the new centre point.
		if (count != activePointers) {
			lastX = x;
			lastY = y;
			activePointers = count;
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (getZoomScale() > 1f && !scaleDetector.isInProgress()) {
					zoomMatrix.postTranslate(x - lastX, y - lastY);
					applyMatrix();
				}
				lastX = x;
				lastY = y;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				activePointers = 0;
				break;
		}

		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(getZoomScale() > 1f || count > 1);
		}
		return true;
	}

	private float getZoomScale() {
		float[] values = new float[9];
		zoomMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Fits the drawable into the view, centred, and drops any zoom.
	 */
	private void resetMatrix() {
		// Called from the ImageView constructor before init has run.
		if (baseMatrix == null) {
			return;
		}
		baseMatrix.reset();
		zoomMatrix.reset();
		Drawable d = getDrawable();
		int vw = getWidth() - getPaddingLeft() - getPaddingRight();
		int vh = getHeight() - getPaddingTop() - getPaddingBottom();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, vw, vh);
			baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	/**
	 * Keeps the zoomed picture covering the view where it is larger than the view, and centred
	 * where it is smaller, then shows it.
	 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			drawMatrix.set(baseMatrix);
			drawMatrix.postConcat(zoomMatrix);
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			drawMatrix.mapRect(rect);
			int vw = getWidth() - getPaddingLeft() - getPaddingRight();
			int vh = getHeight() - getPaddingTop() - getPaddingBottom();
			float dx = 0, dy = 0;
			if (rect.width() <= vw) {
				dx = (vw - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < vw) {
				dx = vw - rect.right;
			}
			if (rect.height() <= vh) {
				dy = (vh - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < vh) {
				dy = vh - rect.bottom;
			}
			zoomMatrix.postTranslate(dx, dy);
		}
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(zoomMatrix);
		setImageMatrix(drawMatrix);
	}
}
