/*
 * Holds an order's price breakdown as text read from the price JSON, with "0.00" both before
 * decoding and for any missing or null key. The total is taken as sent, not computed from the
 * other three amounts.
 */
package com.norlavex.android.entity.order;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class OrderPriceEntity implements Serializable {
	private String order = "0.00";
	private String insurance = "0.00";
	private String coupon = "0.00";
	private String total = "0.00";
	
	public void decode(JSimpleJSONObject jobj) {
		this.order = jobj.getString("order_price", "0.00");
		this.insurance = jobj.getString("insurance_price", "0.00");
		this.coupon = jobj.getString("coupon_deduction", "0.00");
		this.total = jobj.getString("total_price", "0.00");
	}

	public String getTotal() {
		return total;
	}

	public String getOrder() {
		return order;
	}

	public String getInsurance() {
		return insurance;
	}

	public String getCoupon() {
		return coupon;
	}
}
