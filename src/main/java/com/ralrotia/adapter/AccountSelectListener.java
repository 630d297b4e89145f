/*
 * Passes the clicked account's name and password to the adapter's listener under "uname" and
 * "upwd", then closes the dialog. With no listener a click does nothing and the dialog stays open.
 */
package com.ralrotia.adapter;

import android.os.Bundle;
import android.view.View;

class AccountSelectListener implements View.OnClickListener {
	final int position;
	final AccountAdapter owner;

	AccountSelectListener(AccountAdapter adapter, int position) {
		this.owner = adapter;
		this.position = position;
	}

	public void onClick(View view) {
		if (owner.listener != null) {
			Bundle bundle = new Bundle();
			bundle.putString(
					"uname",
					owner.accounts.get(position).getUname());
			bundle.putString(
					"upwd",
					owner.accounts.get(position).getUpwd());
			owner.listener.onSuccess(bundle);
			if (owner.dialog != null)
				owner.dialog.dismiss();
		}
	}
}
