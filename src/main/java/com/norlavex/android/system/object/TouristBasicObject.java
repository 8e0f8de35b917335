/*
 * Tourist record with identity, ID document and contact fields. The constructor sets empty
 * defaults, and decode fills the person fields from a JSON object.
 */
package com.norlavex.android.system.object;

import org.json.simple.JSONObject;

public class TouristBasicObject {
	public int id;
	public String surname;
	public String firstname;
	public String gender;
	public String birthday;
	public String idtype;
	public String idno;
	
	public String idpic;
	public String contact;
	
	public int favored;
	public boolean onEdit;
	
	public TouristBasicObject() {
		id = -1;
		surname = "";
		firstname = "";
		gender = "";
		birthday = "";
		idtype = "";
		idno = "";
		
		idpic = "";
		contact = "";
		
		favored = 0;
		onEdit = false;
	}
	
	/**
	 * The JSON keys differ from the field names: lastname goes to surname, dob to birthday and
	 * id_imgkey to idpic. id, favored and onEdit keep their values, and a missing key fails on
	 * toString.
	 */
	public void decode(JSONObject data) {
		firstname = data.get("firstname").toString();
		surname = data.get("lastname").toString();
		gender = data.get("gender").toString();
		birthday = data.get("dob").toString();
		idtype = data.get("id_type").toString();
		idno = data.get("id_no").toString();
		idpic = data.get("id_imgkey").toString();
		contact = data.get("contact").toString();
	}
}
