/*
 * Result listener that restarts a payment once an amount is supplied: on success it reads the int
 * "money" from the bundle and calls platform.pay again with the stored order and role fields and
 * that amount; on failure it forwards the code and message to the original listener. Both paths
 * clear Platform.upingData25g first.
 */
package com.belvazo.msdk.api.sdk;

import android.content.Context;
import android.os.Bundle;

import com.belvazo.msdk.api.SQResultListener;

class PayRetryListener implements SQResultListener {
	final Platform platform;
	final Context context;
	final String doid;
	final String dpt;
	final String dcn;
	final String dsid;
	final String dsname;
	final String dext;
	final String drid;
	final String drname;
	final int drlevel;
	final int dradio;
	final SQResultListener listener;

	PayRetryListener(Platform platform, Context context, String doid, String dpt,
			String dcn, String dsid, String dsname, String dext, String drid,
			String drname, int drlevel, int dradio, SQResultListener listener) {
		this.platform = platform;
		this.context = context;
		this.doid = doid;
		this.dpt = dpt;
		this.dcn = dcn;
		this.dsid = dsid;
		this.dsname = dsname;
		this.dext = dext;
		this.drid = drid;
		this.drname = drname;
		this.drlevel = drlevel;
		this.dradio = dradio;
		this.listener = listener;
	}

	@Override
	public void onSuccess(Bundle bundle) {
		Platform.upingData25g = false;
		// A missing key yields 0 by the Bundle.getInt default, and the int widens to the float
		// amount pay expects.
		int money = bundle.getInt("money");
		this.platform.pay(this.context, this.doid, this.dpt, this.dcn,
				this.dsid, this.dsname, this.dext, this.drid, this.drname,
				this.drlevel, money, this.dradio, this.listener);
	}

	@Override
	public void onFailture(int resultCode, String resultMsg) {
		Platform.upingData25g = false;
		this.listener.onFailture(resultCode, resultMsg);
	}
}
