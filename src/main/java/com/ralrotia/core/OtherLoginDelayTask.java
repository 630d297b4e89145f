package com.ralrotia.core;

import android.os.Bundle;

/**
 * Delayed end of oauth auto-login: closes the popup, then reports login unless the user chose to
 * change account.
 */
class OtherLoginDelayTask implements Runnable {
	final OtherLoginCallback owner;
	final String url;

	OtherLoginDelayTask(OtherLoginCallback callback, String url) {
		this.owner = callback;
		this.url = url;
	}

	public void run() {
		// Dismissed in both cases. popupCancelled only decides whether the login is reported.
		this.owner.owner.popup.dismiss();
		if (!this.owner.owner.popupCancelled) {
			Bundle bundle = new Bundle();
			bundle.putString("nurl", this.url);
			bundle.putString("beta", this.owner.betaInfo);
			this.owner.owner.completeLogin(this.owner.listener, bundle);
		}
	}
}
