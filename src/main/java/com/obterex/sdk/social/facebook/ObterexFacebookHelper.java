package com.obterex.sdk.social.facebook;

import android.util.Log;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookShareListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import social.FacebookPlatform;

/**
 * The Facebook features for the game, for the player signed in to Facebook: permissions, user
 * data, friends, game requests, sharing and app events. Each outcome reaches the listener given,
 * failures as ObterexError's Facebook codes.
 */
public class ObterexFacebookHelper {

    private static final String LOG_TAG = ObterexFacebookHelper.class.getSimpleName();
    private static final String FRIENDS_PERMISSION = "user_friends";
    private static final String PUBLISH_PERMISSION = "publish_actions";

    /**
     * The helper keeps no session state. Each call reads the current Facebook session again.
     */
    private static ObterexFacebookHelper instance;

    /**
     * Get the helper's single instance
     * @return The helper
     */
    public static synchronized ObterexFacebookHelper getInstance() {
        if (instance == null) {
            instance = new ObterexFacebookHelper();
        }
        return instance;
    }

    /**
     * Whether the signed-in player has granted the friends permission
     * @return false also when nobody is signed in
     */
    public boolean hasFriendsPermission() {
        // The granted set is read on every call, so this reflects grants and revocations since the
        // last check.
        return FacebookPlatform.grantedPermissions().contains(FRIENDS_PERMISSION);
    }

    /**
     * Ask the player for the friends permission, unless it is already granted
     * @param listener Told the outcome
     */
    public void askFriendsPermission(OnFacebookAskPermissionListener listener) {
        askPermission(FRIENDS_PERMISSION, ObterexError.FacebookNeedUserFriendsPermission, listener);
    }

    /**
     * Whether the signed-in player has granted the publish permission that sharing needs
     * @return false also when nobody is signed in
     */
    public boolean hasPublishPermission() {
        return FacebookPlatform.grantedPermissions().contains(PUBLISH_PERMISSION);
    }

    /**
     * Ask the player for the publish permission, unless it is already granted
     * @param listener Told the outcome
     */
    public void askPublishPermission(OnFacebookAskPermissionListener listener) {
        // A declined publish permission is reported as the generic FacebookException, while the
        // friends permission has its own code.
        askPermission(PUBLISH_PERMISSION, ObterexError.FacebookException, listener);
    }

