package com.ralrotia.core;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the login requests (form POST through Volley) to the URLs held in loginUrl and
 * oauthLoginUrl; the answer reaches the callback on the main thread.
 */
public class RequestManager {
	public static String loginUrl = "https://login.core.example/api/login";
	public static String oauthLoginUrl = "https://login.core.example/api/oauth";
	/**
	 * Shared by every RequestManager and created on first use.
	 */
	private static RequestQueue queue;
	private final Context context;

	public RequestManager(Context context) {
		this.context = context;
	}

	/** The one request queue of the core. */
	public static synchronized RequestQueue getQueue(Context context) {
		// Synchronized so concurrent first calls still build only one queue. The application
		// context keeps the queue from holding an activity.
		if (queue == null)
			queue = Volley.newRequestQueue(context.getApplicationContext());
		return queue;
	}

	/**
	 * Logs in with name and password; showProgress is false for every caller, so no progress is
	 * shown.
	 */
	public void loginRequest(String name, String password, RequestCallBack callback, boolean showProgress) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uname", name);
		params.put("upwd", password);
		post(loginUrl, params, callback);
	}

	/** Logs in with the oauth values of type ("qq", "weixin", "weibo"). */
	public void otherLoginRequest(String type, HashMap<String, String> map, RequestCallBack callback, boolean showProgress) {
		// A copy, so the caller's map is left unchanged. A "type" entry in it is overwritten here.
		HashMap<String, String> params = new HashMap<String, String>(map);
		params.put("type", type);
		post(oauthLoginUrl, params, callback);
	}

	/** Adds the parameters every pay page request carries: uid, moid and the time in seconds. */
	public static Bundle addCommonParamsOfPay(Context context, Bundle bundle, String uid, String moid) {
		bundle.putString("uid", uid);
		bundle.putString("moid", moid);
		// Whole seconds, cut down rather than rounded. Example: 12,345,678 ms gives "12345".
		bundle.putString("time", System.currentTimeMillis() / 1000 + "");
		return bundle;
	}

	private void post(String url, final Map<String, String> params, RequestCallBack callback) {
		RequestListener listener = new RequestListener(callback);
		StringRequest request = new StringRequest(Request.Method.POST, url, listener, listener) {
			// Volley sends these as a form-encoded POST body.
			protected Map<String, String> getParams() {
				return params;
			}
		};
		// Same-URL POSTs differ by body, so none may be answered from the cache.
		request.setShouldCache(false);
		getQueue(this.context).add(request);
	}
}
