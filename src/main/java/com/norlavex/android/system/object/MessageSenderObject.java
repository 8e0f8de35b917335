/*
 * Serializable holder for a message sender's id, topic, image, type, code and unread flag.
 */
package com.norlavex.android.system.object;

import java.io.Serializable;

public class MessageSenderObject implements Serializable
{
	/**
	 * A fixed version id keeps serialized instances readable across builds as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = -5744327238109546904L;
	public int id;
	public String topic;
	public String image;
	public String type;
	public String code;
	public boolean unread;
	
	public MessageSenderObject()
	{
		this.id = -1;
		this.topic = "";
		this.image = "";
		this.type = "";
		this.code = "";
		this.unread = false;
	}
}
