package com.ralrotia.widget;

import android.view.View;

/**
 * The exit or stay button: closes the dialog and tells the ExitCallBack.
 */
class ExitChoiceListener implements View.OnClickListener {
	final ExitDialog owner;
	final boolean exit;

	ExitChoiceListener(ExitDialog dialog, boolean exit) {
		this.owner = dialog;
		this.exit = exit;
	}

	/**
	 * Dismissed first, so the dialog is already closed when either callback runs.
	 */
	public void onClick(View view) {
		this.owner.dismiss();
		if (this.exit)
			this.owner.callBack.onExit();
		else
			this.owner.callBack.onCancel();
	}
}
