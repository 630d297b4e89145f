/*
 * Handles the core SDK login result. On success, it logs and hands the bundle to
 * platform.sqLoginSuccess with the shared Platform.context and the caller's listener. On failure,
 * it logs, forwards to the listener when one exists, and always shows the message as a tip.
 */
package com.belvazo.msdk.api.sdk;

import android.os.Bundle;

import com.belvazo.msdk.api.MultiSDKUtils;
import com.ralrotia.core.SQResultListener;

class LoginResultListener implements SQResultListener {

    final Platform platform;

    final com.belvazo.msdk.api.SQResultListener listener;

    LoginResultListener(Platform platform, com.belvazo.msdk.api.SQResultListener listener) {
        this.platform = platform;
        this.listener = listener;
    }

    @Override
    public void onSuccess(Bundle bundle) {
        Platform.sendLogPlatform("37登录成功");
        platform.sqLoginSuccess(Platform.context, listener, bundle);
    }

    @Override
    public void onFailture(int code, String msg) {
        Platform.sendLogPlatform("37登录失败" + "-loginListener=" + listener); // 登录失败
        if (listener != null) {
            listener.onFailture(code, msg);
        }
        MultiSDKUtils.showTips(Platform.context, msg);
    }
}
