/*
 * Callback signalling that a view finished loading, tagged by a message code.
 */
package com.norlavex.android.system.library.interfaces;

public interface FragmentInterface {
	public void onViewLoadingCompleted(int msgWhat);
}
