/*
 * Holds the text for one itinerary day, read from the day and details keys, with day falling back
 * to -1 when the key is absent.
 */
package com.norlavex.android.entity.tour;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class TourItineraryEntity implements Serializable{
	public int day = -1;
	public String details = "";

	// ==============================
	// Standards
	// ==============================
	public void decode(JSimpleJSONObject obj){
		this.day = obj.getInteger("day", -1);
		this.details = obj.getString("details", "");
	}
}
