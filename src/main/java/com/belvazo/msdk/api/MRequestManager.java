/*
 * Sends form POSTs to the msdk server through the shared Volley queue from
 * RequestManager.getQueue. Each public method builds a parameter map and calls post. post may show
 * a progress dialog, dismisses it on either outcome, and then passes the raw response text or a
 * fixed network message to the MRequestCallBack.
 */
package com.belvazo.msdk.api;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralrotia.core.RequestManager;
import com.ralrotia.utils.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * msdk服务器的请求（表单POST，经37核心的Volley队列），应答在主线程交给MRequestCallBack
 */
public class MRequestManager {
	private final Context context;

	public MRequestManager(Context context) {
		this.context = context;
	}

	/** 渠道登录后校验token，应答带37的用户 */
	public void verifyTokenRequst(String pdata, String token, MRequestCallBack callback, boolean showProgress) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pdata", pdata);
		params.put("token", token);
		post(ApiUrls.verifyTokenUrl, params, callback, showProgress);
	}

	/** 下单，参数是订单信息，另带37登录token */
	public void orderRequest(HashMap<String, String> order, MRequestCallBack callback, boolean showProgress) {
		// Copies the order so the caller's map is not changed; any "token" key in the order is
		// overwritten by the stored login token.
		HashMap<String, String> params = new HashMap<String, String>(order);
		params.put("token", Util.getToken(context));
		post(ApiUrls.orderUrl, params, callback, showProgress);
	}

	/** 校验激活码 */
	public void activationRequest(String code, MRequestCallBack callback, boolean showProgress) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("code", code);
		params.put("token", Util.getToken(context));
		post(ApiUrls.activationUrl, params, callback, showProgress);
	}

	private void post(String url, final Map<String, String> params, final MRequestCallBack callback, boolean showProgress) {
		// ProgressDialog.show needs an Activity context on the UI thread.
		final ProgressDialog progress = showProgress ? ProgressDialog.show(context, null, "请稍候...") : null;
		Response.Listener<String> answer = new Response.Listener<String>() {
			public void onResponse(String response) {
				if (progress != null)
					progress.dismiss();
				callback.onRequestSuccess(response);
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError e) {
				if (progress != null)
					progress.dismiss();
				// Every Volley error, timeout or HTTP failure gives the same message; the cause is
				// not passed on.
				callback.onRequestError("网络异常，请稍后重试");
			}
		};
		StringRequest request = new StringRequest(Request.Method.POST, url, answer, error) {
			// Volley form-encodes this map as the POST body.
			protected Map<String, String> getParams() {
				return params;
			}
		};
		// Not cached, so each call reaches the server.
		request.setShouldCache(false);
		RequestManager.getQueue(context).add(request);
	}
}
