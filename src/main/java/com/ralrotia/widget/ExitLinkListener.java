/*
 * Sends a tap on the picture to ExitDialog.openLink, which does nothing when no link is set.
 */
package com.ralrotia.widget;

import android.view.View;

class ExitLinkListener implements View.OnClickListener {
	final ExitDialog owner;

	ExitLinkListener(ExitDialog dialog) {
		this.owner = dialog;
	}

	public void onClick(View view) {
		this.owner.openLink();
	}
}
