/*
 * Holds one location division record, with names in several languages, and fills it from a parsed
 * JSON object whose keys mostly match the field names.
 */
package com.norlavex.android.system.object;

import org.json.simple.JSONObject;

public class LocationObject 
{
	public int upper_id;
	public int lower_id;
	public String d1;
	public String d2;
	public String d3;
	public String d4;
	public String code;
	public String name_zh_TW;
	public String name_zh_CN;
	public String name_en_US;
	public String name_pinyin;
	public String update_dt; //update_dt
	
	public LocationObject()
	{
		this.upper_id = -1;
		this.lower_id = -1;
		this.d1 = "";
		this.d2 = "";
		this.d3 = "";
		this.d4 = "";
		this.code = "";
		this.name_zh_TW = "";
		this.name_zh_CN = "";
		this.name_en_US = "";
		this.name_pinyin = "";
		this.update_dt = "";
	}
	
	public void decode(JSONObject json) 
	{
		// Nothing is caught here: a missing key gives a NullPointerException and a non-numeric id
		// gives a NumberFormatException, and either one goes to the caller. Fields assigned before
		// the failure keep their new values.
		this.upper_id = Integer.parseInt(json.get("upper_id").toString());
		this.lower_id = Integer.parseInt(json.get("lower_id").toString());
		this.d1 = json.get("d1").toString();
		this.d2 = json.get("d2").toString();
		this.d3 = json.get("d3").toString();
		this.d4 = json.get("d4").toString();
		this.name_zh_TW = json.get("name_zh_TW").toString();
		this.name_zh_CN = json.get("name_zh_CN").toString();
		this.name_en_US = json.get("name_en_US").toString();
		this.name_pinyin = json.get("name_pinyin").toString();
		this.update_dt = json.get("update_dt").toString();
	}
}
