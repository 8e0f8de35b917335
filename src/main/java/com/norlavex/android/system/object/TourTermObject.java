/*
 * Data holder for one titled term text plus an expanded flag that starts false.
 */
package com.norlavex.android.system.object;

public class TourTermObject {
	public String title;
	public String content;
	public boolean expanded;
	
	public TourTermObject() {
		title = "";
		content = "";
		expanded = false;
	}
}
