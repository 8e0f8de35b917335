/*
 * Holds one response decoded from JSON. decode reads the id and the response text from the top
 * level. It takes the snapshot id, a name and a description from the nested snapshot, product and
 * base objects.
 */
package com.norlavex.android.entity.sub;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class ResponseEntity implements Serializable{
	// ------------------------------------------------------------
	// Main properties
	// ------------------------------------------------------------
	public int id = -1;
	public int agentID = -1;

	public String agentName = "";
	public String responseTxt = "";
	
	public int snapshotID = -1;
	public String snapshotName = "";
	public String snapshotDesc = "";

	// ==============================
	// Standards
	// ==============================
	public void decode(JSimpleJSONObject obj){
		this.id = obj.getInteger("id", -1);
		this.responseTxt = obj.getString("response_txt", "");
		
		// The name and description come from snapshot.product.base, two levels below the snapshot
		// itself, while snapshotID is read directly from snapshot.
		JSimpleJSONObject snapshot = obj.getJSONObject("snapshot");
		JSimpleJSONObject product = snapshot.getJSONObject("product");
		JSimpleJSONObject base = product.getJSONObject("base");
		
		snapshotID = snapshot.getInteger("id", -1);
		snapshotName = base.getString("name_zh_CN", "");
		snapshotDesc = base.getString("description", "");
	}
}
