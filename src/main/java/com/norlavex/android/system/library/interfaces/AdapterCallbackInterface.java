/*
 * Callback receiving an integer code and string response from an inner click.
 */
package com.norlavex.android.system.library.interfaces;

public interface AdapterCallbackInterface {
	public void onInnerClick(int what, String response);
}
