/*
 * Forwards a login button click to AccountDialog.login, which validates the fields and sends the
 * request.
 */
package com.ralrotia.views;

import android.view.View;

class LoginClickListener implements View.OnClickListener {
	final AccountDialog owner;

	LoginClickListener(AccountDialog dialog) {
		this.owner = dialog;
	}

	public void onClick(View view) {
		this.owner.login();
	}
}
