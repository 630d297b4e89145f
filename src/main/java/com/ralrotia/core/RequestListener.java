/*
 * One instance is both the success and the error listener of a single Volley request, and it
 * forwards each answer to callback.
 */
package com.ralrotia.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Hands a Volley answer or error to a RequestCallBack.
 */
class RequestListener implements Response.Listener<String>, Response.ErrorListener {
	final RequestCallBack callback;

	RequestListener(RequestCallBack callback) {
		this.callback = callback;
	}

	public void onResponse(String response) {
		this.callback.onRequestSuccess(response);
	}

	public void onErrorResponse(VolleyError error) {
		// The VolleyError's details are dropped, and the callback gets the same fixed message text
		// for every failure.
		this.callback.onRequestError("网络异常，请稍后重试");
	}
}
