/*
 * Turns the saved-account list into list rows, building each row from layouts found by resource
 * name at run time. Each row's name and delete button get a listener built from this adapter and
 * the row's position, and the adapter's fields hold the list, listener and dialog.
 */
package com.ralrotia.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrotia.bean.UserInfo;
import com.ralrotia.core.SQResultListener;
import com.ralrotia.utils.Util;

import java.util.List;

/**
 * Rows of the saved accounts: a click on the name hands it to listener and closes dialog, the
 * delete button removes the account.
 */
public class AccountAdapter extends BaseAdapter {
	final Context context;
	final List<UserInfo> accounts;
	final SQResultListener listener;
	final Dialog dialog;

	/**
	 * The list is held by reference, not copied, so later edits to it change what the rows show.
	 */
	public AccountAdapter(Context context, List<UserInfo> accounts, SQResultListener listener, Dialog dialog) {
		this.context = context;
		this.accounts = accounts;
		this.listener = listener;
		this.dialog = dialog;
	}

	public int getCount() {
		return accounts.size();
	}

	public Object getItem(int position) {
		return accounts.get(position);
	}

	public long getItemId(int position) {
		// The position is the id, so ids shift when an earlier account is removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so every call inflates a new row.
		View row = LayoutInflater.from(context).inflate(Util.getIdByName("sy37_account_item", "layout", context), parent, false);
		TextView name = (TextView) row.findViewById(Util.getIdByName("sy37_item_name", "id", context));
		name.setText(accounts.get(position).getUname());
		name.setOnClickListener(new AccountSelectListener(this, position));
		row.findViewById(Util.getIdByName("sy37_item_delete", "id", context))
				.setOnClickListener(new AccountRemoveListener(this, position));
		return row;
	}
}
