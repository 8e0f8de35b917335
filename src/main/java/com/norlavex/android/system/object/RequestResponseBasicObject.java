/*
 * Plain holder for one agent's response to a request and the snapshot it offers; ids start at -1
 * and strings start empty.
 */
package com.norlavex.android.system.object;

public class RequestResponseBasicObject 
{
	public int id;
	public int agentID;
	public String agentName;
	public String responseTxt;
	public int snapshotID;
	public String snapshotName;
	public String snapshotDesc;
	
	public RequestResponseBasicObject()
	{
		this.id = -1;
		this.agentID = -1;
		this.agentName = "";
		this.responseTxt = "";
		this.snapshotID = -1;
		this.snapshotName = "";
		this.snapshotDesc = "";
	}
}
