/*
 * Ends a successful password login once the popup has been up for its minimum time.
 */
package com.ralrotia.core;

import android.os.Bundle;

class AutoLoginDelayTask implements Runnable {
	final AutoLoginCallback owner;
	final String url;

	AutoLoginDelayTask(AutoLoginCallback callback,
			String url) {
		this.owner = callback;
		this.url = url;
	}

	public void run() {
		this.owner.owner.popup.dismiss();
		// Checked again because the change button may have been tapped during the delay; the popup
		// is dismissed either way.
		if (!this.owner.owner.popupCancelled) {
			Bundle bundle = new Bundle();
			bundle.putString("nurl", this.url);
			bundle.putString("beta", this.owner.betaInfo);
			this.owner.owner.completeLogin(this.owner.listener, bundle);
		}
	}
}
