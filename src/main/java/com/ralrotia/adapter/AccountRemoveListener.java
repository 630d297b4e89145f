/*
 * Removes one saved account from the adapter's list when its delete control is clicked. If that
 * entry equals the saved username, it first clears the stored session and tells the listener with
 * code -1.
 */
package com.ralrotia.adapter;

import android.view.View;

import com.ralrotia.utils.AccountTools;
import com.ralrotia.utils.Util;

class AccountRemoveListener implements View.OnClickListener {
	final int position;
	final AccountAdapter owner;

	AccountRemoveListener(AccountAdapter adapter, int position) {
		this.owner = adapter;
		this.position = position;
	}

	public void onClick(View view) {
		if (owner.accounts.get(position).equals(Util
				.getUsername(this.owner.context))) {
			Util.setUsername(this.owner.context, "");
			Util.setPassword(this.owner.context, "");
			Util.setToken(this.owner.context, "");
			if (this.owner.listener != null)
				this.owner.listener.onFailture(-1,
						this.owner.accounts.get(this.position)
								.getUname());
		}
		// The name is read here, before remove(position) shifts the list.
		AccountTools.delAccountFromFile(this.owner.context,
				this.owner.accounts.get(this.position).getUname());
		this.owner.accounts.remove(this.position);
		this.owner.notifyDataSetChanged();
	}
}
