/*
 * Every call reads the whole JSON array stored under "accounts" in Util's preferences and, for a
 * change, writes the whole array back. Entries match by name through UserInfo.equals, so at most
 * one entry per name survives a save.
 */
package com.ralrotia.utils;

import android.content.Context;

import com.ralrotia.bean.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved accounts (name and stored password), newest first, kept as JSON with Util's values.
 */
public class AccountTools {
	public static List<UserInfo> getAccountsFromFile(Context context) {
		List<UserInfo> accounts = new ArrayList<UserInfo>();
		try {
			// A missing key reads as "[]", giving an empty list.
			JSONArray array = new JSONArray(Util.prefs(context).getString("accounts", "[]"));
			for (int i = 0; i < array.length(); i++) {
				UserInfo userInfo = new UserInfo();
				userInfo.setUname(array.getJSONObject(i).getString("uname"));
				userInfo.setUpwd(array.getJSONObject(i).getString("upwd"));
				accounts.add(userInfo);
			}
		} catch (JSONException e) {
			// A malformed array, or an entry lacking "uname" or "upwd", ends parsing here, and the
			// entries read so far are returned.
			e.printStackTrace();
		}
		return accounts;
	}

	/** Saves the account first in the list, replacing an older entry of the same name. */
	public static void setAccountToFile(Context context, UserInfo userInfo) {
		List<UserInfo> accounts = getAccountsFromFile(context);
		// This drops the first entry with the same name. For example, saving bob over [amy, bob]
		// gives [bob, amy].
		accounts.remove(userInfo);
		accounts.add(0, userInfo);
		save(context, accounts);
	}

	public static void delAccountFromFile(Context context, String uname) {
		List<UserInfo> accounts = getAccountsFromFile(context);
		UserInfo userInfo = new UserInfo();
		userInfo.setUname(uname);
		// A UserInfo holding only the name matches the stored entry. An unknown name leaves the
		// list as it was, but it is still written back.
		accounts.remove(userInfo);
		save(context, accounts);
	}

	private static void save(Context context, List<UserInfo> accounts) {
		JSONArray array = new JSONArray();
		try {
			for (UserInfo userInfo : accounts)
				array.put(new JSONObject().put("uname", userInfo.getUname()).put("upwd", userInfo.getUpwd()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The new array replaces the stored value in full.
		Util.setString(context, "accounts", array.toString());
	}
}
