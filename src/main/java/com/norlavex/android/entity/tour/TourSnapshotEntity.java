/*
 * Holds a tour snapshot's id, expiry and remarks, and decodes the nested product object into its
 * TourDetailsEntity.
 */
package com.norlavex.android.entity.tour;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class TourSnapshotEntity implements Serializable{
	public int id = -1;
	public String expire = "";
	public String remarks = "";
	public TourDetailsEntity tour = new TourDetailsEntity();

	// ==============================
	// Standards
	// ==============================
	public void decode(JSimpleJSONObject obj){
		this.id = obj.getInteger("id", -1);
		this.expire = obj.getString("expiry", "");
		this.remarks = obj.getString("remarks", "");
		// The existing tour instance is refilled, and its own decode clears its lists before
		// adding entries.
		tour.decode(obj.getJSONObject("product"));
	}
}
