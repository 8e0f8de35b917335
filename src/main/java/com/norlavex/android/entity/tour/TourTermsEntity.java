/*
 * Holds one titled terms entry decoded from the title and content keys of a JSON object.
 */
package com.norlavex.android.entity.tour;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class TourTermsEntity implements Serializable{
	public String title = "";
	public String content = "";
	/**
	 * decode never sets expanded, so it starts false and keeps its value across decode calls.
	 */
	public boolean expanded = false;

	// ==============================
	// Standards
	// ==============================
	public void decode(JSimpleJSONObject obj){
		this.title = obj.getString("title", "");
		this.content = obj.getString("content", "");
	}
}
