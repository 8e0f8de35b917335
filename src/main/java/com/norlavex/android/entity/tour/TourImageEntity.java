/*
 * Holds one tour image's category, key and thumbnail flag. The category is passed in by the caller
 * and not read from the object.
 */
package com.norlavex.android.entity.tour;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class TourImageEntity implements Serializable{
	public String cat = "";
	public String key = "";
	public boolean thumb = false;

	// ==============================
	// Standards
	// ==============================
	public void decode(String cat, JSimpleJSONObject obj){
		this.cat = cat;
		this.key = obj.getString("image_key", "");
		// Only values above zero count as thumbnails, so both 0 and the -1 fallback give false.
		this.thumb = obj.getInteger("is_thumbnail", -1) > 0;
	}
}
