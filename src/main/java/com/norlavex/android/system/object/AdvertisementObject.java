/*
 * Holds one advertisement record and fills it from a parsed JSON object; the -1 and empty-string
 * defaults stay in place for any field that decode does not reach.
 */
package com.norlavex.android.system.object;

import org.json.simple.JSONObject;

public class AdvertisementObject 
{
	public int id;
	public String url;
	public String content;
	public String banner;
	
	public AdvertisementObject()
	{
		this.id = -1;
		this.url = "";
		this.content = "";
		this.banner = "";
	}
	
	public void decode(JSONObject json) 
	{
		try
		{
			// Fields are set in this order, so if one fails, the fields before it keep their new
			// values and the fields after it keep their defaults.
			this.id = Integer.parseInt(json.get("id").toString());
			this.banner = json.get("banner").toString();
			this.url = json.get("url").toString();
			this.content = json.get("content").toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
