/*
 * Callbacks reporting a request's result or integer error code, keyed by identifier.
 */
package com.lannorix.alib.network;

public interface JHttpRequestInterface {

    public abstract void onJHttpRequestSuccess(String identifier, Object result);
    public abstract void onJHttpRequestFailed(String identifier, int errCode);

}
