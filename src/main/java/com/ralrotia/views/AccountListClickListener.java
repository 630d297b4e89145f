/*
 * Forwards a button click to its AccountDialog's showAccounts, which opens the saved-account list.
 */
package com.ralrotia.views;

import android.view.View;

class AccountListClickListener implements View.OnClickListener {
	final AccountDialog owner;

	AccountListClickListener(AccountDialog dialog) {
		this.owner = dialog;
	}

	public void onClick(View view) {
		this.owner.showAccounts();
	}
}
