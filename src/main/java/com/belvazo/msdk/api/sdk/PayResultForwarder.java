/*
 * Relays platform payment results to the listener of the PayRequestCallback that created it,
 * reading outer.listener on each callback.
 */
package com.belvazo.msdk.api.sdk;

import android.os.Bundle;

import com.belvazo.msdk.api.SQResultListener;

class PayResultForwarder implements SQResultListener {

    final PayRequestCallback outer;

    PayResultForwarder(PayRequestCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Bundle bundle) {
        outer.listener.onSuccess(bundle);
    }

    @Override
    public void onFailture(int code, String msg) {
        outer.listener.onFailture(code, msg);
    }
}
