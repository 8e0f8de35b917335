/*
 * Hands each received broadcast's "msg" int extra (the message id TTPushReceiver broadcasts), or
 * -1 if it is absent, to the listener from setListener; without a listener the broadcast is
 * dropped.
 */
package com.norlavex.android.service.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlavex.android.system.library.interfaces.MessageInterface;

public class MessageReceiver extends BroadcastReceiver {

	private MessageInterface listener;

	public void setListener(MessageInterface listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context ct, Intent data) {
		if (listener != null) {
			listener.onReceiveMessage(data.getIntExtra("msg", -1));
		}
	}

}
