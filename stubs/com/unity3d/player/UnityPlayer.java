/*
 * Stand-in for the Unity engine's UnityPlayer: the game's activity and the message channel back
 * to the game's scripts. It only logs each message, so a run shows what the game receives.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** The activity hosting the game, set by the host. */
    public static Activity currentActivity;
    /** Every message sent to the game, as "gameObject.method(message)", in order. */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only recorded here; Unity calls the script method.
        String line = gameObject + "." + method + "(" + message + ")";
        synchronized (messages) {
            messages.add(line);
        }
        Log.i("UnityPlayer", line);
    }
}
