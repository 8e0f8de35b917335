/*
 * Forwards each broadcast's int extra msg to the registered listener, passing -1 when the extra is
 * absent; broadcasts arriving while no listener is set are dropped.
 */
package com.norlavex.android.system.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageReceiver extends BroadcastReceiver {
    private MessageInterface listener;

    public void setListener (MessageInterface l) {
        this.listener = l;
    }

    @Override
    public void onReceive(Context ct, Intent data) {
        if (listener != null) {
            listener.onReceiveMessage(data.getIntExtra("msg", -1));
        }
    }
}
