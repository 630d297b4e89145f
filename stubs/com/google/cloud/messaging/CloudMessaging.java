/*
 * Stand-in for Google's cloud messaging (push): registration gives the app a token for the sender
 * id, which the stand-in keeps, and the listener that registered gets the messages sent to that
 * token. Plain: a registration without a sender id fails, and a message arrives only when a test's
 * own call sends one.
 */
package com.google.cloud.messaging;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CloudMessaging {
    private static final String LOG_TAG = "CloudMessaging";

    /** Receives the registration result, then the messages sent to the token. */
    public interface Listener {
        void onRegistered(String token);

        void onRegisterError(String error);

        void onMessage(String from, String message);
    }

    /** Tokens by app package and sender id. */
    private static final Map<String, String> tokens = new HashMap<String, String>();
    /** Registered listeners by token. */
    private static final Map<String, Listener> listeners = new HashMap<String, Listener>();

    /** Registers the app for the sender's messages; the token or the error goes to the listener. */
    public static void register(Context context, String senderId, Listener listener) {
        if (senderId == null || senderId.isEmpty()) {
            Log.e(LOG_TAG, "register: INVALID_SENDER");
            listener.onRegisterError("INVALID_SENDER");
            return;
        }
        String token;
        synchronized (tokens) {
            String key = context.getPackageName() + "/" + senderId;
            token = tokens.get(key);
            if (token == null) {
                token = UUID.randomUUID().toString();
                tokens.put(key, token);
            }
            listeners.put(token, listener);
        }
        Log.i(LOG_TAG, "registered " + context.getPackageName() + " for sender " + senderId);
        listener.onRegistered(token);
    }

    /** Test call: sends a message to the app registered with the token; false when none is. */
    public static boolean send(String token, String from, String message) {
        Listener listener;
        synchronized (tokens) {
            listener = listeners.get(token);
        }
        if (listener == null) {
            return false;
        }
        listener.onMessage(from, message);
        return true;
    }
}
