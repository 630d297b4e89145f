package com.ralrotia.core;

/**
 * Answer of a RequestManager request: the server's text, or the reason the request failed.
 */
public interface RequestCallBack {
	public void onRequestSuccess(String response);

	/**
	 * message is text shown to the player, not an error code.
	 */
	public void onRequestError(String message);
}
