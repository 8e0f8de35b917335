/*
 * Holds one message decoded from JSON, including its sender's profile; absent fields keep their -1
 * or empty-string defaults.
 */
package com.norlavex.android.entity.message;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class MessageEntity implements Serializable {
	public static final int STATUS_UNREAD = 0;
	public static final int STATUS_READ = 1;
	public static final int STATUS_DELETED = 2;
	
	public int id = -1;
	public int channel = -1;
	public int status = -1;
	public String content = "";
	public String time = "";
	public ChannelInfoEntity sender = new ChannelInfoEntity();
	
	public void decode(JSimpleJSONObject jobj) {
		this.id = jobj.getInteger("msg_id", -1);
		this.channel = jobj.getInteger("channel_id", -1);
		// The raw status is stored without checking it against the STATUS_ constants, so a missing
		// field leaves -1.
		this.status = jobj.getInteger("status", -1);
		
		this.content = jobj.getString("content", "");
		this.time = jobj.getString("sent_dt", "");
		
		// A new sender is built on each decode so that no earlier profile values, such as image,
		// survive when the JSON lacks a sender.
		sender = new ChannelInfoEntity();
		sender.decodePR(jobj.getJSONObject("sender"));
	}
}
