package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

/**
 * Gets the id of the post shared.
 */
public interface OnFacebookShareListener {

    /**
     * Receives the platform's id for the post that was just shared.
     */
    void onSuccess(String postId);

    void onError(ObterexError error);
}
