/*
 * Adapts the core SDK's result callback for a floating-window account switch to the API-level
 * listener. It logs the outcome and then passes the bundle, or the code and message, through
 * unchanged.
 */
package com.belvazo.msdk.api.sdk;

import android.os.Bundle;

import com.ralrotia.core.SQResultListener;

final class FloatWindowSwitchListener implements SQResultListener {

    final com.belvazo.msdk.api.SQResultListener listener;

    FloatWindowSwitchListener(com.belvazo.msdk.api.SQResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Bundle data) {
        Platform.sendLogPlatform("SQ悬浮窗切换账号成功");
        listener.onSuccess(data);
    }


    @Override
    public void onFailture(int code, String msg) {
        Platform.sendLogPlatform("SQ悬浮窗切换账号失败");
        listener.onFailture(code, msg);
    }

}
