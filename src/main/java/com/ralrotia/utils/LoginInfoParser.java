package com.ralrotia.utils;

import android.content.Context;

import com.ralrotia.core.IConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the optional parts of a login answer: red (the red-dot info), window (the exit dialog's
 * picture, link and package), auth (the personal values) and oauthinfo (the oauth user).
 */
public class LoginInfoParser {
	public static void parseRed(String red, Context context) {
		// Stored as raw text; it is not parsed here.
		Util.setString(context, "red", red);
	}

	public static void parseWindow(String window, Context context) throws JSONException {
		// Malformed JSON throws before any field is set. Missing fields become "" and overwrite
		// older values.
		JSONObject jo = new JSONObject(window);
		IConfig.exitUrl = jo.optString("url");
		IConfig.exitDpgn = jo.optString("dpgn");
		IConfig.exitImgPath = jo.optString("img");
	}

	public static void parseAuth(String auth, Context context) throws JSONException {
		JSONObject jo = new JSONObject(auth);
		// Every field is overwritten, with "" when it is absent.
		PersonalUtil.setPersonalCode(context, jo.optString("code"));
		PersonalUtil.setPersonalUrl(context, jo.optString("url"));
		PersonalUtil.setPersonalDurl(context, jo.optString("durl"));
		PersonalUtil.setPersonalPayCode(context, jo.optString("paycode"));
	}

	public static void parseOauthInfo(String oauthInfo, Context context) throws JSONException {
		JSONObject jo = new JSONObject(oauthInfo);
		// Every field is overwritten, with "" when it is absent.
		Util.setOauthOpenID(context, jo.optString("openid"));
		Util.setOauthAccessToken(context, jo.optString("access_token"));
		Util.setOauthRefreshToken(context, jo.optString("refresh_token"));
		Util.setOauthNickName(context, jo.optString("nickname"));
	}
}
