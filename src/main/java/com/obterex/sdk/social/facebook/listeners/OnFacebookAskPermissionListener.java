package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

/**
 * Told whether the player granted the permission asked for.
 */
public interface OnFacebookAskPermissionListener {

    /**
     * Called when the permission is granted, including when it was granted before the call.
     */
    void onSuccess();

    void onError(ObterexError error);
}
