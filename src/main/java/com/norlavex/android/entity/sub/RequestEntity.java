/*
 * Models one request record decoded from a JSON object, split into main values, an optional sound
 * reference and a block of detail answers. decode fills the main fields from the top level and
 * picks SOUND or FORM from the source key. It then joins the sound object's cat and key into one
 * path and copies the destinations array as strings. Finally it reads every detail_ field from the
 * nested details object. A fresh instance has type IDLE until decode runs.
 */
package com.norlavex.android.entity.sub;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RequestEntity implements Serializable{
	/**
	 * IDLE is only the initial value, because decode always sets either SOUND or FORM.
	 */
	public enum TYPE{IDLE, SOUND, FORM}
	
	// ------------------------------------------------------------
	// Main properties
	// ------------------------------------------------------------
	public TYPE type = TYPE.IDLE;
	public int id = -1;
	public int num_response = -1;
	public String create_dt = "";
	public int status = -1;
	public String departure = "";
	/**
	 * Unlike id and status, num_days is kept as text here and read with getString.
	 */
	public String num_days = "";
	
	public List<String> destinations = new ArrayList<String>();
	
	// ------------------------------------------------------------
	// Sound properties
	// ------------------------------------------------------------
	public String sound_key = "";
	
	// ------------------------------------------------------------
	// detail properties
	// ------------------------------------------------------------
	public String detail_customer_name = "";
	public String detail_num_people = "";

	public String detail_include_hotel = "";
	public String detail_desc_hotel = "";
	public String detail_include_car = "";
	public String detail_desc_car = "";
	public String detail_include_guide = "";
	public String detail_desc_guide = "";
	public String detail_include_ticket = "";
	public String detail_desc_ticket = "";
	public String detail_include_shopping = "";
	public String detail_desc_shopping = "";
	public String detail_include_meal = "";
	public String detail_desc_meal = "";
	
	public String detail_remarks = "";

	// ==============================
	// Standards
	// ==============================
	public void decode(JSimpleJSONObject obj){
		this.id = obj.getInteger("id", -1);
		this.num_response = obj.getInteger("num_response", -1);
		this.create_dt = obj.getString("create_dt", "");
		this.status = obj.getInteger("status", -1);
		this.departure = obj.getString("departure", "");
		this.num_days = obj.getString("num_days", "");
		// Any source other than exactly "sound", including the empty fallback, yields FORM; for
		// example "Sound" with a capital gives FORM, since equals is case-sensitive.
		this.type = (obj.getString("source", "").equals("sound")) ? TYPE.SOUND : TYPE.FORM;
		
		JSimpleJSONObject soundObj = obj.getJSONObject("sound");
		String scat = soundObj.getString("cat", "");
		String skey = soundObj.getString("key", "");
		// Both parts must be non-empty. If either is empty, sound_key keeps its previous value:
		// cat "a" with key "" leaves it unchanged, while "a" and "b" give "a/b".
		if(scat.length()>0 && skey.length()>0){
			this.sound_key = scat + "/" + skey;
		}
		
		// The list reference is replaced rather than appended to, so decoding twice does not
		// duplicate destinations.
		this.destinations = obj.getJSONArray("destinations").toStringArray();
		
		// Detail values, including the include_ flags, are kept as raw strings exactly as the
		// details object gives them, with the empty string as fallback.
		JSimpleJSONObject details = obj.getJSONObject("details");
		detail_customer_name = details.getString("customer_name", "");
		detail_num_people = details.getString("num_people", "");
		
		detail_include_hotel = details.getString("include_hotel", "");
		detail_desc_hotel = details.getString("desc_hotel", "");
		detail_include_car = details.getString("include_car", "");
		detail_desc_car = details.getString("desc_car", "");
		detail_include_guide = details.getString("include_guide", "");
		detail_desc_guide = details.getString("desc_guide", "");
		detail_include_ticket = details.getString("include_ticket", "");
		detail_desc_ticket = details.getString("desc_ticket", "");
		detail_include_shopping = details.getString("include_shopping", "");
		detail_desc_shopping = details.getString("desc_shopping", "");
		detail_include_meal = details.getString("include_meal", "");
		detail_desc_meal = details.getString("desc_meal", "");
		
		detail_remarks = details.getString("remarks", "");
	}
	
	
}
