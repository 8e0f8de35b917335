/*
 * Holds one spot with its id, two division ids and a name, decoded from JSON with -1 and the empty
 * string as fallbacks.
 */
package com.norlavex.android.entity.sub;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class LocationSpotEntity implements Serializable{
	public int id = -1;
	public int division_upper = -1;
	public int division_lower = -1;
	
	/**
	 * Only the name_zh_CN name is kept; decode reads no other locale.
	 */
	public String name_zh_CN = "";
	
	public String update_dt = "";

	// ==============================
	// Standards
	// ==============================
	public void decode(JSimpleJSONObject obj){
		this.id = obj.getInteger("id", -1);
		this.division_upper = obj.getInteger("division_upper", -1);
		this.division_lower = obj.getInteger("division_lower", -1);
		this.name_zh_CN = obj.getString("name_zh_CN", "");
		this.update_dt = obj.getString("update_dt", "");
	}
}
