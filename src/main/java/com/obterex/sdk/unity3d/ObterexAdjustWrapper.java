/*
 * Forwards tracking calls to ObterexAdjustHelper and logs each call's arguments first. preInit
 * passes the app, first-launch event and tracker tokens.
 */
package com.obterex.sdk.unity3d;

import android.util.Log;

import com.obterex.sdk.marketing.adjust.ObterexAdjustHelper;

public class ObterexAdjustWrapper {

    private static final String LOG_TAG = ObterexAdjustWrapper.class.getSimpleName();

    public static void adjustPreInit(String Apptoken, String firstLaunchEventToken, String trackerToken) {
        Log.i(LOG_TAG, "adjust wrapper preInit apptoken = " + Apptoken +
                " firstLaunchEventToken = " + firstLaunchEventToken +
                "trackerToken = " + trackerToken);
        ObterexAdjustHelper.preInit(Apptoken, firstLaunchEventToken, trackerToken);
    }

    public static void adjustTrackEvent(String eventToken) {
        Log.i(LOG_TAG, "adjust wrapper trace event token = " + eventToken);
        // Goes through the helper's getInstance(), whereas adjustPreInit calls preInit statically
        // on the class.
        ObterexAdjustHelper.getInstance().adjustTrackEvent(eventToken);
    }
}
