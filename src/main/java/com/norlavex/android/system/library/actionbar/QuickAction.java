/*
 * The constructor builds a rounded background layout and wraps it in a focusable PopupWindow. Each
 * addActionItem call adds an ActionItem's TextView to that layout in order, and its click handler
 * keeps the item's position and id. show measures the layout and places the popup at that moment,
 * so items should be added before show is called. A click calls the optional listener and then
 * closes the window.
 */
package com.norlavex.android.system.library.actionbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Small popup of text buttons shown over an anchor view (above it, or below when there is no room
 * above). The buttons are built in code, so the popup needs no resources. Tapping a button reports
 * its position and action id and closes the popup.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		/**
		 * pos is the zero-based order in which the item was added; actionId is the id given to its
		 * ActionItem.
		 */
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context ct;
	private PopupWindow window;
	private LinearLayout track;
	/**
	 * Items are kept in insertion order, so an item's index equals the pos it reports.
	 */
	private List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	public QuickAction(Context context, int orientation) {
		this.ct = context;

		track = new LinearLayout(context);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xE0333333);
		background.setCornerRadius(dp(4));
		track.setBackground(background);

		window = new PopupWindow(context);
		window.setContentView(track);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Transparent, so only the track's rounded background is visible.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setTouchable(true);
		window.setFocusable(true);
		// Together with focusable, a touch outside the popup closes it.
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		actionItems.add(action);

		// The item was just added, so its index is size minus one; the third item gets pos 2.
		final int pos = actionItems.size() - 1;
		final int actionId = action.getActionId();

		TextView tv = new TextView(ct);
		tv.setText(action.getTitle());
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(dp(12), dp(8), dp(12), dp(8));
		tv.setClickable(true);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, a tap still closes the popup.
				if (listener != null) {
					listener.onItemClick(QuickAction.this, pos, actionId);
				}
				window.dismiss();
			}
		});
		track.addView(tv, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		// UNSPECIFIED lets the track report its natural size before the window is shown.
		track.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int popupWidth = track.getMeasuredWidth();
		int popupHeight = track.getMeasuredHeight();

		// Centred horizontally over the anchor, kept on the screen.
		int screenWidth = ct.getResources().getDisplayMetrics().widthPixels;
		// For an anchor at x 100 that is 80 px wide and a popup 200 px wide, x is 100 + (80 - 200)
		// / 2 = 40; on a 720 px screen x is then kept between 0 and 520.
		int x = location[0] + (anchor.getWidth() - popupWidth) / 2;
		x = Math.max(0, Math.min(x, screenWidth - popupWidth));
		// The popup's bottom edge is placed at the anchor's top; if that would put it above the
		// screen, it goes just below the anchor.
		int y = location[1] - popupHeight;
		if (y < 0) {
			y = location[1] + anchor.getHeight();
		}
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	private int dp(int value) {
		// Converts dp to pixels and rounds to nearest: 12 dp at density 1.5 gives 18 + 0.5,
		// truncated to 18.
		return (int) (value * ct.getResources().getDisplayMetrics().density + 0.5f);
	}
}
