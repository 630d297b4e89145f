/*
 * Stand-in for Helpshift, the in-game support service: installed with the app's keys, it opens
 * its support screens (the conversation with support, the FAQs) as a plain dialog each.
 */
package com.helpshift;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class Helpshift {
    private static final String LOG_TAG = "Helpshift";

    private static String domain;
    private static String appId;

    public static void install(Activity activity, String apiKey, String domainName, String appId) {
        if (apiKey == null || apiKey.isEmpty()) {
            Log.e(LOG_TAG, "install refused: no api key");
            return;
        }
        Helpshift.domain = domainName;
        Helpshift.appId = appId;
        Log.i(LOG_TAG, "installed for " + appId + " at " + domainName);
    }

    public static void showConversation(Activity activity) {
        open(activity, "Conversation");
    }

    public static void showFAQs(Activity activity) {
        open(activity, "FAQs");
    }

    private static void open(Activity activity, String screen) {
        if (appId == null) {
            Log.e(LOG_TAG, "not installed, cannot open " + screen);
            return;
        }
        // A plain dialog here; the real Helpshift opens its own activity per screen.
        new AlertDialog.Builder(activity)
                .setTitle(screen)
                .setMessage(appId + " - " + domain)
                .setPositiveButton("Close", null)
                .show();
        Log.i(LOG_TAG, "opened " + screen);
    }
}
