/*
 * Callback that receives a message identified only by an integer code.
 */
package com.norlavex.android.system.library.interfaces;

public interface MessageInterface {
	void onReceiveMessage(int what);
}
