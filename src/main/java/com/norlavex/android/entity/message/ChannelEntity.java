/*
 * Pairs a conversation partner's details with its latest message, both preset to empty entities.
 */
package com.norlavex.android.entity.message;

public class ChannelEntity {
	public ChannelInfoEntity sender = new ChannelInfoEntity();
	public MessageEntity lastMsg = new MessageEntity();
}
