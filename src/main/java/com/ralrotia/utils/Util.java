/*
 * Every value lives in one private SharedPreferences file. Setters write through setString, which
 * commits each value by itself. Most getters read through getString, so an absent key gives "".
 * The app key, login type, pay URL and the two boolean flags use their own defaults instead. The
 * file also holds helpers for version and package lookups, query strings and resource ids.
 */
package com.ralrotia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * The core's stored values (app key, login, oauth, pay), kept in one SharedPreferences file, and
 * small helpers.
 */
public class Util {
	private static final String PREFS = "sq_core";
	/** Pay page used until the order request stores another one. */
	private static final String DEFAULT_PAY_URL = "https://pay.core.example/pay";

	/**
	 * This is package-visible so that AccountTools and the other utils can read the same file.
	 */
	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	static void setString(Context context, String key, String value) {
		// commit writes before it returns, so a read right after sees the value. Its boolean
		// result is ignored.
		prefs(context).edit().putString(key, value).commit();
	}

	static String getString(Context context, String key) {
		// An absent key gives "", not null, so the string getters built on this never return null.
		return prefs(context).getString(key, "");
	}

	public static void setAppKey(Context context, String appKey) {
		setString(context, "appkey", appKey);
	}

	/** The app key, or null before init. */
	public static String getAppKey(Context context) {
		// A null default, unlike getString's "", lets callers tell a key that was never stored
		// from one that was stored.
		return prefs(context).getString("appkey", null);
	}

	public static void setUserid(Context context, String userid) {
		setString(context, "userid", userid);
	}

	public static String getUserid(Context context) {
		return getString(context, "userid");
	}

	public static void setUsername(Context context, String username) {
		setString(context, "username", username);
	}

	public static String getUsername(Context context) {
		return getString(context, "username");
	}

	public static void setToken(Context context, String token) {
		setString(context, "token", token);
	}

	public static String getToken(Context context) {
		return getString(context, "token");
	}

	/** Stores the password as PasswordCipher.encrypt gives it. */
	public static void setPassword(Context context, String password) {
		setString(context, "password", password);
	}

	public static String getPassword(Context context) {
		return getString(context, "password");
	}

	public static void setLoginType(Context context, String type) {
		setString(context, "logintype", type);
	}

	/** "sq" for name and password, else the oauth type ("qq", "weixin", "weibo"). */
	public static String getLoginType(Context context) {
		// An install that has never logged in reports "sq".
		return prefs(context).getString("logintype", "sq");
	}

	public static void setOauthOpenID(Context context, String openid) {
		setString(context, "oauth_openid", openid);
	}

	public static String getOauthOpenID(Context context) {
		return getString(context, "oauth_openid");
	}

	public static void setOauthAccessToken(Context context, String token) {
		setString(context, "oauth_access_token", token);
	}

	public static String getOauthAccessToken(Context context) {
		return getString(context, "oauth_access_token");
	}

	public static void setOauthRefreshToken(Context context, String token) {
		setString(context, "oauth_refresh_token", token);
	}

	public static String getOauthRefreshToken(Context context) {
		return getString(context, "oauth_refresh_token");
	}

	public static void setOauthNickName(Context context, String nick) {
		setString(context, "oauth_nick", nick);
	}

	public static String getOauthNickName(Context context) {
		return getString(context, "oauth_nick");
	}

	public static void setUserBindPhone(Context context, String phone) {
		setString(context, "bind_phone", phone);
	}

	public static void setUserBindEmail(Context context, String email) {
		setString(context, "bind_email", email);
	}

	public static void setChangeId(Context context, String changeId) {
		setString(context, "changeid", changeId);
	}

	public static void setPayWay(Context context, String payWay) {
		setString(context, "payway", payWay);
	}

	public static String getPayWay(Context context) {
		return getString(context, "payway");
	}

	/** The order's pay code: "0" platform pay, "-1" pay off, others 37 pay. */
	public static void setCodeOfPay(Context context, String code) {
		setString(context, "codeofpay", code);
	}

	public static String getCodeOfPay(Context context) {
		return getString(context, "codeofpay");
	}

	public static void setNewPayUrl(Context context, String url) {
		setString(context, "newpayurl", url);
	}

	public static String getNewPayUrl(Context context) {
		// The default applies only while no value is stored. A stored empty string comes back as
		// "".
		return prefs(context).getString("newpayurl", DEFAULT_PAY_URL);
	}

	public static boolean getIsSpecialSDK(Context context) {
		// Both flags read false until a true value is stored under their keys.
		return prefs(context).getBoolean("special_sdk", false);
	}

	public static boolean isSkipSQChangeAccountLogin(Context context) {
		return prefs(context).getBoolean("skip_change_account", false);
	}

	public static String getVersionName(Context context) {
		try {
			// If the game's own package can't be found, the result is "".
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean checkAppInstalled(Context context, String packageName) {
		try {
			// Flags 0 asks for no extra package details. Only whether the lookup succeeds matters
			// here.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The bundle's string values as a query string (a=1&b=2), each encoded. */
	public static String encodeUrl(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		// Keys come in the Bundle's key-set order, which need not be the order they were added. An
		// empty bundle gives "".
		for (String key : bundle.keySet()) {
			// "&" goes before every pair except the first.
			if (sb.length() > 0)
				sb.append("&");
			// Uri.encode turns a space into %20, so {uid="7", name="a b"} gives uid=7&name=a%20b.
			// A non-string value reads as null, and null is appended as the text "null".
			sb.append(Uri.encode(key)).append("=").append(Uri.encode(bundle.getString(key)));
		}
		return sb.toString();
	}

	public static int getIdByName(String name, String type, Context context) {
		// Looks the name up in the context's own package.
		return getIdByName(name, type, context.getPackageName(), context);
	}

	public static int getIdByName(String name, String type, String packageName, Context context) {
		// Resources.getIdentifier returns 0 when no resource of that name and type exists.
		return context.getResources().getIdentifier(name, type, packageName);
	}
}
