/*
 * Bridges the social helper to Unity. Each static method starts a helper call, and its listener
 * reports the result as a JSON or "true"/"false" string through UnityPlayer.UnitySendMessage. Each
 * message targets the game object name set by setGameObject and names a fixed callback method. The
 * friend-list methods re-shape the returned array on a background thread, then post the Unity
 * message back through a Handler on the current activity's main looper. Success and error each
 * have their own callback name per operation, though several share names: the three share calls
 * except Open Graph, and both game-request calls.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.social.facebook.ObterexFacebookHelper;
import com.obterex.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.obterex.sdk.utils.ContextUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexFacebookWrapper {

    /**
     * This field is shared by every listener in the class. It is read when a callback fires, not
     * when the request starts, so changing it mid-request redirects the reply.
     */
    private static String gameObject;
    /**
     * This share listener is never passed anywhere; each share method builds its
     * own listener with the same messages.
     */
    private static OnFacebookShareListener shareListener = new OnFacebookShareListener() {

        @Override
        public void onSuccess(String postId) {
            String message = "{\"post_id\": " + "\"" + postId + "\"" + "}";
            UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareSuccess", message);
        }

        @Override
        public void onError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareError", error.toJsonString());
        }
    };


    /**
     * Call this before any asynchronous method. Otherwise UnitySendMessage is handed a null object
     * name.
     */
    public static void setGameObject(String gameObjectName) {
        ObterexFacebookWrapper.gameObject = gameObjectName;
    }


    /**
     * Answers synchronously from the helper, with no Unity message involved.
     */
    public static boolean hasFriendsPermission() {
        return ObterexFacebookHelper.getInstance().hasFriendsPermission();
    }

    /**
     * The result is reported only as the string "true" or "false" to
     * OnFacebookAskFriendsPermission. The ObterexError details on failure are discarded.
     */
    public static void askFriendsPermission() {
        ObterexFacebookHelper.getInstance().askFriendsPermission(new OnFacebookAskPermissionListener() {

            @Override
            public void onSuccess() {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookAskFriendsPermission", "true");
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookAskFriendsPermission", "false");
            }
        });
    }

    public static boolean hasPublishPermission() {
        return ObterexFacebookHelper.getInstance().hasPublishPermission();
    }

    /**
     * Same pattern as askFriendsPermission, reporting to OnFacebookAskPublishPermission.
     */
    public static void askPublishPermission() {
        ObterexFacebookHelper.getInstance().askPublishPermission(new OnFacebookAskPermissionListener() {

            @Override
            public void onSuccess() {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookAskPublishPermission", "true");
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookAskPublishPermission", "false");
            }
        });
    }

    /**
     * On success the SocialUser is serialized with its own toJson(). On failure the error's JSON
     * string goes to a separate callback.
     */
    public static void getUserData() {
        ObterexFacebookHelper.getInstance().getUserData(new OnFacebookGetUserDataListener() {

            @Override
            public void onSuccess(SocialUser user) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetUserDataSuccess", user.toJson().toString());
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetUserDataError", error.toJsonString());
            }
        });
    }

    public static void getGameFriends() {
        ObterexFacebookHelper.getInstance().getGameFriends(new OnFacebookGetGameFriendsListener() {

            @Override
            public void onSuccess(final JSONArray friends) {
                // The Handler is bound to the current activity's main looper, so the final
                // UnitySendMessage runs on that thread and not on the worker thread started below.
                final Activity currentActivity = ContextUtils.getCurrentActivity();
                final Handler handler = new Handler(currentActivity.getMainLooper());

                // Parsing runs off the callback thread. Only one Unity message is posted per
                // request: success, parse error or empty list.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty friend array is treated as a failure and reported with
                        // FacebookGetFriendsDataFailed, not as an empty success list.
                        if (friends.length() > 0) {
                            try {
                                final JSONArray friendsJsonArray = new JSONArray();
                                for (int i = 0; i < friends.length(); i++) {
                                    final JSONObject oneFriend = friends.optJSONObject(i);
                                    // The picture is unwrapped in two steps. getString turns the
                                    // nested object into text, which is parsed again for "data"
                                    // and then "url". For example,
                                    // {"id":"1","name":"A","picture":{"data":{"url":"u"}}} becomes
                                    // {"id":"1","name":"A","pic":"u"}.
                                    final String pictureData = oneFriend.getString("picture");
                                    final String dataString = new JSONObject(pictureData).getString("data");
                                    final String pictureUrl = new JSONObject(dataString).getString("url");
                                    // Output objects carry only id, name and pic, plus gender when
                                    // present. Any other field from the source is dropped.
                                    final HashMap<String,String > oneFriendMap = new HashMap<>();
                                    oneFriendMap.put("id",oneFriend.getString("id"));
                                    oneFriendMap.put("name",oneFriend.getString("name"));
                                    oneFriendMap.put("pic",pictureUrl);
                                    if (oneFriend.has("gender")) {
                                        oneFriendMap.put("gender",oneFriend.getString("gender"));
                                    }
                                    final JSONObject oneFriendsJsonObj = new JSONObject(oneFriendMap);
                                    friendsJsonArray.put(oneFriendsJsonObj);
                                }
                                // Posting is reached only after every friend has parsed, so Unity
                                // gets the whole list or nothing.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsSuccess", friendsJsonArray.toString());
                                    }
                                });
                            } catch (JSONException e) {
                                // A missing id, name or picture field in any single friend fails
                                // the whole request with the generic FacebookGetFriendsDataFailed
                                // error.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsError", ObterexError.FacebookGetFriendsDataFailed.toJsonString());
                                    }
                                });
                            }
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsError", ObterexError.FacebookGetFriendsDataFailed.toJsonString());
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void onError(ObterexError error) {
                // Errors from the helper itself are forwarded directly, without the worker thread.
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsError", error.toJsonString());
            }

        });
    }

    /**
     * Uses the same parsing and thread hand-off as getGameFriends. It reports to the
     * OnFacebookGetGameInvitableFriends callbacks instead.
     */
    public static void getGameInvitableFriends() {
        ObterexFacebookHelper.getInstance().getGameInvitableFriends(new OnFacebookGetGameFriendsListener() {

            @Override
            public void onSuccess(final JSONArray friends) {
                final Activity currentActivity = ContextUtils.getCurrentActivity();
                final Handler handler = new Handler(currentActivity.getMainLooper());

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        if (friends.length() > 0) {
                            try {
                                final JSONArray friendsJsonArray = new JSONArray();
                                for (int i = 0; i < friends.length(); i++) {
                                    final JSONObject oneFriend = friends.optJSONObject(i);
                                    final String pictureData = oneFriend.getString("picture");
                                    final String dataString = new JSONObject(pictureData).getString("data");
                                    final String pictureUrl = new JSONObject(dataString).getString("url");
                                    final HashMap<String,String > oneFriendMap = new HashMap<>();
                                    oneFriendMap.put("id",oneFriend.getString("id"));
                                    oneFriendMap.put("name",oneFriend.getString("name"));
                                    oneFriendMap.put("pic",pictureUrl);
                                    if (oneFriend.has("gender")) {
                                        oneFriendMap.put("gender",oneFriend.getString("gender"));
                                    }
                                    final JSONObject oneFriendsJsonObj = new JSONObject(oneFriendMap);
                                    friendsJsonArray.put(oneFriendsJsonObj);
                                }

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameInvitableFriendsSuccess", friendsJsonArray.toString());
                                    }
                                });
                            } catch (JSONException e) {
                                // Unlike getGameFriends, this variant also prints the parse
                                // exception's stack trace.
                                e.printStackTrace();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameInvitableFriendsError", ObterexError.FacebookGetFriendsDataFailed.toJsonString());
                                    }
                                });
                            }
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameInvitableFriendsError", ObterexError.FacebookGetFriendsDataFailed.toJsonString());
                                }
                            });
                        }
                    }
                }).start();


            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameInvitableFriendsError", error.toJsonString());
            }

        });
    }

    public static void sendGameRequest(String message) {
        ObterexFacebookHelper.getInstance().sendGameRequest(message, new OnFacebookSendGameRequestListener() {

            @Override
            public void onSuccess(String requestId, List<String> recipients) {
                // The local message here is the reply JSON, not the request text. For requestId
                // "r1" and recipients ["a","b"] it reads {"request_id":
                // "r1","platform_ids":["a","b"]}.
                JSONArray jsonArray = new JSONArray(recipients);
                String message = "{\"request_id\": " + "\"" + requestId + "\"" + ",\"platform_ids\":" + jsonArray.toString() + "}";
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookSendGameRequestSuccess", message);
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookSendGameRequestError", error.toJsonString());
            }

        });
    }

    /**
     * Targets the single recipient platformId. It reports to the same callback names as
     * sendGameRequest, so Unity cannot tell the two apart by callback.
     */
    public static void sendGameRequestWithPlatformId(String platformId, String message) {
        ObterexFacebookHelper.getInstance().sendGameRequest(platformId, message, new OnFacebookSendGameRequestListener() {

            @Override
            public void onSuccess(String requestId, List<String> recipients) {
                JSONArray jsonArray = new JSONArray(recipients);
                String message = "{\"request_id\": " + "\"" + requestId + "\"" + ",\"platform_ids\":" + jsonArray.toString() + "}";
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookSendGameRequestSuccess", message);
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookSendGameRequestError", error.toJsonString());
            }

        });
    }

    /**
     * The post id is wrapped as {"post_id": "..."}. Results go to the same callbacks the other
     * share methods use.
     */
    public static void shareLink(String contentTitle, String contentDescription, String contentUrl, String imageUrl) {
        ObterexFacebookHelper.getInstance().shareLink(contentTitle, contentDescription, contentUrl, imageUrl, new OnFacebookShareListener() {
            @Override
            public void onSuccess(String postId) {
                String message = "{\"post_id\": " + "\"" + postId + "\"" + "}";
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareSuccess", message);
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareError", error.toJsonString());
            }
        });
    }

    public static void shareImage(String contentTitle, String contentDescription, String contentUrl, String imagePath) {
        // The helper receives the title and the image path, and the result goes to the
        // OnFacebookShare callbacks.
        ObterexFacebookHelper.getInstance().shareImage(contentTitle, imagePath, new OnFacebookShareListener() {
            @Override
            public void onSuccess(String postId) {
                String message = "{\"post_id\": " + "\"" + postId + "\"" + "}";
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareSuccess", message);
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareError", error.toJsonString());
            }
        });
    }

    public static void shareOpenGraphStory(String appNameSpace, String action, String storyType, String title, String description, String url, String imageUrl) {
        // All seven story fields go straight to the helper. Results use
        // OnFacebookOpenGraphStoryShare callback names, distinct from the plain share callbacks.
        ObterexFacebookHelper.getInstance().shareOpenGraphStory(appNameSpace, action, storyType, title, description, url, imageUrl, new OnFacebookShareListener() {
            @Override
            public void onSuccess(String postId) {
                String message = "{\"post_id\": " + "\"" + postId + "\"" + "}";
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookOpenGraphStoryShareSuccess", message);
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookOpenGraphStoryShareError", error.toJsonString());
            }
        });
    }

    public static void logEvent(String eventName) {
        // Appending "" makes a null name log as "null" and not fail inside the log call.
        Log.i("ObterexFacebookWrapper", eventName + "");
        ObterexFacebookHelper.getInstance().logEvent(eventName);
    }

}
