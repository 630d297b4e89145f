/*
 * getUserData calls one of these two, with the profile or an error code.
 */
package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.SocialUser;

/**
 * Gets the signed-in player's profile.
 */
public interface OnFacebookGetUserDataListener {

    void onSuccess(SocialUser user);

    void onError(ObterexError error);
}
