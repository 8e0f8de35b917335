/*
 * Single callback carrying an int code and a string reference.
 */
package com.norlavex.android.system.library.interfaces;

public interface ListAdapterInterface {

	public void onInnerClick(int identify, String refid);
	
}
