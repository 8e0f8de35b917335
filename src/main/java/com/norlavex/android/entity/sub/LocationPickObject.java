package com.norlavex.android.entity.sub;

/**
 * small object used for location picking.
 */
public class LocationPickObject {
	/**
	 * Every id defaults to -1, so callers can tell an unset pick from a real one.
	 */
	public int spot_id = -1;
	public int upper_id = -1;
	public int lower_id = -1;
	
	public String name = "";
	public String desc = "";
}
