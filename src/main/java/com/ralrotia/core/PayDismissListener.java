/*
 * Any dismissal of the pay dialog resets the shared pay-dialog flag.
 */
package com.ralrotia.core;

import android.content.DialogInterface;

/**
 * Clears isPayDialogShowing when the pay dialog closes.
 */
class PayDismissListener implements DialogInterface.OnDismissListener {
	final SdkManager owner;

	PayDismissListener(SdkManager sdkManager) {
		this.owner = sdkManager;
	}

	public void onDismiss(DialogInterface dialog) {
		// The flag is static, so the reset holds for every SdkManager, not only owner.
		SdkManager.isPayDialogShowing = false;
	}
}
