/*
 * Callback delivering a finished database request's result list with its message code.
 */
package com.norlavex.android.system.library.interfaces;

import java.util.List;

public interface DBRequestInterface {
	public void onDBRequestTaskCompleted(int msgWhat, List<?> data);
}
