/*
 * Holds one currency rate, which decode fills from a JSON object.
 */
package com.norlavex.android.system.object;

import org.json.simple.JSONObject;

public class TourRateObject {
	public String currency;
	public double rate;
	public String update_dt;
	
	public TourRateObject() {
		currency = "";
		rate = -1;
		update_dt = "";
	}
	
	/**
	 * Reads the keys code, rate and update_dt. A missing key fails on toString, and a non-numeric
	 * rate fails in parseDouble, so the defaults are never left in place.
	 */
	public void decode(JSONObject data) {
		currency = data.get("code").toString();
		rate = Double.parseDouble(data.get("rate").toString());
		update_dt = data.get("update_dt").toString();
	}
}
