/*
 * Data holder that pairs a snapshot id, expiry and remarks with a full tour details object, which
 * the constructor creates empty.
 */
package com.norlavex.android.system.object;

public class TourSnapshotObject {
	public int id;
	public String expire;
	public String remarks;
	
	public TourDetailsObject tour;
	
	public TourSnapshotObject() {
		id = -1;
		expire = "";
		remarks = "";
		
		tour = new TourDetailsObject();
	}
}
