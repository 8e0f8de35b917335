/*
 * Holds one insurance option of an order, decoded from flat JSON fields plus the coverage and spec
 * links in a nested resources object.
 */
package com.norlavex.android.entity.order;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class OrderInsuranceEntity implements Serializable {
	public int option_id = -1;
	public String bound_type = "";
	public int agent_id = -1;
	public String agent_name = "";
	public int plan_id = -1;
	public String plan_code = "";
	public String plan_name = "";
	public String coverage_url = "";
	public String spec_url = "";
	public String price = "";
	/**
	 * decode does not set this flag.
	 */
	public boolean picked = false;
	
	public void decode(JSimpleJSONObject jobj) {
		this.option_id = jobj.getInteger("option_id", -1);
		this.bound_type = jobj.getString("bound_type", "");
		this.agent_id = jobj.getInteger("agent_id", -1);
		this.agent_name = jobj.getString("agent_name", "");
		this.plan_id = jobj.getInteger("plan_id", -1);
		this.plan_code = jobj.getString("plan_code", "");
		this.plan_name = jobj.getString("plan_name", "");
		// The price stays as the server's text; no number is parsed.
		this.price = jobj.getString("price", "");
		
		// Without a resources object both links read as empty strings.
		JSimpleJSONObject jobj2 = jobj.getJSONObject("resources");
		this.coverage_url = jobj2.getString("coverage", "");
		this.spec_url = jobj2.getString("spec", "");
	}
}
