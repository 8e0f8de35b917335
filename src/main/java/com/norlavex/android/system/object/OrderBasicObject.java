/*
 * Holds an order's summary fields, decoded from one JSON object that includes nested info and
 * price objects. Integer fields default to -1 and strings to empty, so a caller can tell which
 * fields were never decoded. Every failure is caught and printed, so decode never throws.
 */
package com.norlavex.android.system.object;

import org.json.simple.JSONObject;

public class OrderBasicObject
{
	public String code;
	public String bound_type;
	public String date_s; //departure_dt
	public String date_e; //return_dt
	public int status;
	public int terms_checked;
	public int travelers_confirmed;
	public int insurance;
	public String order_name; //info.order_name
	public String order_price; //price.total_price
	public String order_documentno; //info.order_documentno
	public String agent_documentno; //info.agent_documentno
	public String create_dt; //info.create_dt
	
	public OrderBasicObject()
	{
		this.code = "";
		this.bound_type = "";
		this.date_s = "";
		this.date_e = "";
		this.status = -1;
		this.terms_checked = -1;
		this.travelers_confirmed = -1;
		this.insurance = -1;
		this.order_name = "";
		this.order_price = "";
		this.order_documentno = "";
		this.agent_documentno = "";
		this.create_dt = "";
	}
	
	public void decode(JSONObject json)
	{
		try
		{
			this.code = json.get("code").toString();
			this.bound_type = json.get("bound_type").toString();
			// The JSON keys departure_dt and return_dt fill date_s and date_e.
			this.date_s = json.get("departure_dt").toString();
			this.date_e = json.get("return_dt").toString();
			this.status = Integer.parseInt(json.get("status").toString());
			this.terms_checked = Integer.parseInt(json.get("terms_checked").toString());
			this.travelers_confirmed = Integer.parseInt(json.get("travelers_confirmed").toString());
			// The value comes from the key include_insurance, not from insurance.
			this.insurance = Integer.parseInt(json.get("include_insurance").toString());
			
			// If info is missing, the cast yields null and the next line throws; the catch then
			// leaves the info fields and order_price at their defaults.
			JSONObject info = (JSONObject) json.get("info");
			this.order_name = info.get("order_name").toString();
			this.order_documentno = info.get("order_documentno").toString();
			this.agent_documentno = info.get("agent_documentno").toString();
			this.create_dt = info.get("create_dt").toString();
		
			// Only total_price is taken from the price object; OrderDecoder fills OrderPriceObject
			// separately from the same object.
			this.order_price = ((JSONObject) json.get("price")).get("total_price").toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
}
