package com.ralrotia.utils;

import android.content.Context;

/**
 * The player's personal (auth) values from the login and order answers, kept with Util's values.
 */
public class PersonalUtil {
	/**
	 * Each setter commits at once under its own personal_ key.
	 */
	public static void setPersonalCode(Context context, String code) {
		Util.setString(context, "personal_code", code);
	}

	public static void setPersonalUrl(Context context, String url) {
		Util.setString(context, "personal_url", url);
	}

	public static void setPersonalDurl(Context context, String durl) {
		Util.setString(context, "personal_durl", durl);
	}

	public static void setPersonalPayCode(Context context, String code) {
		Util.setString(context, "personal_paycode", code);
	}

	/**
	 * The order answer stores its pay link through this setter.
	 */
	public static void setPersonalPayurl(Context context, String url) {
		Util.setString(context, "personal_payurl", url);
	}
}
