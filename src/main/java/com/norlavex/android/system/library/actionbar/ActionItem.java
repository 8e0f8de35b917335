package com.norlavex.android.system.library.actionbar;

/**
 * One entry of a QuickAction popup: the id reported on click and its title.
 */
public class ActionItem {
	private int actionId;
	private String title;

	/**
	 * actionId is what onItemClick reports, and the title becomes the button text.
	 */
	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}
}
