/*
 * Holds a tour agent's id, code, name and update time, read from a JSON object by decode.
 */
package com.norlavex.android.entity.tour;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class TourAgentEntity implements Serializable{
	public int id = -1;
	public String code = "";
	public String name = "";
	public String update_dt = "";

	// ==============================
	// Standards
	// ==============================
	public void decode(JSimpleJSONObject obj){
		this.id = obj.getInteger("id", -1);
		this.code = obj.getString("code", "");
		// The name comes from the name_zh_CN key; no other locale is read.
		this.name = obj.getString("name_zh_CN", "");
		this.update_dt = obj.getString("update_dt", "");
	}
}
