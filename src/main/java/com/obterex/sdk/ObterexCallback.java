package com.obterex.sdk;

/**
 * Callback handed to a module API through ObterexSdk.callApi; the API answers through it.
 */
public interface ObterexCallback {
    /**
     * Called when the API could not handle the request
     * @param error The error
     */
    void onError(ObterexError error);
}
