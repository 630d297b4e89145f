/*
 * On confirmation, marks the login as ended, logs out through owner.sdk.wan and reports success to
 * the listener with an empty bundle. Which button was pressed is not checked.
 */
package com.ralrotia.core;

import android.content.DialogInterface;
import android.os.Bundle;

class LogoutConfirmListener implements DialogInterface.OnClickListener {
	final LogoutOwner owner;

	LogoutConfirmListener(LogoutOwner owner) {
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which) {
		BelvaZo.isSQLoginSuccess = false;
		owner.sdk.wan.logout();
		owner.listener.onSuccess(new Bundle());
	}
}
