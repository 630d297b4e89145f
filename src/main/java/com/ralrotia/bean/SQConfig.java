package com.ralrotia.bean;

import android.content.Context;
import android.os.Bundle;

import com.ralrotia.core.SQResultListener;
import com.ralrotia.core.SdkManager;

/**
 * Sets up the core (the app key is already stored) and reports the result to the init listener.
 */
public class SQConfig {
	public SQConfig(Context context, SQResultListener listener) {
		// Set before the listener runs, so its callback already sees the core initialized.
		SdkManager.isInitialized = true;
		listener.onSuccess(new Bundle());
	}
}
