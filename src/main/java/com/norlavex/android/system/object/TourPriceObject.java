/*
 * Data holder for one price option. opt starts at -1; the people counts, price and currency are
 * kept as strings and start empty.
 */
package com.norlavex.android.system.object;

public class TourPriceObject {
	public int opt;
	public String min_num_people;
	public String max_num_people;
	public String price;
	public String currency;
	public String unit;
	public String remarks;
	
	public TourPriceObject() {
		opt = -1;
		min_num_people = "";
		max_num_people = "";
		price = "";
		currency = "";
		unit = "";
		remarks = "";
	}
}
