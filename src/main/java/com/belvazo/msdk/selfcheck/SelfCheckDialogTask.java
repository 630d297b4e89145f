/*
 * Carries the title, button text, callback, styled message and level for one self-check dialog. On
 * run it asks the SelfCheck owner to build the dialog, then sets the styled message and shows the
 * dialog at that level.
 */
package com.belvazo.msdk.selfcheck;

import android.text.SpannableStringBuilder;

/**
 * Shows a self-check dialog with a styled message on whichever thread runs it.
 */
class SelfCheckDialogTask implements Runnable {
	private final SpannableStringBuilder styledMessage;
	private final String title;
	private final String buttonText;
	private final SelfCheckTask callback;
	private final int dialogLevel;
	final SelfCheck owner;

	SelfCheckDialogTask(SelfCheck owner, String title, String buttonText, SelfCheckTask callback, SpannableStringBuilder styledMessage, int dialogLevel) {
		this.owner = owner;
		this.title = title;
		this.buttonText = buttonText;
		this.callback = callback;
		this.styledMessage = styledMessage;
		this.dialogLevel = dialogLevel;
	}

	public void run() {
		owner.showDialogWithCallback(title, buttonText, callback);
		owner.dialog.setMessage(styledMessage);//回调之后重新设置message...
		// Showing comes last so that it uses the message set just above.
		owner.dialog.showDialog(dialogLevel);
	}
}
