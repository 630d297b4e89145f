/*
 * Logs the core SDK's return-to-game outcome and forwards it to the API listener unchanged: the
 * bundle on success, the code and message on failure, with no null check on the listener.
 */
package com.belvazo.msdk.api.sdk;

import android.os.Bundle;

import com.ralrotia.core.SQResultListener;

class ReturnToGameListener implements SQResultListener {

    final Platform platform;

    final com.belvazo.msdk.api.SQResultListener listener;

    ReturnToGameListener(Platform platform,
                                com.belvazo.msdk.api.SQResultListener listener) {
        this.platform = platform;
        this.listener = listener;
    }

    @Override
    public void onSuccess(Bundle data) {
        Platform.sendLogPlatform("sq 回到游戏 成功");
        listener.onSuccess(data);
    }


    @Override
    public void onFailture(int code, String msg) {
        Platform.sendLogPlatform("sq 回到游戏 失败");
        listener.onFailture(code, msg);
    }

}
