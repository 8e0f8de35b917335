/*
 * Holds a theme's id, names in three languages and banner image reference, filled from a parsed
 * JSON object.
 */
package com.norlavex.android.system.object;

import org.json.simple.JSONObject;

public class ThemeBasicObject 
{
	public int id;
	/**
	 * The JSON keys are topic_zh_TW, topic_zh_CN and topic_en_US, not the field names.
	 */
	public String name_zh_TW; //(topic_zh_TW)
	public String name_zh_CN; //(topic_zh_CN)
	public String name_en_US; //(topic_en_US)
	public String banner_cat;
	public String banner_key; //(banner_img.thumbnail)
	
	public ThemeBasicObject()
	{
		this.id = -1;
		this.name_zh_TW = "";
		this.name_zh_CN = "";
		this.name_en_US = "";
		// The banner category is fixed at "theme" and decode never changes it; only the key comes
		// from the data.
		this.banner_cat = "theme";
		this.banner_key = "";
	}
	
	public void decode(JSONObject json) 
	{
		try
		{
			this.id = Integer.parseInt(json.get("id").toString());
			this.name_zh_TW = json.get("topic_zh_TW").toString();
			this.name_zh_CN = json.get("topic_zh_CN").toString();
			this.name_en_US = json.get("topic_en_US").toString();
			
			// The banner is optional; when absent, banner_key stays empty.
			if (json.containsKey("banner_img"))
			{
				json = (JSONObject) json.get("banner_img");
				this.banner_key = json.get("thumbnail").toString();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
