package com.ralrotia.core;

import android.app.Dialog;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Handles the account dialog's login: closes the dialog, then stores the login as an auto-login
 * does (a failure shows the message and reopens the dialog) and, as no popup is up, completes it
 * at once.
 */
public class AccountLoginCallback extends AutoLoginCallback {
	final Dialog dialog;

	public AccountLoginCallback(SdkManager sdkManager, String password, SQResultListener listener, Dialog dialog) {
		super(sdkManager, password, listener);
		this.dialog = dialog;
	}

	public void onRequestError(String message) {
		// Dismissed first, so the super class's failure path can reopen the dialog afresh.
		this.dialog.dismiss();
		super.onRequestError(message);
	}

	public void onRequestSuccess(String response) {
		this.dialog.dismiss();
		super.onRequestSuccess(response);
		// Otherwise super has shown the message and reopened the dialog.
		if (this.stored) {
			try {
				Bundle bundle = new Bundle();
				// A missing data or nurl field throws. The exception is only logged, and
				// completeLogin is then never called.
				bundle.putString("nurl", new JSONObject(response).getJSONObject("data").getString("nurl"));
				bundle.putString("beta", this.betaInfo);
				this.owner.completeLogin(this.listener, bundle);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
