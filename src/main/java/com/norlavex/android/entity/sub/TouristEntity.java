/*
 * Holds one tourist's personal and identity document details decoded from JSON. decode does not
 * touch id, favored or onEdit, so they keep their own values.
 */
package com.norlavex.android.entity.sub;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class TouristEntity implements Serializable{
	public int id = -1;
	public String surname = "";
	public String firstname = "";
	public String gender = "";
	public String birthday = "";
	
	public String idtype = "";
	public String idno = "";
	public String idpic = "";
	
	public String contact = "";
	
	public int favored = 0;
	
	public boolean onEdit = false;
	
	// ==============================
	// Standards
	// ==============================
	public void decode(JSimpleJSONObject obj){
		firstname = obj.getString("firstname", "");
		// The JSON keys differ from the field names: lastname fills surname, dob fills birthday,
		// and id_type, id_no and id_imgkey fill idtype, idno and idpic.
		surname = obj.getString("lastname", "");
		gender = obj.getString("gender", "");
		birthday = obj.getString("dob", "");
		
		idtype = obj.getString("id_type", "");
		idno = obj.getString("id_no", "");
		idpic = obj.getString("id_imgkey", "");

		contact = obj.getString("contact", "");
	}
}
