/*
 * Builds an OrderDetailsObject from an order JSON object. It decodes the basic fields first, then
 * optional products, travelers, insurance and price sections, each of which is skipped when absent
 * or null. Each section fills the matching part of the details object, whose lists and sub-objects
 * already exist, so skipped sections leave empty lists or default objects.
 */
package com.norlavex.android.system.object;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class OrderDecoder 
{

	public static final OrderDetailsObject decodeOrderDetails(JSONObject json) 
	{
		OrderDetailsObject order = new OrderDetailsObject();
		// Basic fields come from the top level of the same object; OrderBasicObject catches its
		// own errors, so this step never stops the rest.
		order.basic.decode(json);
		
		if (json.containsKey("products") && json.get("products") != null)
		{
			JSONArray temp = (JSONArray) json.get("products");
			// only the first product is used
			for (int i=0; i<temp.size(); i++) 
			{
				JSONObject product = (JSONObject) temp.get(i);
				order.snapshot = ProductDecoder.decodeTourSnapshot(product);
				break;
			}
		}
		
		// Travelers are appended in array order, one TouristBasicObject per element.
		if (json.containsKey("travelers") && json.get("travelers") != null)
		{
			JSONArray temp = (JSONArray) json.get("travelers");
			for (int i=0; i<temp.size(); i++) 
			{
				JSONObject traveler = (JSONObject) temp.get(i);
				TouristBasicObject tourist = new TouristBasicObject();
				tourist.decode(traveler);
				order.tourists.add(tourist);
			}
		}
		
		// Each insurance element is decoded and appended in order; a bad element still gets added
		// with whatever fields decoded before its error.
		if (json.containsKey("insurance") && json.get("insurance") != null)
		{
			JSONArray temp = (JSONArray) json.get("insurance");
			for (int i=0; i<temp.size(); i++) 
			{
				JSONObject single = (JSONObject) temp.get(i);
				OrderInsuranceObject insurance = new OrderInsuranceObject();
				insurance.decode(single);
				order.insurances.add(insurance);
			}
		}
		
		// Any price key that is absent or null keeps its default of "0.00".
		if (json.containsKey("price") && json.get("price") != null)
		{
			JSONObject price = (JSONObject) json.get("price");
			order.price.decode(price);
		}
		
		return order;
	}

}
