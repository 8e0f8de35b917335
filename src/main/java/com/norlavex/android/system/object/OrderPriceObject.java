/*
 * Holds an order's three price strings, each set only when its key is present and non-null.
 */
package com.norlavex.android.system.object;

import org.json.simple.JSONObject;

public class OrderPriceObject 
{
	public String order_price; //order_price
	public String insurance_price; //insurance_price
	public String total_price; //total_price
	
	public OrderPriceObject()
	{
		// Defaults of "0.00" let an order with no price data still show a zero amount.
		this.order_price = "0.00";
		this.insurance_price = "0.00";
		this.total_price = "0.00";
	}
	
	public void decode(JSONObject json)
	{
		try
		{
			// Each key is checked on its own, so a missing order_price does not block
			// insurance_price or total_price.
			if (json.containsKey("order_price") && json.get("order_price") != null)
				this.order_price = json.get("order_price").toString();
			
			if (json.containsKey("insurance_price") && json.get("insurance_price") != null)
				this.insurance_price = json.get("insurance_price").toString();
			
			if (json.containsKey("total_price") && json.get("total_price") != null)
				this.total_price = json.get("total_price").toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}			
	}
}
