/*
 * Builds the login dialog from layout resources found by name and fills the name and decrypted
 * password from Util's stored login. The two button listeners call back into showAccounts and
 * login. showAccounts gives the saved accounts to an AccountAdapter together with an
 * AccountChosenListener, which writes into nameEdit and pwdEdit, so both fields must exist first;
 * onCreate sets them. login checks the input, sets SdkManager.isLoggingIn and sends the request
 * through RequestManager with an AccountLoginCallback.
 */
package com.ralrotia.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.ralrotia.adapter.AccountAdapter;
import com.ralrotia.core.AccountLoginCallback;
import com.ralrotia.core.RequestManager;
import com.ralrotia.core.SQResultListener;
import com.ralrotia.core.SdkManager;
import com.ralrotia.utils.AccountTools;
import com.ralrotia.utils.PasswordCipher;
import com.ralrotia.utils.ToastUtil;
import com.ralrotia.utils.Util;

/**
 * The login dialog: name and password, filled with the stored login, a list of the saved accounts
 * to pick from, and login, which reports through SdkManager.completeLogin.
 */
public class AccountDialog extends Dialog {
	/**
	 * Not called in this class; it is handed to AccountLoginCallback with each login request.
	 */
	final SQResultListener listener;
	final SdkManager manager;
	/**
	 * Package-visible so AccountChosenListener can fill or clear them. They are null until
	 * onCreate runs.
	 */
	EditText nameEdit;
	EditText pwdEdit;

	public AccountDialog(Context context, SQResultListener listener, SdkManager manager) {
		super(context);
		this.listener = listener;
		this.manager = manager;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getContext();
		setTitle("帐号登录");
		// Ids are resolved by name at runtime, so these layout and view names must exist in the
		// app's resources.
		setContentView(Util.getIdByName("sy37_account_dialog", "layout", context));
		this.nameEdit = (EditText) findViewById(Util.getIdByName("sy37_account_name", "id", context));
		this.pwdEdit = (EditText) findViewById(Util.getIdByName("sy37_account_pwd", "id", context));
		this.nameEdit.setText(Util.getUsername(context));
		// The stored password is kept encrypted and is decrypted before display, the same way as a
		// chosen saved account.
		this.pwdEdit.setText(PasswordCipher.decrypt(Util.getPassword(context)));
		findViewById(Util.getIdByName("sy37_account_login", "id", context))
				.setOnClickListener(new LoginClickListener(this));
		findViewById(Util.getIdByName("sy37_account_more", "id", context))
				.setOnClickListener(new AccountListClickListener(this));
	}

	/** Opens the saved accounts; choosing one fills in the fields. */
	void showAccounts() {
		// A separate plain Dialog holds the list, and the adapter receives it along with the
		// listener.
		Dialog listDialog = new Dialog(getContext());
		listDialog.setTitle("选择帐号");
		ListView listView = new ListView(getContext());
		listView.setAdapter(new AccountAdapter(getContext(), AccountTools.getAccountsFromFile(getContext()),
				new AccountChosenListener(this), listDialog));
		listDialog.setContentView(listView);
		listDialog.show();
	}

	void login() {
		// The name is trimmed but the password is not. A name of only spaces therefore counts as
		// empty, while spaces in a password are kept.
		String name = this.nameEdit.getText().toString().trim();
		String password = this.pwdEdit.getText().toString();
		if ("".equals(name) || "".equals(password)) {
			ToastUtil.show(getContext(), "请输入正确的帐号和密码。");
			return;
		}
		// Set before the request is sent; nothing in this class clears it.
		SdkManager.isLoggingIn = true;
		// The plain typed password goes both to the request and to the callback.
		new RequestManager(getContext()).loginRequest(name, password,
				new AccountLoginCallback(this.manager, password, this.listener, this), false);
	}
}
