package com.ralrotia.views;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

import com.ralrotia.core.SQResultListener;
import com.ralrotia.utils.Util;

/**
 * Shows the pay page in a WebView; the page ends by loading sqpay://result?state=1 (paid) or
 * state=0 with msg, which PayWebClient hands to the listener.
 */
public class PayWebDialog extends Dialog {
	final String url;
	final SQResultListener listener;
	WebView webView;

	public PayWebDialog(Context context, int theme, String url, SQResultListener listener) {
		super(context, theme);
		this.url = url;
		this.listener = listener;
		setContentView(Util.getIdByName("sy37_pay_web", "layout", context));
		this.webView = (WebView) findViewById(Util.getIdByName("sy37_pay_webview", "id", context));
		// Script is on for the pay page; the client catches the result address instead of loading
		// it.
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setWebViewClient(new PayWebClient(this));
	}

	/**
	 * Nothing loads until this is called; the constructor only builds the view.
	 */
	public void loadPayPage() {
		this.webView.loadUrl(this.url);
	}
}
