/*
 * Aggregates one order: basic summary, tour snapshot, travelers, insurance options and price
 * totals. Every part is created up front, so readers never meet a null field even when a section
 * is missing from the data.
 */
package com.norlavex.android.system.object;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailsObject 
{
	public OrderBasicObject basic;
	public TourSnapshotObject snapshot;
	public List<TouristBasicObject> tourists;
	public List<OrderInsuranceObject> insurances;
	public OrderPriceObject price;
	
	public OrderDetailsObject()
	{
		this.basic = new OrderBasicObject();
		this.snapshot = new TourSnapshotObject();
		this.tourists = new ArrayList<TouristBasicObject>();
		this.insurances = new ArrayList<OrderInsuranceObject>();
		this.price = new OrderPriceObject();
	}
}
