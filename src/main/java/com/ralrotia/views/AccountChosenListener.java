package com.ralrotia.views;

import android.os.Bundle;

import com.ralrotia.core.SQResultListener;
import com.ralrotia.utils.PasswordCipher;

/**
 * The saved-accounts list's answers: a chosen account fills in the fields; removing the signed-in
 * account (failure -1 with its name) empties them when they show it.
 */
class AccountChosenListener implements SQResultListener {
	final AccountDialog owner;

	AccountChosenListener(AccountDialog dialog) {
		this.owner = dialog;
	}

	/**
	 * A chosen account replaces both fields; its stored password is decrypted before it is shown.
	 */
	public void onSuccess(Bundle bundle) {
		this.owner.nameEdit.setText(bundle.getString("uname"));
		this.owner.pwdEdit.setText(PasswordCipher.decrypt(bundle.getString("upwd")));
	}

	/**
	 * Empties the fields only when the removed name is the one shown now; uname must not be null
	 * here.
	 */
	public void onFailture(int code, String uname) {
		if (uname.equals(this.owner.nameEdit.getText().toString())) {
			this.owner.nameEdit.setText("");
			this.owner.pwdEdit.setText("");
		}
	}
}
