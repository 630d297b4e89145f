/*
 * Adapts the imported SQResultListener to the com.belvazo.msdk.api one by forwarding each success
 * bundle and each failure code and message unchanged; the fully qualified name is needed because
 * both share a simple name.
 */
package com.belvazo.msdk.api.sdk;

import android.os.Bundle;

import com.ralrotia.core.SQResultListener;

class ResultListenerAdapter implements SQResultListener {
	final Platform platform;
	final com.belvazo.msdk.api.SQResultListener listener;

	ResultListenerAdapter(Platform platform, com.belvazo.msdk.api.SQResultListener listener) {
		this.platform = platform;
		this.listener = listener;
	}

	@Override
	public void onSuccess(Bundle bundle) {
		this.listener.onSuccess(bundle);
	}

	@Override
	public void onFailture(int resultCode, String resultMsg) {
		this.listener.onFailture(resultCode, resultMsg);
	}
}
