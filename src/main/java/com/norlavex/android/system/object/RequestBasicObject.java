/*
 * Holds one customer travel request, either recorded as sound or entered as a form, and fills it
 * from a parsed JSON object. decode reads the required top-level keys first, then the optional
 * sound, destinations and details sections. Every exception is caught and printed, so fields after
 * a failing key keep their constructor defaults. Most detail values are kept as strings, whatever
 * their JSON type.
 */
package com.norlavex.android.system.object;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RequestBasicObject
{
	/**
	 * IDLE marks a request that has not been decoded; decode sets either SOUND or FORM.
	 */
	public static enum REQUEST_TYPE {IDLE, SOUND, FORM};
	public REQUEST_TYPE type;
	public int id;
	public int num_response;
	public String create_dt;
	public int status; 
	public String departure;
	public String num_days;
	public List<String> destinations;	
	public String sound_key;
	public String detail_customer_name;
	public String detail_num_people;
	public String detail_include_hotel;
	public String detail_desc_hotel;
	public String detail_include_car;
	public String detail_desc_car;
	public String detail_include_guide;
	public String detail_desc_guide;
	public String detail_include_ticket;
	public String detail_desc_ticket;
	public String detail_include_shopping;
	public String detail_desc_shopping;
	public String detail_include_meal;
	public String detail_desc_meal;
	public String detail_remarks;
	
	public RequestBasicObject()
	{
		this.type = REQUEST_TYPE.IDLE;
		this.id = -1;
		this.num_response = -1;
		this.create_dt = "";
		this.status = -1;
		this.departure = "";
		this.num_days = "";
		this.destinations = new ArrayList<String>();
		this.sound_key = "";
		this.detail_customer_name = "";
		this.detail_num_people = "";
		this.detail_include_hotel = "";
		this.detail_desc_hotel = "";
		this.detail_include_car = "";
		this.detail_desc_car = "";
		this.detail_include_guide = "";
		this.detail_desc_guide = "";
		this.detail_include_ticket = "";
		this.detail_desc_ticket = "";
		this.detail_include_shopping = "";
		this.detail_desc_shopping = "";
		this.detail_include_meal = "";
		this.detail_desc_meal = "";
		this.detail_remarks = "";
	}
	
	public void decode(JSONObject json)
	{
		try
		{
			this.id = Integer.parseInt(json.get("id").toString());
			// An absent or non-numeric num_response ends decoding here, leaving type IDLE and
			// everything after it at defaults.
			this.num_response = Integer.parseInt(json.get("num_response").toString());
			this.create_dt = json.get("create_dt").toString();
			this.status = Integer.parseInt(json.get("status").toString());
			this.departure = json.get("departure").toString();
			this.num_days = json.get("num_days").toString();		
			// Any source other than the exact text "sound" counts as a form; for example, "Sound"
			// and "form" both give FORM.
			this.type = json.get("source").toString().equals("sound") ? REQUEST_TYPE.SOUND : REQUEST_TYPE.FORM;
			
			// Only key presence is checked: a key that maps to null passes the check and then
			// throws on the cast or get, which ends decoding through the catch.
			if (json.containsKey("sound"))
			{
				JSONObject sound = (JSONObject) json.get("sound");			
				// Joins category and key with a slash; cat "voice" and key "a1" give "voice/a1".
				this.sound_key = sound.get("cat").toString() + "/" + sound.get("key").toString();
			}
			
			if (json.containsKey("destinations"))
			{
				JSONArray temp = (JSONArray) json.get("destinations");
				// Each destination is stored as its toString text and appended to the list, which
				// the constructor created empty.
				for (int j=0; j<temp.size(); j++)
				{
					this.destinations.add(temp.get(j).toString());
				}
			}
			
			if (json.containsKey("details"))
			{
				// Reassigning the parameter changes only this method's view; the caller's object
				// is untouched.
				json = (JSONObject) json.get("details");
				// All fifteen detail keys are required once details exists; the first missing one
				// leaves it and the later detail fields empty.
				this.detail_customer_name = json.get("customer_name").toString();
				this.detail_num_people = json.get("num_people").toString();
				this.detail_include_hotel = json.get("include_hotel").toString();
				this.detail_desc_hotel = json.get("desc_hotel").toString();
				this.detail_include_car = json.get("include_car").toString();
				this.detail_desc_car = json.get("desc_car").toString();
				this.detail_include_guide = json.get("include_guide").toString();
				this.detail_desc_guide = json.get("desc_guide").toString();
				this.detail_include_ticket = json.get("include_ticket").toString();
				this.detail_desc_ticket = json.get("desc_ticket").toString();
				this.detail_include_shopping = json.get("include_shopping").toString();
				this.detail_desc_shopping = json.get("desc_shopping").toString();
				this.detail_include_meal = json.get("include_meal").toString();
				this.detail_desc_meal = json.get("desc_meal").toString();
				this.detail_remarks = json.get("remarks").toString();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
}
