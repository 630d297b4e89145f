/*
 * Reports a successful activation check by passing the bundle given at construction, unchanged, to
 * the stored listener; nothing in this class handles a failed check, and the platform field is not
 * read.
 */
package com.belvazo.msdk.api.sdk;

import android.os.Bundle;

import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.views.SQActivationCodeDialog;

class ActivationSuccessCallback implements SQActivationCodeDialog.CheckActivationCodeCallback {
	final Platform platform;
	final SQResultListener listener;
	final Bundle bundle;

	ActivationSuccessCallback(Platform platform, SQResultListener listener, Bundle bundle) {
		this.platform = platform;
		this.listener = listener;
		this.bundle = bundle;
	}

	@Override
	public void onActiveSucecess() {
		this.listener.onSuccess(this.bundle);
	}
}
