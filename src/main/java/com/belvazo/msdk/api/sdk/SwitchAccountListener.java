/*
 * Handles an account-switch result. Success is treated like a login, passing the bundle to
 * platform.sqLoginSuccess with the stored context and listener; failure is logged and forwarded
 * unchanged.
 */
package com.belvazo.msdk.api.sdk;

import android.content.Context;
import android.os.Bundle;

import com.ralrotia.core.SQResultListener;

class SwitchAccountListener implements SQResultListener {

    final Platform platform;

    final Context context;

    final com.belvazo.msdk.api.SQResultListener listener;

    SwitchAccountListener(Platform platform,
                          Context context,
                          com.belvazo.msdk.api.SQResultListener listener) {
        this.platform = platform;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onSuccess(Bundle data) {
        Platform.sendLogPlatform("SQ主动切换账号成功");
        platform.sqLoginSuccess(context, listener, data);
    }

    @Override
    public void onFailture(int code, String msg) {
        Platform.sendLogPlatform("SQ主动切换账号失败");
        listener.onFailture(code, msg);
    }
}
