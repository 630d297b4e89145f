package com.belvazo.msdk.selfcheck;

import android.text.SpannableStringBuilder;

/**
 * Shows a self-check dialog on whichever thread runs it; the styled message is applied after the
 * plain one so the styled text wins when the dialog builds its views.
 */
class SelfCheckDialogTask implements Runnable {
	private final SpannableStringBuilder styledMessage;
	private final String title;
	private final String message;
	private final SelfCheckTask callback;
	private final int dialogLevel;
	final SelfCheck owner;

	SelfCheckDialogTask(SelfCheck owner, String title, String message, SelfCheckTask callback, SpannableStringBuilder styledMessage, int dialogLevel) {
		this.owner = owner;
		this.title = title;
		this.message = message;
		this.callback = callback;
		this.styledMessage = styledMessage;
		this.dialogLevel = dialogLevel;
	}

	public void run() {
		owner.showDialogWithCallback(title, message, callback);
		// Must run after showDialogWithCallback, which sets owner.dialog, and before showDialog.
		owner.dialog.setMessage(styledMessage);//回调之后重新设置message...
		owner.dialog.showDialog(dialogLevel);
	}
}
