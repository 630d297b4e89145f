/*
 * Activation-code dialog callback that, when the code check succeeds, hands the bundle captured at
 * construction unchanged to the stored result listener; the platform field is kept but never read
 * here.
 */
package com.belvazo.msdk.api.sdk;

import android.os.Bundle;

import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.views.SQActivationCodeDialog;

class ActivationCodeSuccessCallback implements SQActivationCodeDialog.CheckActivationCodeCallback {
	final Platform platform;
	final SQResultListener listener;
	final Bundle bundle;

	ActivationCodeSuccessCallback(Platform platform, SQResultListener listener, Bundle bundle) {
		this.platform = platform;
		this.listener = listener;
		this.bundle = bundle;
	}

	@Override
	public void onActiveSucecess() {
		this.listener.onSuccess(this.bundle);
	}
}
