/*
 * Builds an ExitDialog with the exit URL, package name and image path from IConfig and shows it;
 * back or an outside touch closes it.
 */
package com.ralrotia.core;

import com.ralrotia.widget.ExitDialog;

class ShowExitDialogTask implements Runnable {
	final BelvaZo sdk;
	final ExitDialog.ExitCallBack listener;

	ShowExitDialogTask(BelvaZo belvazo, ExitDialog.ExitCallBack exitCallBack) {
		this.sdk = belvazo;
		this.listener = exitCallBack;
	}

	public void run() {
		ExitDialog exitDialog = new ExitDialog(this.sdk.context,
				this.listener);
		// IConfig is read when the task runs, not when it is created.
		exitDialog.setUrl(IConfig.exitUrl);
		exitDialog.setPkn(IConfig.exitDpgn);
		exitDialog.setImagePath(IConfig.exitImgPath);
		exitDialog.setCanceledOnTouchOutside(true);
		exitDialog.setCancelable(true);
		exitDialog.show();
	}
}
