/*
 * Bridges Unity script calls to the account SDK and sends results back to a Unity game object by
 * name. setGameObject stores that name and the current activity in static fields; most entry
 * points then post their work onto the activity's UI thread and return at once, while results
 * arrive later through UnitySendMessage from AccountDelegate, which openSession installs.
 * loginWithU8 bypasses the account object: it builds a parameter map, adds device and game fields
 * with buildBaseParameters, signs the map with makeSignatureV3, queues the request, and maps the
 * JSON reply or network failure to the same Unity callbacks.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.unity3d.player.UnityPlayer;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexAccountWrapper {
    /**
     * Name of the Unity object that receives every callback; it is read when each callback fires,
     * so a later setGameObject redirects replies that are still pending.
     */
    private static String gameObject;

    /**
     * Activity whose UI thread runs the posted calls; it stays null until setGameObject or
     * loginWithU8 sets it, so the other entry points need one of those first.
     */
    private static Activity activity;

    /**
     * Storage key for a JSON text holding fpid and the account creation time, written after a U8
     * login that reports a nonzero created_ts.
     */
    private static final String KEY_UID_CREATE_TS = "created_ts";
    /**
     * Reply field that, when true, makes the U8 login record a new user.
     */
    private static final String KEY_IS_NEW_USER = "is_new";

    /**
     * Forwards each account callback to the Unity object under its own Unity method name; sessions
     * and errors go as their JSON text and logout as an empty string.
     */
    static class AccountDelegate implements ObterexAccount.Delegate {

        public void onOpenSession(boolean isLoggedIn) {
            String jsonString = "";
            // Sends a fixed one-field JSON object with is_logged_in set to true or false and
            // nothing else.
            if (isLoggedIn) {
                jsonString = "{\"is_logged_in\":true}";
            } else {
                jsonString = "{\"is_logged_in\":false}";
            }
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountOpenSession", jsonString);
        }

        public void onLoginSuccess(ObterexSession session) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginSuccess", session.toJsonString());
        }

        public void onLoginError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", error.toJsonString());
        }

        public void onLogout() {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLogout", "");
        }

        public void onBindAccountSuccess(ObterexSession session) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountBindAccountSuccess", session.toJsonString());
        }

        public void onBindAccountError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountBindAccountError", error.toJsonString());
        }

        public void onUnbindAccountSuccess(ObterexSession session) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountUnbindAccountSuccess", session.toJsonString());
        }

        public void onUnbindAccountError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountUnbindAccountError", error.toJsonString());
        }

        /**
         * A pending reset is reported to Unity under the success name, with the bare email rather
         * than JSON.
         */
        public void onResetPasswordPending(String email) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountResetPasswordSuccess", email);
        }

        public void onResetPasswordError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountResetPasswordError", error.toJsonString());
        }

        public void onCloseUserCenter() {

            // The close event brings no session, so the current one is read from the account
            // singleton at close time.
            ObterexSession session = ObterexAccount.getInstance().getSession();
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountCloseUserCenter", session.toJsonString());
        }

        /**
         * Only the error reaches Unity; the session argument is dropped.
         */
        public void onSwitchAccountError(ObterexError error, ObterexSession session) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountSwitchAccountError", error.toJsonString());
        }

    }

    /**
     * Maps a Unity integer to an account type name by position: 0 express, 1 email, 2 facebook, 3
     * vk, 4 wechat, 5 googleplus, so login(2) asks for facebook. Any other value throws
     * ArrayIndexOutOfBoundsException inside the posted runnable, on the UI thread.
     */
    private static String getAccountTypeFromInt(int seq) {
        String[] accountTypes = {
                "express",
                "email",
                "facebook",
                "vk",
                "wechat",
                "googleplus",
        };
        return accountTypes[seq];
    }

    /**
     * Must run before the UI-thread entry points, because it captures the current activity they
     * post to.
     */
    public static void setGameObject(String gameObjectName) {
        activity = ContextUtils.getCurrentActivity();
        gameObject = gameObjectName;
    }

    public static void openSession() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The delegate is set right before openSession on each call, so its callbacks are
                // in place when the session result comes back; each call passes a fresh delegate.
                ObterexAccount.getInstance().setDelegate(new AccountDelegate());
                ObterexAccount.getInstance().openSession();
            }
        });
    }

    /**
     * Runs on the caller's thread and returns the answer directly, unlike the other entry points.
     */
    public static boolean isUserLoggedIn() {
        return  ObterexAccount.getInstance().isUserLoggedIn();
    }

    public static void login() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().login();
            }
        });
    }

    public static void login(final int type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                ObterexAccount.getInstance().login(accountType);
            }
        });
    }

    public static void loginWithEmail(final String email, final String password) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes the credentials as an email and password map to the email login; the
                // result comes back through the delegate openSession set.
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("email", email);
                parameters.put("password", password);
                ObterexAccount.getInstance().login(ObterexAccountType.Email, parameters);
            }
        });
    }

    public static void createNewExpressAccount() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().createNewExpressAccount();
            }
        });
    }

    public static void registerWithEmail(final String email, final String password) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ObterexAccount.getInstance().register(email, password);
            }
        });
    }

    public static void resetPassword(final String email) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().resetPassword(email);
            }
        });
    }

    public static void logout() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().logout();
            }
        });
    }

    public static void bind() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().bind();
            }
        });
    }

    public static void bind(final int type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                ObterexAccount.getInstance().bind(accountType);
            }
        });
    }

    public static void unbind(final int type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                ObterexAccount.getInstance().unbind(accountType);
            }
        });
    }

    public static void unbind(final int type, final String platformIdOrEmail) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                // The second argument picks which linked account to remove, a platform id or an
                // email, and is passed on unchanged.
                ObterexAccount.getInstance().unbind(accountType, platformIdOrEmail);
            }
        });
    }

    public static void showUserCenter() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().showUserCenter();
            }
        });
    }

    public static void switchAccount(final int type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                ObterexAccount.getInstance().switchAccount(accountType);
            }
        });
    }

    /**
     * Logs in with a U8 identity by calling the passport endpoint directly rather than through
     * ObterexAccount.
     */
    public static void loginWithU8(final String u8AppId, final String u8UserId, final String u8AccessToken) {

        Log.i("ObterexAccountWrapper", "loginWithU8 u8AppId = " + u8AppId + " u8UserId" + u8UserId);

        // Refreshes the activity here, so this path works even if setGameObject ran under an
        // earlier activity; gameObject must still be set for replies to reach Unity.
        activity = ContextUtils.getCurrentActivity();;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> parameters = new HashMap<>();
                // These fields select the social login on the passport endpoint; platform_id
                // prefixes the user id, so user 42 becomes u8:42.
                parameters.put("method", "login_with_sns");
                parameters.put("social_type", "u8");
                parameters.put("platform_id", String.format("u8:%s", u8UserId));
                parameters.put("access_token", u8AccessToken);
                parameters.put("u8_app_id", u8AppId);

                // Base fields go in before signing, because the signature covers every entry the
                // map holds when it is computed.
                ObterexAccountWrapper.buildBaseParameters(parameters);

                String url = RuntimeConstantsUtils.getPassportClientEndpoint();

                Log.i("ObterexAccountWrapper", "ObterexAccountWrapper request url = " + url);
                // Only the parameter names are logged, not their values.
                Log.i("ObterexAccountWrapper", "ObterexAccountWrapper request params = " + parameters.keySet().toString());

                ObterexJsonRequest request = new ObterexJsonRequest(url, parameters, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("ObterexAccountWrapper", "ObterexAccountWrapper request callback response = " + response.toString());

                        try {
                            int status = response.getInt("status");
                            // Status 1 means success; any other value carries an error code that
                            // is mapped to a ObterexError.
                            if (status == 1) {
                                // A missing data object or fpid throws JSONException, which the
                                // outer catch reports as FailedToParseAccountResponse.
                                JSONObject data = response.getJSONObject("data");
                                // The login is recorded before any session field is read, so it
                                // stays recorded even when the later session_key lookup fails.
                                ObterexSdk.logUserLogin(data.getString("fpid"));
                                // save created ts
                                if (data.has("created_ts") && !"0".equals(data.getString("created_ts"))) {
                                    JSONObject info = new JSONObject();
                                    info.put("fpid", data.getString("fpid"));
                                    long ts = Long.parseLong(data.getString("created_ts"), 10);
                                    info.put("created_ts", ts);
                                    Log.i("ObterexAccountWrapper", "created_ts:" + info.toString());
                                    LocalStorageUtils.save(KEY_UID_CREATE_TS, info.toString());
                                }
                                // is_new is read only when present, so an absent field logs no new
                                // user.
                                if (data.has(KEY_IS_NEW_USER) && data.getBoolean(KEY_IS_NEW_USER)) {
                                    Log.i("ObterexAccountWrapper", "log new user");
                                    ObterexSdk.logNewUser(data.getString("fpid"));
                                }
                                // Unity gets a reduced session with only fpid and session_key; if
                                // either is missing a parse error goes out instead, after the
                                // login and creation time were already recorded.
                                JSONObject sessionJsonObj = new JSONObject();
                                try {
                                    sessionJsonObj.put("fpid", data.getString("fpid"));
                                    sessionJsonObj.put("session_key", data.getString("session_key"));

                                    Log.i("ObterexAccountWrapper", "login success sessionJsonObj = " + sessionJsonObj.toString());
                                    UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginSuccess", sessionJsonObj.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ObterexError error = ObterexError.FailedToParseAccountResponse;
                                    UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", error.toJsonString());
                                }

                            } else {
                                // Replies other than status 1 carry a numeric error that fromCode
                                // turns into the error sent to Unity; a missing error field falls
                                // to the outer catch.
                                int errorCode = response.getInt("error");
                                ObterexError error = ObterexError.fromCode(errorCode);

                                Log.i("ObterexAccountWrapper", "login error = " + error.toJsonString());
                                UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", error.toJsonString());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                            ObterexError error = ObterexError.FailedToParseAccountResponse;

                            Log.i("ObterexAccountWrapper", "login error = " + error.toJsonString());
                            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", error.toJsonString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        Log.i("ObterexAccountWrapper", "ObterexAccountWrapper FailedToConnectToAccountServer = " + error.toString());

                        // Every transport failure, whatever its cause, is reported to Unity as
                        // FailedToConnectToAccountServer.
                        ObterexError accountError = ObterexError.FailedToConnectToAccountServer;

                        Log.i("ObterexAccountWrapper", "login error = " + accountError.toJsonString());
                        UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", accountError.toJsonString());
                    }
                });

                Log.i("ObterexAccountWrapper", "makeSignatureV3(parameters):" +  makeSignatureV3(parameters));
                // The signature is attached as the auth value once all parameters are final;
                // NetworkUtils.add queues the request and the listeners above handle its outcome.
                request.setAuth(makeSignatureV3(parameters));
                NetworkUtils.add(request);
            }
        });


    }

    /**
     * Adds device and game fields to a request map in place. The language goes in only when the
     * caller has not set l, and imei and android_id only when the device reports them. origin_guid
     * is the MD5 of the Android id followed by the MAC address when one exists, so id "abc" and
     * MAC "m1" hash "abcm1"; without an Android id no origin_guid is added, even with a MAC.
     */
    public static void buildBaseParameters(Map<String, String> parameters) {
        Context context = ContextUtils.getCurrentActivity();

        if (!parameters.containsKey("l")) {
            parameters.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        }

        // device id info
        String imei = DeviceUtils.getDeviceId(context);
        if (imei != null) {
            parameters.put("imei", imei);
        }

        String androidId = DeviceUtils.getAndroidId(context);
        String macAddress = DeviceUtils.getMacAddress(context);
        String identity = null;

        if (androidId != null) {
            identity = androidId;

            if (macAddress != null) {
                identity += macAddress;
            }

            parameters.put("android_id", androidId);
        }

        if (identity != null) {
            parameters.put("origin_guid", DeviceUtils.md5(identity));
        }

        // game_id is always set, replacing any value the caller put in.
        parameters.put("game_id", ContextUtils.getGameId());

        // ask for a refreshable session when enabled
        if (ObterexSdk.accountSessionRefreshable) {
            parameters.put("session_refreshable", "true");
        }
    }

    /**
     * Joins the entries as key=value pairs separated by & in the order the map iterates, so the
     * signed text follows that order, and signs it with HMAC-SHA256 under the game key. A map
     * iterating a=1 then b=2 signs "a=1&b=2"; the result is "FP " plus the game id, a colon and
     * the signature, or null when the algorithm or key is rejected.
     */
    public static String makeSignatureV3(Map<String, String> parameters) {
        StringBuilder builder = new StringBuilder();
        Set<Map.Entry<String, String>> entrySet = parameters.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            // The separator goes before every pair but the first, so a single entry a=1 gives
            // "a=1" with no leading &.
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(entry.getKey()).append("=").append(entry.getValue());
        }

        String result = null;
        try {
            String encrypted = DeviceUtils.encryptHmacSha256(builder.toString(), ContextUtils.getGameKey());
            result = String.format("%s%s:%s", "FP ", ContextUtils.getGameId(), encrypted);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }

        return result;
    }
}
