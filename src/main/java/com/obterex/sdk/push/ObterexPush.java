/*
 * Registration starts inside initialize(), on the current activity, and each callback reads
 * ObterexSdk.notificationListener when it fires, so a listener set later still gets later results.
 */
package com.obterex.sdk.push;

import android.util.Log;

import com.google.cloud.messaging.CloudMessaging;
import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONObject;

/**
 * Push module: when the SDK is installed it registers this device with Google's cloud messaging
 * for the config's sender_id, and hands the registration result and each push message received
 * to ObterexSdk.notificationListener.
 */
public class ObterexPush extends BaseModule {
    private static final String LOG_TAG = ObterexPush.class.getSimpleName();

    private static final ObterexPush instance = new ObterexPush();

    /**
     * @return The push module
     */
    public static ObterexPush getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject moduleConfig) throws Exception {
        this.moduleConfig = moduleConfig;
        // Set before registering and not cleared by onRegisterError, so the module counts as
        // initialized even when registration fails.
        moduleInitialized = true;
        // With no sender_id in the config, optString yields an empty string and registration is
        // still attempted.
        CloudMessaging.register(ContextUtils.getCurrentActivity(), moduleConfig.optString("sender_id"),
                new CloudMessaging.Listener() {
                    @Override
                    public void onRegistered(String token) {
                        Log.i(LOG_TAG, "Registered for push messages");
                        if (ObterexSdk.notificationListener != null) {
                            // The second argument is the token here but the error text on failure,
                            // so listeners must check the boolean first.
                            ObterexSdk.notificationListener.onPushRegisterReady(true, token);
                        }
                    }

                    @Override
                    public void onRegisterError(String error) {
                        Log.e(LOG_TAG, "Push registration failed: " + error);
                        if (ObterexSdk.notificationListener != null) {
                            ObterexSdk.notificationListener.onPushRegisterReady(false, error);
                        }
                    }

                    @Override
                    public void onMessage(String from, String message) {
                        Log.i(LOG_TAG, "Push message from " + from);
                        if (ObterexSdk.notificationListener != null) {
                            ObterexSdk.notificationListener.onReceivePushNotification(from, message);
                        }
                    }
                });
    }
}
