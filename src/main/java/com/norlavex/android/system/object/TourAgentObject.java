/*
 * Holds a tour agent's id, code, name and update time.
 */
package com.norlavex.android.system.object;

import org.json.simple.JSONObject;

public class TourAgentObject 
{
	public int id;
	public String code;
	public String name; //name_zh_CN
	public String update_dt;
	
	public TourAgentObject()
	{
		this.id = -1;
		this.code = "";
		this.name = "";
		this.update_dt = "";
	}
	
	public void decode(JSONObject json)
	{
		// Unlike ProductDecoder.decodeTourAgent, nothing is caught here and update_dt is required,
		// so a missing key throws to the caller.
		this.id = Integer.parseInt(json.get("id").toString());
		this.code = json.get("code").toString();
		this.name = json.get("name_zh_CN").toString();
		this.update_dt = json.get("update_dt").toString();	
	}
}
