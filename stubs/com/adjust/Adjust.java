/*
 * Stand-in for Adjust, the attribution service: started with the app token and default tracker,
 * it gives the device an adid and keeps the event tokens it is given, in memory.
 */
package com.adjust;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Adjust {
    private static final String LOG_TAG = "Adjust";

    private static String adid;
    /** The event tokens tracked, in order. */
    public static final List<String> trackedEvents = new ArrayList<String>();

    /** Starts attribution for the app; the device's adid is known from then on. */
    public static void start(Context context, String appToken, String defaultTracker) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Derived locally here; the real Adjust receives the adid from its servers later.
        adid = UUID.nameUUIDFromBytes((androidId + appToken).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        Log.i(LOG_TAG, "started, app token " + appToken + ", tracker " + defaultTracker + ", adid " + adid);
    }

    public static void trackEvent(String eventToken) {
        if (adid == null) {
            Log.w(LOG_TAG, "not started, event dropped: " + eventToken);
            return;
        }
        synchronized (trackedEvents) {
            trackedEvents.add(eventToken);
        }
        Log.i(LOG_TAG, "event tracked: " + eventToken);
    }

    /** The device's id at Adjust, null until started. */
    public static String getAdid() {
        return adid;
    }
}
