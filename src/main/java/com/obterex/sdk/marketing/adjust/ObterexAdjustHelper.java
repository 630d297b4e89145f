package com.obterex.sdk.marketing.adjust;

import android.util.Log;

import com.adjust.Adjust;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

/**
 * Adjust attribution: started by preInit with the game's tokens; tracks the game's events, and
 * gives BI events the device's adid (BiBaseEvent creates an instance by reflection).
 */
public class ObterexAdjustHelper {
    private static final String LOG_TAG = ObterexAdjustHelper.class.getSimpleName();
    /** Set once the first-launch event has been tracked on this device. */
    private static final String KEY_FIRST_LAUNCH_TRACKED = "adjust_first_launch_event_tracked";

    private static ObterexAdjustHelper instance;

    /**
     * The constructor stays public and takes no arguments so that BiBaseEvent can create an
     * instance by reflection.
     */
    public ObterexAdjustHelper() {
    }

    /**
     * Start Adjust; the first-launch event is tracked once, on the first launch
     * @param appToken The game's Adjust app token
     * @param firstLaunchEventToken The event tracked on the first launch
     * @param trackerToken The default tracker
     */
    public static void preInit(String appToken, String firstLaunchEventToken, String trackerToken) {
        Adjust.start(ContextUtils.getCurrentActivity(), appToken, trackerToken);
        // The flag is written only after the event is handed to Adjust. Once it is set, later
        // launches never track the first-launch event again.
        if (!LocalStorageUtils.retrieveBoolean(KEY_FIRST_LAUNCH_TRACKED, false)) {
            Log.i(LOG_TAG, "First launch, tracking " + firstLaunchEventToken);
            Adjust.trackEvent(firstLaunchEventToken);
            LocalStorageUtils.save(KEY_FIRST_LAUNCH_TRACKED, true);
        }
    }

    /**
     * Get the helper instance
     * @return The helper instance
     */
    public static ObterexAdjustHelper getInstance() {
        if (instance == null) {
            instance = new ObterexAdjustHelper();
        }
        return instance;
    }

    /**
     * Track an event
     * @param eventToken The event's Adjust token
     */
    public void adjustTrackEvent(String eventToken) {
        Adjust.trackEvent(eventToken);
    }

    /**
     * Get the device's id at Adjust
     * @return The adid, null before preInit
     */
    public String getAdjustId() {
        return Adjust.getAdid();
    }
}
