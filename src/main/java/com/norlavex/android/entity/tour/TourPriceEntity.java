/*
 * Holds one price option of a tour decoded from JSON. The price and the people counts are kept as
 * text, not numbers, and unit comes from the unit_zh_CN key.
 */
package com.norlavex.android.entity.tour;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class TourPriceEntity implements Serializable{
	public int opt = -1;
	/**
	 * The people limits stay unparsed strings, so comparing them as numbers needs parsing first;
	 * as text, "10" sorts before "9".
	 */
	public String min_num_people = "";
	public String max_num_people = "";
	public String price = "";
	public String currency = "";
	public String unit = "";
	public String remarks = "";

	// ==============================
	// Standards
	// ==============================
	public void decode(JSimpleJSONObject obj){
		this.opt = obj.getInteger("opt", -1);;
		this.currency = obj.getString("currency", "");
		this.price = obj.getString("price", "");
		this.unit = obj.getString("unit_zh_CN", "");
		this.min_num_people = obj.getString("min_num_people", "");
		this.max_num_people = obj.getString("max_num_people", "");
		this.remarks = obj.getString("remarks", "");
	}
}
