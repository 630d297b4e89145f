package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

import org.json.JSONArray;

/**
 * Gets the friends: each with id, name, picture -> data -> url, and gender when known.
 */
public interface OnFacebookGetGameFriendsListener {

    /**
     * This is the Graph response's data array as received, and it may be empty.
     */
    void onSuccess(JSONArray friends);

    void onError(ObterexError error);
}