    /**
     * Get the signed-in player's profile
     * @param listener Gets the user, or FacebookNotLoggedIn or FacebookGetUserDataFailed
     */
    public void getUserData(OnFacebookGetUserDataListener listener) {
        // Sign-in is judged by the access token alone, before any Graph call.
        if (FacebookPlatform.accessToken() == null) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }
        JSONObject me = FacebookPlatform.graph("me");
        if (me == null) {
            Log.e(LOG_TAG, "Error in getUserData(): no data");
            listener.onError(ObterexError.FacebookGetUserDataFailed);
            return;
        }
        try {
            // The picture URL, id and name are required, and a missing one fails the whole call
            // with FacebookGetUserDataFailed. A missing email or gender only becomes null.
            String pictureUrl = me.getJSONObject("picture").getJSONObject("data").getString("url");
            listener.onSuccess(new SocialUser(me.getString("id"), me.getString("name"),
                    me.optString("email", null), me.optString("gender", null), pictureUrl));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error in getUserData(): " + e);
            listener.onError(ObterexError.FacebookGetUserDataFailed);
        }
    }

    /**
     * Get the player's friends who play the game
     * @param listener Gets the friends in the Graph form (id, name, picture, gender when known)
     */
    public void getGameFriends(OnFacebookGetGameFriendsListener listener) {
        getFriends("me/friends", listener);
    }

    /**
     * Get the player's friends who don't play the game yet
     * @param listener Gets the friends in the Graph form (id, name, picture, gender when known)
     */
    public void getGameInvitableFriends(OnFacebookGetGameFriendsListener listener) {
        getFriends("me/invitable_friends", listener);
    }

    /**
     * Send a game request to the friends the player picks
     * @param message The request's text
     * @param listener Gets the request id and its recipients
     */
    public void sendGameRequest(String message, OnFacebookSendGameRequestListener listener) {
        // A null id lets the player pick the recipients in the dialog.
        sendGameRequest(null, message, listener);
    }

    /**
     * Send a game request to one friend
     * @param platformId The friend's Facebook id, or null to let the player pick
     * @param message The request's text
     * @param listener Gets the request id and its recipients
     */
    public void sendGameRequest(String platformId, String message, final OnFacebookSendGameRequestListener listener) {
        if (FacebookPlatform.accessToken() == null) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }
        FacebookPlatform.gameRequestDialog(message, platformId, new FacebookPlatform.DialogCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // A result without "to" or "request" is reported as FacebookSendRequestError.
                    // An empty "to" array gives an empty recipient list.
                    JSONArray to = result.getJSONArray("to");
                    List<String> recipients = new ArrayList<>();
                    for (int i = 0; i < to.length(); i++) {
                        recipients.add(to.getString(i));
                    }
                    listener.onSuccess(result.getString("request"), recipients);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Error in sendGameRequest(): " + e);
                    listener.onError(ObterexError.FacebookSendRequestError);
                }
            }

            @Override
            public void onCancel() {
                listener.onError(ObterexError.FacebookUserCanceledAction);
            }

            @Override
            public void onError(String message) {
                Log.e(LOG_TAG, "Error in sendGameRequest(): " + message);
                listener.onError(ObterexError.FacebookSendRequestError);
            }
        });
    }

    /**
     * Share a link on the player's timeline
     * @param listener Gets the post id
     */
    public void shareLink(String contentTitle, String contentDescription, String contentUrl, String imageUrl,
                          OnFacebookShareListener listener) {
        Map<String, String> content = new HashMap<>();
        content.put("title", contentTitle);
        content.put("description", contentDescription);
        content.put("url", contentUrl);
        content.put("image_url", imageUrl);
        share(content, listener);
    }

    /**
     * Share an image file on the player's timeline
     * @param listener Gets the post id
     */
    public void shareImage(String contentTitle, String imagePath, OnFacebookShareListener listener) {
        Map<String, String> content = new HashMap<>();
        content.put("title", contentTitle);
        content.put("image", imagePath);
        share(content, listener);
    }

    /**
     * Share an Open Graph story: the action appNameSpace:action on an object of type
     * appNameSpace:storyType
     * @param listener Gets the post id
     */
    public void shareOpenGraphStory(String appNameSpace, String action, String storyType, String title,
                                    String description, String url, String imageUrl, OnFacebookShareListener listener) {
        Map<String, String> content = new HashMap<>();
        // For example, namespace "mygame", action "beat" and story type "level" give "mygame:beat"
        // and "mygame:level".
        content.put("action_type", appNameSpace + ":" + action);
        content.put("object_type", appNameSpace + ":" + storyType);
        content.put("title", title);
        content.put("description", description);
        content.put("url", url);
        content.put("image_url", imageUrl);
        share(content, listener);
    }

    /**
     * Log an app event to Facebook
     * @param eventName The event's name
     */
    public void logEvent(String eventName) {
        // No sign-in check is made before logging.
        FacebookPlatform.logEvent(eventName);
    }

    private void askPermission(final String permission, final ObterexError declined,
                               final OnFacebookAskPermissionListener listener) {
        if (FacebookPlatform.accessToken() == null) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }
        // A permission already granted succeeds at once, and no dialog is shown.
        if (FacebookPlatform.grantedPermissions().contains(permission)) {
            listener.onSuccess();
            return;
        }
        FacebookPlatform.permissionDialog(permission, new FacebookPlatform.DialogCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // A successful dialog does not mean the permission was granted, so the granted set
                // is checked again. A decline is reported with the code the caller passed.
                if (FacebookPlatform.grantedPermissions().contains(permission)) {
                    listener.onSuccess();
                } else {
                    listener.onError(declined);
                }
            }

            @Override
            public void onCancel() {
                listener.onError(ObterexError.FacebookUserCanceledAction);
            }

            @Override
            public void onError(String message) {
                Log.e(LOG_TAG, "Error in askPermission(): " + message);
                listener.onError(ObterexError.FacebookException);
            }
        });
    }

    private void getFriends(String path, OnFacebookGetGameFriendsListener listener) {
        if (FacebookPlatform.accessToken() == null) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }
        // Both friend lists need the friends permission. This does not ask for it, so the caller
        // asks first through askFriendsPermission.
        if (!hasFriendsPermission()) {
            listener.onError(ObterexError.FacebookNeedUserFriendsPermission);
            return;
        }
        JSONObject response = FacebookPlatform.graph(path);
        // A null response and a response without a "data" array both fail. An empty array is
        // passed on as success.
        JSONArray friends = response == null ? null : response.optJSONArray("data");
        if (friends == null) {
            Log.e(LOG_TAG, "Error in getFriends(): no data for " + path);
            listener.onError(ObterexError.FacebookGetFriendsDataFailed);
            return;
        }
        listener.onSuccess(friends);
    }

    private void share(Map<String, String> content, final OnFacebookShareListener listener) {
        if (FacebookPlatform.accessToken() == null) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }
        // Sharing never asks for the publish permission. Without it the call fails at once with
        // FacebookException, before any dialog.
        if (!hasPublishPermission()) {
            Log.e(LOG_TAG, "Error in share(): publish permission required");
            listener.onError(ObterexError.FacebookException);
            return;
        }
        FacebookPlatform.shareDialog(content, new FacebookPlatform.DialogCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // A result without post_id still counts as success.
                listener.onSuccess(result.optString("post_id"));
            }

            @Override
            public void onCancel() {
                listener.onError(ObterexError.FacebookUserCanceledAction);
            }

            @Override
            public void onError(String message) {
                Log.e(LOG_TAG, "Error in share(): " + message);
                listener.onError(ObterexError.FacebookException);
            }
        });
    }
}
