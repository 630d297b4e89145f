package com.ralrotia.views;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Catches the pay page's outcome (sqpay://result) and reports it: state 1 success, else failure
 * 203 with the page's message; the dialog then closes.
 */
class PayWebClient extends WebViewClient {
	final PayWebDialog owner;

	PayWebClient(PayWebDialog dialog) {
		this.owner = dialog;
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Any other address loads in the page as usual; only the result address is caught.
		if (!url.startsWith("sqpay://result"))
			return false;
		Uri uri = Uri.parse(url);
		// Closed before the listener runs; with no listener the dialog just closes.
		this.owner.dismiss();
		if (this.owner.listener != null) {
			// Anything but state "1", a missing state included, counts as failure.
			if ("1".equals(uri.getQueryParameter("state")))
				this.owner.listener.onSuccess(new Bundle());
			else
				this.owner.listener.onFailture(203, uri.getQueryParameter("msg"));
		}
		return true;
	}
}
