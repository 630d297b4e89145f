/*
 * Aborts a pending automatic login. popupCancelled is set before the popup closes, so a successful
 * reply or delayed task arriving later skips completeLogin. The account dialog then opens with the
 * same listener.
 */
package com.ralrotia.core;

import android.view.View;

class ChangeAccountClickListener implements View.OnClickListener {
	final SQResultListener listener;
	final SdkManager owner;

	ChangeAccountClickListener(SdkManager sdkManager,
			SQResultListener listener) {
		this.owner = sdkManager;
		this.listener = listener;
	}

	public void onClick(View view) {
		this.owner.popupCancelled = true;
		this.owner.popup.dismiss();
		this.owner.showAccountDialog(this.listener);
	}
}
