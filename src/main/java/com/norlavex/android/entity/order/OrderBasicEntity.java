/*
 * Holds an order's summary fields, read from the order JSON's top level plus its nested info and
 * price objects; numeric flags default to -1 and texts to empty strings.
 */
package com.norlavex.android.entity.order;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class OrderBasicEntity implements Serializable {
	public String code = "";
	public String bound_type = "";
	public String date_s = "";
	public String date_e = "";
	public int status = -1;
	public int terms_checked = -1;
	public int travelers_confirmed = -1;
	public int insurance = -1;
	public String order_name = "";
	public String order_price = "";
	public String order_documentno = "";
	public String agent_documentno = "";
	public String create_dt = "";
	
	public void decode(JSimpleJSONObject jobj) {
		this.code = jobj.getString("code", "");
		this.bound_type = jobj.getString("bound_type", "");
		// Server keys differ from field names: departure_dt and return_dt fill date_s and date_e,
		// and include_insurance fills insurance.
		this.date_s = jobj.getString("departure_dt", "");
		this.date_e = jobj.getString("return_dt", "");
		this.status = jobj.getInteger("status", -1);
		this.terms_checked = jobj.getInteger("terms_checked", -1);
		this.travelers_confirmed = jobj.getInteger("travelers_confirmed", -1);
		this.insurance = jobj.getInteger("include_insurance", -1);
		
		// A missing info or price object comes back as an empty wrapper, so these reads just take
		// their defaults.
		JSimpleJSONObject jobj2 = jobj.getJSONObject("info");
		this.order_name = jobj2.getString("order_name", "");
		this.order_documentno = jobj2.getString("order_documentno", "");
		this.agent_documentno = jobj2.getString("agent_documentno", "");
		this.create_dt = jobj2.getString("create_dt", "");
		
		jobj2 = jobj.getJSONObject("price");
		// order_price holds the order's total, the same value that OrderPriceEntity reads into
		// total.
		this.order_price = jobj2.getString("total_price", "");
	}
}
