/*
 * Callback for a message id, fed by MessageReceiver from a broadcast's msg extra.
 */
package com.norlavex.android.system.network;

public interface MessageInterface {
    void onReceiveMessage(int msg_id);
}
