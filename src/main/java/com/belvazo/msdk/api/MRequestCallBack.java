/*
 * Receives a server request's raw response text or an error message.
 */
package com.belvazo.msdk.api;

/**
 * msdk服务器请求的回调：onRequestSuccess收到服务器的应答内容，onRequestError收到错误信息
 */
public interface MRequestCallBack {

	public void onRequestSuccess(String data);

	public void onRequestError(String msg);
}
