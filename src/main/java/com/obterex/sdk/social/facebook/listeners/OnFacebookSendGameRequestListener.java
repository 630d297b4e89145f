package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

import java.util.List;

/**
 * Gets the id of the game request sent and the platform ids of its recipients.
 */
public interface OnFacebookSendGameRequestListener {

    /**
     * Receives the new request's id and the platform id of each recipient.
     */
    void onSuccess(String requestId, List<String> recipients);

    void onError(ObterexError error);
}
