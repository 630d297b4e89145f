/*
 * Bridges Unity to ObterexSdk through static methods that either forward arguments or turn SDK
 * callbacks into UnitySendMessage calls. install registers push, marketing and deep-link
 * listeners, then installs the SDK with an environment setting. Each callback packs its values
 * into a JSON string, or passes a URL or error string, and sends it to the object named through
 * setGameObject, which should therefore be set before install. The remaining methods pass
 * endpoints, language, channel, config, user and payment events and activity lifecycle calls
 * straight through, with logUserInfoUpdate and logPayment first reshaping Unity's flat string
 * arguments.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexSdkWrapper {

    /**
     * Read each time a callback fires, so a later setGameObject redirects callbacks that were
     * registered earlier.
     */
    private static String gameObject;
    public static void setGameObject(String gameObjectName) {
        ObterexSdkWrapper.gameObject = gameObjectName;
    }

    public static void install(Activity activity, String gameId, String gameKey, String environment) {

        // The environment string is the only setting passed to install.
        Map<String, String> settings = new HashMap<>();
        settings.put("environment", environment);

        // All three listeners are registered before ObterexSdk.install is called.
        ObterexSdk.registerPushNotificationListener(new ObterexSdk.OnReceivePushNotificationListener() {
            @Override
            public void onReceivePushNotification(String channel, String message) {
                HashMap<String, String> notificationMap = new HashMap<String, String>();
                notificationMap.put("channel", channel);
                notificationMap.put("message", message);
                // Both values are strings, so Unity receives an object such as
                // {"channel":"c","message":"m"}; key order follows the HashMap and is not fixed.
                JSONObject notificationJsonObj = new JSONObject(notificationMap);
                UnityPlayer.UnitySendMessage(ObterexSdkWrapper.gameObject, "OnObterexSdkReceiveNotificationMessage", notificationJsonObj.toString());
            }

            @Override
            public void onPushRegisterReady(boolean isRegister, String pushToken) {
                // The map holds Object values so isRegister stays a JSON boolean, giving for
                // example {"isRegister":true,"pushToken":"t"} rather than a quoted "true".
                HashMap<String, Object> notificationMap = new HashMap<>();
                notificationMap.put("isRegister", isRegister);
                notificationMap.put("pushToken", pushToken);
                JSONObject notificationJsonObj = new JSONObject(notificationMap);
                Log.e("ObterexSdkWrapper" , "OnObterexPushRegisterReady:" + notificationJsonObj.toString());

                UnityPlayer.UnitySendMessage(ObterexSdkWrapper.gameObject, "OnObterexPushRegisterReady", notificationJsonObj.toString());
            }
        });

        ObterexSdk.registerMarketingListener(new ObterexSdk.OnReceiveMarketingMessageListener() {
            @Override
            public void onReceiveMarketingMessage(String channel, String label, String fpid) {
                HashMap<String, String> marketingMap = new HashMap<>();
                marketingMap.put("channel", channel);
                marketingMap.put("label", label);
                // When fpid is null the key is left out entirely, so the Unity side has to treat
                // fpid as optional.
                if (fpid != null) {
                    marketingMap.put("fpid", fpid);
                }
                JSONObject marketingJsonObj = new JSONObject(marketingMap);
                UnityPlayer.UnitySendMessage(ObterexSdkWrapper.gameObject, "OnObterexSdkReceiveMarketingMessage", marketingJsonObj.toString());
            }
        });

        ObterexSdk.registerDeepLinkURLListener(new ObterexSdk.OnReceiveDeepLinkURLListener() {
            @Override
            public void OnReceiveDeepLinkURL(String urlString) {
                // A null URL sends nothing to Unity.
                if (urlString != null) {
                    UnityPlayer.UnitySendMessage(ObterexSdkWrapper.gameObject, "OnObterexSdkReceiveDeepLinkURL", urlString);
                }
            }
        });

        ObterexSdk.install(
                activity,
                gameId,
                gameKey,
                settings,
                new ObterexSdk.OnInstallSdkListener() {
                    @Override
                    public void onSuccess() {
                        // UnitySendMessage needs a string argument, so success carries an empty
                        // one.
                        UnityPlayer.UnitySendMessage(ObterexSdkWrapper.gameObject, "OnObterexSdkInstallSuccess", "");
                    }

                    @Override
                    public void onError(ObterexError error) {
                        // The error reaches Unity as the JSON produced by
                        // ObterexError.toJsonString.
                        UnityPlayer.UnitySendMessage(ObterexSdkWrapper.gameObject, "OnObterexSdkInstallError", error.toJsonString());
                    }
                }
        );
    }

    /**
     * This setter and the two below log the domain, then forward it unchanged.
     */
    public static void setSDKConfigServerEndpoint(String endpointDomain) {
        Log.i("ObterexSdkWrapper", "setSDKConfigServerEndpoint endpointDomain = " + endpointDomain);
        ObterexSdk.setSDKConfigServerEndpoint(endpointDomain);
    }

    public static void setSDKPassportServerEndpoint(String EndpointDomain) {
        Log.i("ObterexSdkWrapper", "setSDKPassportServerEndpoint endpointDomain = " + EndpointDomain);
        ObterexSdk.setSDKPassportServerEndpoint(EndpointDomain);
    }

    public static void setSDKPaymentServerEndpoint(String EndpointDomain){
        Log.i("ObterexSdkWrapper", "setSDKPaymentServerEndpoint endpointDomain = " + EndpointDomain);
        ObterexSdk.setSDKPaymentServerEndpoint(EndpointDomain);
    }

    public static void setGameLanguage(int language) {
        Log.i("ObterexSdkWrapper", "setGameLanguage language code = " + language);
        // The int is an ordinal into ObterexLanguage, so the Unity side must keep the same enum
        // order. A value outside 0 to values().length-1 throws ArrayIndexOutOfBoundsException.
        ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.values()[language]);
    }

    public static void setGamePackageChannel(String packageChannel) {
        Log.i("ObterexSdkWrapper", "setGamePackageChannel package channel" + packageChannel);
        ObterexSdk.setGamePackageChannel(packageChannel);
    }

    public static void obterexSDKInit(String sdkConfigString, String configServerTsString) {
        Log.i("ObterexSdkWrapper", "obterexSDKInit sdkConfigString = " + sdkConfigString + " configServerTsString = " + configServerTsString);
        ObterexSdk.obterexSDKInit(sdkConfigString, configServerTsString);
    }

    public static void setDefaultConfig(String configString) {
        ObterexSdk.setDefaultConfig(configString);
    }

    public static boolean isSdkInstalled() {
        return ObterexSdk.isSdkInstalled();
    }

    public static void logUserLogin(String uid) {
        ObterexSdk.logUserLogin(uid);
    }

    public static void logNewUser(String uid) {
        ObterexSdk.logNewUser(uid);
    }

    public static void logUserLogout() {
        ObterexSdk.logUserLogout();
    }

    public static void logUserInfoUpdate(String serverId, String gameUserId, String gameUserName,
                                         String level, String vipLevel, boolean isPaidUser,
                                         String gameUserIdCreatedTs) {
        // Only non-empty strings are copied, under renamed keys: gameUserId becomes userId, level
        // becomes userLevel and vipLevel becomes userVipLevel. For example, serverId "s1", level
        // "" and isPaidUser true give {serverId=s1, isPaidUser=true}.
        Map<String, String> userInfo = new HashMap<>();
        if (serverId != null && !serverId.isEmpty()) {
            userInfo.put("serverId", serverId);
        }
        if (gameUserId != null && !gameUserId.isEmpty()) {
            userInfo.put("userId", gameUserId);
        }
        if (gameUserName != null && !gameUserName.isEmpty()) {
            userInfo.put("userName", gameUserName);
        }
        if (level != null && !level.isEmpty()) {
            userInfo.put("userLevel", level);
        }
        if (vipLevel != null && !vipLevel.isEmpty()) {
            userInfo.put("userVipLevel", vipLevel);
        }
        // A false flag is left out instead of being sent as "false".
        if (isPaidUser) {
            userInfo.put("isPaidUser", "true");
        }
        if (gameUserIdCreatedTs != null && !gameUserIdCreatedTs.isEmpty()) {
            userInfo.put("gameUserIdCreatedTs", gameUserIdCreatedTs);
        }

        ObterexSdk.logUserInfoUpdate(userInfo);
    }

    public static void logPayment(String productId, String transactionId, String throughCargo, String purchaseData) {
        try {
            // purchaseData must be a JSON object string; text such as "[1]" fails to parse, the
            // payment is then not logged at all, and only an error log records it.
            ObterexSdk.logPayment(productId, transactionId, throughCargo, new JSONObject(purchaseData));
        } catch (JSONException e) {
            Log.e("ObterexSdkWrapper", "logPayment purchaseData is not a JSON object: " + purchaseData);
        }
    }

    /**
     * Each lifecycle method forwards its activity to the matching ObterexSdk call with no other
     * work; they run only when the hosting activity's own callbacks invoke them.
     */
    public static void onStart(Activity activity) {
        ObterexSdk.onStart(activity);
    }

    public static void onResume(Activity activity) {
        ObterexSdk.onResume(activity);
    }

    public static void onPause(Activity activity) {
        ObterexSdk.onPause(activity);
    }

    public static void onStop(Activity activity) {
        ObterexSdk.onStop(activity);
    }

    public static void onDestroy(Activity activity) {
        ObterexSdk.onDestroy(activity);
    }

    /**
     * Request and result codes pass through unchanged, along with the result Intent.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ObterexSdk.onActivityResult(activity, requestCode, resultCode, data);
    }
}
