/*
 * Pairs a channel's sender with its last message; both are created empty, so neither field starts
 * null.
 */
package com.norlavex.android.system.object;

public class MessageChannelObject 
{
	public MessageSenderObject sender;
	public MessageRecordObject lastMsg;
	
	public MessageChannelObject()
	{
		this.sender = new MessageSenderObject();
		this.lastMsg = new MessageRecordObject();
	}
}
