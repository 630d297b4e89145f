/*
 * Dialog button listener that reports success with a new empty Bundle to the stored listener
 * whichever button it is attached to; it does not dismiss the dialog, and the platform field is
 * not read.
 */
package com.belvazo.msdk.api.sdk;

import android.content.DialogInterface;
import android.os.Bundle;

import com.belvazo.msdk.api.SQResultListener;

class SuccessClickListener implements DialogInterface.OnClickListener {
	final Platform platform;
	final SQResultListener listener;

	SuccessClickListener(Platform platform, SQResultListener listener) {
		this.platform = platform;
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.listener.onSuccess(new Bundle());
	}
}
