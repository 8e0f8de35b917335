/*
 * Holds one advertisement read from a JSON object by decode, which copies id, banner, url and
 * content and leaves order at its starting value of -1.
 */
package com.norlavex.android.entity.sub;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class AdvertisementEntity implements Serializable{
	public int id = -1;
	public String url = "";
	public String content = "";
	public String banner = "";
	
	public int order = -1;

	// ==============================
	// Standards
	// ==============================
	public void decode(JSimpleJSONObject obj){
		// Each key falls back to the same value the field starts with, -1 for the id and the empty
		// string for text.
		this.id = obj.getInteger("id", -1);
		this.banner = obj.getString("banner", "");
		this.url = obj.getString("url", "");
		this.content = obj.getString("content", "");
	}
}
