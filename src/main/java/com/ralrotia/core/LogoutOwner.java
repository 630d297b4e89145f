package com.ralrotia.core;

import android.app.AlertDialog;

/**
 * Asks the player to confirm logout; confirming runs LogoutConfirmListener, cancelling only closes
 * the question.
 */
class LogoutOwner implements Runnable {
	final BelvaZo sdk;
	final SQResultListener listener;

	LogoutOwner(BelvaZo belvazo, SQResultListener listener) {
		this.sdk = belvazo;
		this.listener = listener;
	}

	public void run() {
		// The context must be an activity, or showing the dialog fails. A null negative listener
		// only closes it.
		new AlertDialog.Builder(this.sdk.context).setMessage("确定要注销当前帐号吗？")
				.setPositiveButton("确定", new LogoutConfirmListener(this))
				.setNegativeButton("取消", null).show();
	}
}
