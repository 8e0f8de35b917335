package com.norlavex.android.system.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that reports the direction the content scrolls: onDownScrolling while later items come
 * into view (finger moving up), onUpScrolling while it moves back towards the first item. The
 * callbacks fire on every scroll step, so callers guard against repeats.
 */
public class DirectionAwareListView extends ListView {

	public interface OnDetectScrollListener {
		void onUpScrolling();

		void onDownScrolling();
	}

	private OnDetectScrollListener onDetectScrollListener;

	/**
	 * First visible position and its top offset seen at the last scroll step.
	 */
	private int lastFirstVisible = 0;
	private int lastTop = 0;

	public DirectionAwareListView(Context context) {
		super(context);
		init();
	}

	public DirectionAwareListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DirectionAwareListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Registered through super. A later setOnScrollListener call on this view replaces it and
		// stops the direction callbacks.
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				detectDirection(firstVisibleItem);
			}
		});
	}

	public void setOnDetectScrollListener(OnDetectScrollListener listener) {
		this.onDetectScrollListener = listener;
	}

	private void detectDirection(int firstVisibleItem) {
		View first = getChildAt(0);
		// Child 0 is the first visible item. With no children the top counts as 0.
		int top = first == null ? 0 : first.getTop();
		if (onDetectScrollListener != null) {
			// For example, the same first item with its top going from -10 to -30 means the
			// content moved up and later items are coming in.
			if (firstVisibleItem > lastFirstVisible || (firstVisibleItem == lastFirstVisible && top < lastTop)) {
				onDetectScrollListener.onDownScrolling();
			} else if (firstVisibleItem < lastFirstVisible || (firstVisibleItem == lastFirstVisible && top > lastTop)) {
				onDetectScrollListener.onUpScrolling();
			}
		}
		// Saved even without a listener, so a listener set later compares against the current
		// position. No callback fires when nothing moved.
		lastFirstVisible = firstVisibleItem;
		lastTop = top;
	}
}
