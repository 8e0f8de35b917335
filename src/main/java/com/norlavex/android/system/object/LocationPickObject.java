/*
 * Plain holder for a picked spot and its two division ids; it starts at -1 or empty and has no
 * decoder.
 */
package com.norlavex.android.system.object;

public class LocationPickObject 
{
	public int spot_id;
	public int upper_id;
	public int lower_id;
	public String name;
	public String desc;
	
	public LocationPickObject()
	{
		this.spot_id = -1;
		this.upper_id = -1;
		this.lower_id = -1;
		this.name = "";
		this.desc = "";
	}
}
