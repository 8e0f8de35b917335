/*
 * Two callbacks: one reports an int progress value, one reports completion.
 */
package com.norlavex.android.system.network;

public interface DataUpdateInterface {

	public void onUpdateProgress(int one);
	
	public void onUpdateCompeleted();
	
}
