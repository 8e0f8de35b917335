// Stand-in for the hedgehog RatingBar library's com.hedgehog.ratingbar.RatingBar (library not
// served here): a row of five stars drawn in code; tapping the n-th star fills stars 1..n and
// reports n through OnRatingChangeListener.onRatingChange(int).
package com.hedgehog.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class RatingBar extends LinearLayout {

    private static final int STAR_COUNT = 5;

    public interface OnRatingChangeListener {
        void onRatingChange(int RatingCount);
    }

    private OnRatingChangeListener onRatingChangeListener;
    private int rating = 0;

    public RatingBar(Context context) {
        this(context, null);
    }

    /**
     * No XML attribute is read here. The hedgehog RatingBar takes the star count, star images,
     * star size and clickability from attributes, while this one always shows five clickable stars
     * drawn in code.
     */
    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28,
                getResources().getDisplayMetrics());
        for (int i = 0; i < STAR_COUNT; i++) {
            final int count = i + 1;
            StarView star = new StarView(context);
            star.setClickable(true);
            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rating = count;
                    refreshStars();
                    if (onRatingChangeListener != null)
                        onRatingChangeListener.onRatingChange(count);
                }
            });
            addView(star, new LayoutParams(size, size));
        }
    }

    public void setOnRatingChangeListener(OnRatingChangeListener onRatingChangeListener) {
        this.onRatingChangeListener = onRatingChangeListener;
    }

    private void refreshStars() {
        for (int i = 0; i < getChildCount(); i++) {
            StarView star = (StarView) getChildAt(i);
            star.setFilled(i < rating);
        }
    }

    /** One five-pointed star, outlined when empty and filled when chosen. */
    private static class StarView extends View {

        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private boolean filled = false;

        StarView(Context context) {
            super(context);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.parseColor("#FFB300"));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f,
                    context.getResources().getDisplayMetrics()));
            strokePaint.setColor(Color.parseColor("#BBBBBB"));
        }

        void setFilled(boolean filled) {
            if (this.filled != filled) {
                this.filled = filled;
                setSelected(filled);
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h / 2f;
            float outer = Math.min(w, h) * 0.45f;
            float inner = outer * 0.4f;
            path.reset();
            // ten corners, alternating outer and inner radius, starting at the top point
            for (int i = 0; i < 10; i++) {
                double angle = Math.toRadians(-90 + i * 36);
                float r = (i % 2 == 0) ? outer : inner;
                float x = cx + (float) (r * Math.cos(angle));
                float y = cy + (float) (r * Math.sin(angle));
                if (i == 0)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
            path.close();
            if (filled)
                canvas.drawPath(path, fillPaint);
            strokePaint.setColor(filled ? fillPaint.getColor() : Color.parseColor("#BBBBBB"));
            canvas.drawPath(path, strokePaint);
        }
    }
}
