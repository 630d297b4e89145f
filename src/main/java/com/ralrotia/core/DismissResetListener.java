/*
 * Clears the static login and account-dialog flags when the dialog is dismissed, so a stale
 * isLoggingIn does not steer the next showAutoLoginPopup.
 */
package com.ralrotia.core;

import android.content.DialogInterface;

class DismissResetListener implements DialogInterface.OnDismissListener {
	final SdkManager owner;

	DismissResetListener(SdkManager sdkManager) {
		this.owner = sdkManager;
	}

	public void onDismiss(DialogInterface dialog) {
		SdkManager.isLoggingIn = false;
		SdkManager.isAccountDialogShowing = false;
	}
}
