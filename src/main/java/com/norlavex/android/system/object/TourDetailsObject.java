/*
 * Plain data holder for one tour's details: scalar fields plus lists of terms, images, itinerary
 * days and prices, and one agent.
 */
package com.norlavex.android.system.object;

import java.util.ArrayList;
import java.util.List;

public class TourDetailsObject {
	public int id;
	public String code;
	public String name;
	public String keyword;
	public String descShort;
	public String descLong;
	public int numDays;
	
	public List<TourTermObject> terms;
	public TourAgentObject agent;
	public List<TourImageObject> images;
	public List<TourItineraryObject> itineraries;
	public List<TourPriceObject> prices;
	
	/**
	 * Numbers start at -1. Strings, lists and the agent start empty but non-null, so callers can
	 * read them before they are filled.
	 */
	public TourDetailsObject() {
		id = -1;
		numDays = -1;
		code = "";
		name = "";
		keyword = "";
		descShort = "";
		descLong = "";
		
		terms = new ArrayList<>();
		agent = new TourAgentObject();
		images = new ArrayList<>();
		itineraries = new ArrayList<>();
		prices = new ArrayList<>();
	}
}
