/*
 * Data holder for one itinerary day's text. The day starts at -1.
 */
package com.norlavex.android.system.object;

public class TourItineraryObject {
	public int day;
	public String details;
	
	public TourItineraryObject() {
		day = -1;
		details = "";
	}
}
