/*
 * Result callback: a success bundle, or a failure code and message.
 */
package com.belvazo.msdk.api;

import android.os.Bundle;

/**
 * msdk交给游戏的结果回调
 */
public interface SQResultListener {

	public void onSuccess(Bundle bundle);

	public void onFailture(int code, String msg);
}
