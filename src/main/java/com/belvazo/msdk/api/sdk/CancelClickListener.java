/*
 * Dialog button listener that only cancels the dialog it was clicked on; the stored platform is
 * never read.
 */
package com.belvazo.msdk.api.sdk;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final Platform platform;

	CancelClickListener(Platform platform) {
		this.platform = platform;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
