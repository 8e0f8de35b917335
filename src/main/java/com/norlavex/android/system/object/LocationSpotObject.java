/*
 * Holds one spot inside a pair of location divisions, filled from a parsed JSON object with the
 * same key names.
 */
package com.norlavex.android.system.object;

import org.json.simple.JSONObject;

public class LocationSpotObject 
{
	public int id;
	public int division_upper;
	public int division_lower;
	public String name_zh_CN;
	public String update_dt;
	
	public LocationSpotObject()
	{
		this.id = -1;
		this.division_upper = -1;
		this.division_lower = -1;
		this.name_zh_CN = "";
		this.update_dt = "";
	}
	
	public void decode(JSONObject json) 
	{
		// Exceptions propagate to the caller, so an absent key or a non-numeric id stops decoding
		// partway.
		this.id = Integer.parseInt(json.get("id").toString());
		this.division_upper = Integer.parseInt(json.get("division_upper").toString());
		this.division_lower = Integer.parseInt(json.get("division_lower").toString());
		this.name_zh_CN = json.get("name_zh_CN").toString();
		this.update_dt = json.get("update_dt").toString();
	}
}
