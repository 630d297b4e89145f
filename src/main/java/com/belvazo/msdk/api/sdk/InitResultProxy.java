/*
 * Forwards initialization results to the static Platform.initListener, which is read when each
 * callback fires rather than stored here. While it is null, the result is dropped with only a
 * stderr message.
 */
package com.belvazo.msdk.api.sdk;

import android.os.Bundle;

import com.ralrotia.core.SQResultListener;

final class InitResultProxy implements SQResultListener {

    @Override
    public void onSuccess(Bundle data) {
        if (Platform.initListener != null) {
            Platform.initListener.onSuccess(data);
        } else {
            System.err.println("SQ initListener is NULL!");
        }
    }

    @Override
    public void onFailture(int code, String error) {
        if (Platform.initListener != null) {
            Platform.initListener.onFailture(code, error);
        } else {
            System.err.println("SQ initListener is NULL!");
        }
    }
}
