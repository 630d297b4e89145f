/*
 * Builds the JSON shared by every RUM event: attributes hold app, event, device and session
 * identity with a timestamp, and properties hold app version, device, OS and IP. Subclasses add
 * their own properties after this constructor runs. trace hands the finished event to the RUM
 * singleton, and toString nests the properties inside the attributes.
 */
package com.obterex.sdk.rum.events;

import android.app.Activity;
import android.util.Log;

import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.rum.RumEventQueue;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RumBaseEvent {
    private static final String LOG_TAG = RumBaseEvent.class.getSimpleName();
    protected String eventName;
    protected JSONObject attributes;
    protected JSONObject properties;

    public RumBaseEvent(String eventName) {
        this.eventName = eventName;
        Activity currentActivity = ContextUtils.getCurrentActivity();
        UserInfo currentUser = ContextUtils.getCurrentUser();
        String userId = (currentUser == null) ? null : currentUser.getUid();
        // The app version is the version name and code joined by a dot, so name 1.2 and code 34
        // give "1.2.34".
        String gameVersion = "" + DeviceUtils.getGameVersionName(currentActivity) + "." + DeviceUtils.getGameVersionCode(currentActivity);

        attributes = new JSONObject();
        properties = new JSONObject();

        try {
            attributes.put("app_id", RumEventQueue.getAppId());
            attributes.put("data_version", RumEventQueue.getRumVersion());
            attributes.put("event", eventName);
            attributes.put("rum_id", DeviceUtils.getAndroidId(currentActivity));
            long ts = SystemUtil.getAppLiveTime();
            Log.i(LOG_TAG, "rum base event ts :" + ts);
            // A positive app live time goes in as a number; otherwise the wall clock goes in as a
            // string with ts_from set to from_local, so readers must accept both forms.
            if (ts > 0) {
                attributes.put("ts", ts);
            } else {
                ts = ts > 0 ? ts : System.currentTimeMillis();
                attributes.put("ts", "" + ts);
                attributes.put("ts_from","from_local");
            }

            // session_id and user_id are left out when unknown, so optString reads them back as
            // empty strings.
            if (ContextUtils.getSessionId() != null)
                attributes.put("session_id", ContextUtils.getSessionId());
            if (userId != null)
                attributes.put("user_id", userId);

            properties.put("app_version", gameVersion);
            properties.put("device", DeviceUtils.getDeviceName());
            properties.put("os", DeviceUtils.getOsName());
            properties.put("os_version", DeviceUtils.getOsVersion());
            properties.put("ip", ContextUtils.getExternalIp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void trace() {
        Log.i(LOG_TAG, "RUM Trace event: "+eventName);
        ObterexRum.getInstance().traceEvent(this);
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public JSONObject getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        String result = "";
        try {
            // Writes properties into attributes itself, so after the first call the event's
            // attributes keep a properties key.
            attributes.put("properties",properties);
            result = attributes.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
