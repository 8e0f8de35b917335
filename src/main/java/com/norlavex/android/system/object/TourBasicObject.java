/*
 * Holds a tour listing's summary fields and fills them either from a parsed JSON object or from
 * the current row of a database cursor. Both paths read the same names, except that name comes
 * from name_zh_CN and description comes from short_desc. Both catch every exception, so a failure
 * leaves the later fields at their defaults.
 */
package com.norlavex.android.system.object;

import android.database.Cursor;

import org.json.simple.JSONObject;

public class TourBasicObject 
{
	public int id;
	public String name;
	public int num_days;
	public String description; //short_desc
	public String keywords;
	public String image_thumb;
	public int agent_id;
	public String agent_name;
	public String currency;
	public double max_price;
	public double min_price;
	public int status;
	public String update_dt;
	
	public TourBasicObject()
	{
		this.id = -1;
		this.name = "";
		this.num_days = -1;
		this.description = "";
		this.keywords = "";
		this.image_thumb = "";
		this.agent_id = -1;
		this.agent_name = "";
		this.currency = "";
		// Prices start at -1.0, a value real prices will not take, so an undecoded price can be
		// detected.
		this.min_price = -1;
		this.max_price = -1;
		this.status = -1;
		this.update_dt = "";
	}

	public void decode(JSONObject json) 
	{
		try
		{
			this.id = Integer.parseInt(json.get("id").toString());
			this.num_days = Integer.parseInt(json.get("num_days").toString());
			this.name = json.get("name_zh_CN").toString();
			this.agent_id = Integer.parseInt(json.get("agent_id").toString());
			this.agent_name = json.get("agent_name").toString();
			this.image_thumb = json.get("image_thumb").toString();
			this.description = json.get("short_desc").toString();
			this.keywords = json.get("keywords").toString();
			this.currency = json.get("currency").toString();		
			// Prices are parsed as doubles; for example, "1299.50" gives 1299.5, while "1,299"
			// throws and leaves both prices and the later fields at their defaults.
			this.max_price = Double.parseDouble(json.get("max_price").toString());
			this.min_price = Double.parseDouble(json.get("min_price").toString());
			this.status = Integer.parseInt(json.get("status").toString());
			this.update_dt = json.get("update_dt").toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The cursor must already be on a row, for example after a successful moveToNext; the method
	 * does not move it.
	 */
	public void readCursor(Cursor cursor) 
	{
		try
		{
			// getColumnIndex returns -1 for an unknown column, and the getter then throws, which
			// the catch turns into a printed stack trace.
			this.id = cursor.getInt(cursor.getColumnIndex("id"));
			this.name = cursor.getString(cursor.getColumnIndex("name_zh_CN"));
			this.num_days = cursor.getInt(cursor.getColumnIndex("num_days"));
			this.description = cursor.getString(cursor.getColumnIndex("short_desc"));
			this.keywords = cursor.getString(cursor.getColumnIndex("keywords"));
			this.image_thumb = cursor.getString(cursor.getColumnIndex("image_thumb"));
			this.agent_id = cursor.getInt(cursor.getColumnIndex("agent_id"));
			this.agent_name = cursor.getString(cursor.getColumnIndex("agent_name"));
			this.currency = cursor.getString(cursor.getColumnIndex("currency"));
			this.max_price = cursor.getDouble(cursor.getColumnIndex("max_price"));
			this.min_price = cursor.getDouble(cursor.getColumnIndex("min_price"));
			this.status = cursor.getInt(cursor.getColumnIndex("status"));
			this.update_dt = cursor.getString(cursor.getColumnIndex("update_dt"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	
}
