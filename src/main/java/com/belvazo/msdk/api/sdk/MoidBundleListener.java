/*
 * Wraps an API listener so the success bundle carries the order's moid. Both outcomes first clear
 * Platform.upingData25g before forwarding.
 */
package com.belvazo.msdk.api.sdk;

import android.os.Bundle;

import com.ralrotia.core.SQResultListener;

final class MoidBundleListener implements SQResultListener {

    final String moid;

    final com.belvazo.msdk.api.SQResultListener listener;

    MoidBundleListener(String moid, com.belvazo.msdk.api.SQResultListener listener) {
        this.moid = moid;
        this.listener = listener;
    }

    @Override
    public void onSuccess(Bundle bundle) {
        Platform.upingData25g = false; // 停止上报
        // The key is written into the received bundle itself, replacing any earlier "moid" entry.
        bundle.putString("moid", moid);
        listener.onSuccess(bundle);
    }


    @Override
    public void onFailture(int code, String msg) {
        Platform.upingData25g = false; // 停止上报
        listener.onFailture(code, msg);
    }
}
