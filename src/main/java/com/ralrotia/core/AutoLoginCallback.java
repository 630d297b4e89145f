/*
 * Receives the reply to the saved-password login that SdkManager sends. A reply with state 1
 * stores the session and the encrypted password through Util, saves the account to file and posts
 * an AutoLoginDelayTask, which later calls completeLogin. Any other state, a request error or an
 * exception goes through showErrorAndLogin, which closes the popup and opens the account dialog.
 */
package com.ralrotia.core;

import android.os.Handler;
import android.os.Looper;

import com.ralrotia.bean.UserInfo;
import com.ralrotia.utils.AccountTools;
import com.ralrotia.utils.LogUtil;
import com.ralrotia.utils.LoginInfoParser;
import com.ralrotia.utils.PasswordCipher;
import com.ralrotia.utils.PersonalUtil;
import com.ralrotia.utils.Util;

import org.json.JSONObject;

/**
 * Handles a saved-password login response.
 */
class AutoLoginCallback implements RequestCallBack {
	/**
	 * The password as sent; it is encrypted with PasswordCipher before being stored.
	 */
	final String password;
	/**
	 * Read by AutoLoginDelayTask; stays null when the reply has no beta object.
	 */
	String betaInfo;
	boolean stored;
	final SQResultListener listener;
	final SdkManager owner;

	AutoLoginCallback(SdkManager sdkManager, String password,
			SQResultListener listener) {
		this.owner = sdkManager;
		this.password = password;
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
				JSONObject jo = result.getJSONObject("data");
				// Each getString throws when its key is missing, which lands in the catch and
				// opens manual login.
				Util.setUserid(SdkManager.appContext, jo.getString("uid"));
				Util.setUsername(SdkManager.appContext, jo.getString("uname"));
				Util.setToken(SdkManager.appContext, jo.getString("token"));
				Util.setPassword(SdkManager.appContext, PasswordCipher.encrypt(this.password));
				Util.setUserBindPhone(SdkManager.appContext, jo.getString("bp"));
				Util.setUserBindEmail(SdkManager.appContext, jo.getString("bm"));
				LogUtil.log("自动登录");
				if (jo.has("red"))
					LoginInfoParser.parseRed(jo.getString("red"), SdkManager.appContext);
				if (jo.has("window"))
					LoginInfoParser.parseWindow(jo.getString("window"), SdkManager.appContext);
				if (jo.has("auth"))
					LoginInfoParser.parseAuth(jo.getString("auth"), SdkManager.appContext);
				else {
					// Without an auth block these are cleared, so values from an earlier login do
					// not remain.
					PersonalUtil.setPersonalCode(SdkManager.appContext, "");
					PersonalUtil.setPersonalUrl(SdkManager.appContext, "");
					PersonalUtil.setPersonalDurl(SdkManager.appContext, "");
					PersonalUtil.setPersonalPayCode(SdkManager.appContext, "");
				}
				String nurl = jo.getString("nurl");
				// isNull is true both for an absent key and for a JSON null.
				if (!jo.isNull("beta"))
					this.betaInfo = jo.getJSONObject("beta").toString();
				UserInfo userInfo = new UserInfo();
				// These are read back from what was just stored, so the file gets the encrypted
				// password.
				userInfo.setUname(Util.getUsername(SdkManager.appContext));
				userInfo.setUpwd(Util.getPassword(SdkManager.appContext));
				AccountTools.setAccountToFile(SdkManager.appContext,
						userInfo);
				this.stored = true;
				// The popup stays up at least popupMinDuration: a reply after 1200 ms waits 1800 ms
				// more, one after 3000 ms or later completes at once. If the user chose to change
				// account, completeLogin is not called.
				if (this.owner.popup != null) {
					if (!this.owner.popupCancelled) {
						long now = System.currentTimeMillis();
						long elapsed = now - this.owner.popupShowTime;
						long delay = Math.max(0, this.owner.popupMinDuration - elapsed);
						// Posting to the main looper runs the dismiss and completeLogin on the UI
						// thread.
						new Handler(Looper.getMainLooper()).postDelayed(
								new AutoLoginDelayTask(this, nurl), delay);
					}
				}
			} else {
				this.owner.showErrorAndLogin(
						result.getString("msg"), this.listener);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.owner.showErrorAndLogin("自动登录异常，请重新登录", this.listener);
		}
	}
}
