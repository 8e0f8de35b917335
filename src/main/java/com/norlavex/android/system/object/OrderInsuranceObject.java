/*
 * Holds one insurance option of an order, filled from a parsed JSON object with an optional nested
 * resources object that holds document links.
 */
package com.norlavex.android.system.object;

import org.json.simple.JSONObject;

public class OrderInsuranceObject 
{
	public int option_id;
	public String bound_type;
	public int agent_id;
	public String agent_name;
	public int plan_id;
	public String plan_code;
	public String plan_name;
	public String coverage_url; //resources
	public String spec_url; //resources
	public String price;
	public boolean picked;
	
	public OrderInsuranceObject()
	{
		this.option_id = -1;
		this.bound_type = "";
		this.agent_id = -1;
		this.agent_name = "";
		this.plan_id = -1;
		this.plan_code = "";
		this.plan_name = "";
		this.coverage_url = "";
		this.spec_url = "";
		this.price = "";
		this.picked = false;
	}
	
	public void decode(JSONObject json)
	{
		try
		{
			this.option_id = Integer.parseInt(json.get("option_id").toString());
			this.bound_type = json.get("bound_type").toString();
			this.agent_id = Integer.parseInt(json.get("agent_id").toString());
			this.agent_name = json.get("agent_name").toString();
			this.plan_id = Integer.parseInt(json.get("plan_id").toString());
			this.plan_code = json.get("plan_code").toString();
			this.plan_name = json.get("plan_name").toString();
			// A failure at any earlier key skips this and the resources block, leaving their
			// defaults.
			this.price = json.get("price").toString();
			
			// Resources are optional; without them coverage_url and spec_url stay empty.
			if (json.containsKey("resources") && json.get("resources") != null)
			{
				// Only the parameter variable is reassigned, so the caller's object is unchanged.
				json = (JSONObject) json.get("resources");
				this.coverage_url = json.get("coverage").toString();
				this.spec_url = json.get("spec").toString();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
