/*
 * Holds one message in a channel, with its sender and a status code.
 */
package com.norlavex.android.system.object;

public class MessageRecordObject 
{
	/**
	 * Status codes for the status field; the constructor's -1 matches none of them until a status
	 * is set.
	 */
	public static final int STATUS_UNREAD = 0;
	public static final int STATUS_READ = 1;
	public static final int STATUS_DELETED = 2;
	
	public int id;
	public int channel;
	public MessageSenderObject sender;
	public String content;
	public String time;
	public int status;
	
	public MessageRecordObject()
	{
		this.id = -1;
		this.channel = -1;
		this.sender = new MessageSenderObject();
		this.content = "";
		this.time = "";
		this.status = -1;
	}
}
