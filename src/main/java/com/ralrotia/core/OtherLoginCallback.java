/*
 * Receives the reply to the oauth login that SdkManager.loginWithOauth sends. It follows
 * AutoLoginCallback, except that it stores no username or password, writes no account file and
 * also parses an optional oauthinfo block. Success posts an OtherLoginDelayTask after the popup's
 * remaining minimum time. Any other outcome goes through showErrorAndLogin.
 */
package com.ralrotia.core;

import android.os.Handler;
import android.os.Looper;

import com.ralrotia.utils.LogUtil;
import com.ralrotia.utils.LoginInfoParser;
import com.ralrotia.utils.PersonalUtil;
import com.ralrotia.utils.Util;

import org.json.JSONObject;

/**
 * Handles an oauth login response. A request error, like a refused login, closes the popup and
 * opens manual login.
 */
class OtherLoginCallback implements RequestCallBack {
	/**
	 * Null unless the reply carries a non-null beta object.
	 */
	String betaInfo;
	final SQResultListener listener;
	final SdkManager owner;

	OtherLoginCallback(SdkManager sdkManager,
			SQResultListener listener) {
		this.owner = sdkManager;
		this.listener = listener;
		this.betaInfo = null;
	}

	public void onRequestError(String message) {
		this.owner.showErrorAndLogin(message, this.listener);
	}

	public void onRequestSuccess(String response) {
		try {
			JSONObject result = new JSONObject(response);
			if (result.getInt("state") == 1) {
				JSONObject data = result
						.getJSONObject("data");
				// A missing uid, token, bp or bm throws and ends in the catch below.
				Util.setUserid(SdkManager.appContext,
						data.getString("uid"));
				Util.setToken(SdkManager.appContext,
						data.getString("token"));
				Util.setUserBindPhone(SdkManager.appContext,
						data.getString("bp"));
				Util.setUserBindEmail(SdkManager.appContext,
						data.getString("bm"));
				LogUtil.log("自动登录");
				if (data.has("red"))
					LoginInfoParser.parseRed(data.getString("red"), SdkManager.appContext);
				if (data.has("window"))
					LoginInfoParser.parseWindow(data.getString("window"),
							SdkManager.appContext);
				if (data.has("auth"))
					LoginInfoParser.parseAuth(data.getString("auth"),
							SdkManager.appContext);
				else {
					// Cleared when there is no auth block, so an earlier login's values do not
					// remain.
					PersonalUtil.setPersonalCode(SdkManager.appContext, "");
					PersonalUtil.setPersonalUrl(SdkManager.appContext, "");
					PersonalUtil.setPersonalDurl(SdkManager.appContext, "");
					PersonalUtil.setPersonalPayCode(SdkManager.appContext, "");
				}
				if (data.has("oauthinfo"))
					LoginInfoParser.parseOauthInfo(data.getString("oauthinfo"),
							SdkManager.appContext);
				// nurl is required; without it the reply counts as failed even though the session
				// was already stored.
				String url = data.getString("nurl");
				if (!data.isNull("beta"))
					betaInfo = data.getJSONObject("beta")
							.toString();
				// As with password login, success reaches the listener once the popup has been up
				// popupMinDuration, at once for a later reply, unless the user chose to change
				// account.
				if (owner.popup != null) {
					if (!owner.popupCancelled) {
						long now = System.currentTimeMillis();
						long elapsed = now - owner.popupShowTime;
						long delay = Math.max(0, owner.popupMinDuration - elapsed);
						// Posting to the main looper runs the delayed task on the UI thread.
						new Handler(Looper.getMainLooper())
								.postDelayed(
										new OtherLoginDelayTask(this, url),
										delay);
					}
				}
			} else {
				// The server's msg is shown as a toast before the account dialog opens.
				this.owner.showErrorAndLogin(
						result.getString("msg"), this.listener);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.owner.showErrorAndLogin("自动登录异常，请重新登录", this.listener);
		}
	}
}
