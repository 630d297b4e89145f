/*
 * Builds one analytics event as two JSON objects. The first is an envelope of attributes: event
 * name, app tag, loop id, timestamps, session and user id. The second is a properties object
 * filled with device, user, locale and install context. Every lookup runs inside the constructor,
 * so an event records the state at the moment it was created. Subclasses call the constructor with
 * a name and an EventTag, then add their own fields to properties. trace passes the event to the
 * BI singleton, and toString nests properties under the envelope to produce the serialized form.
 */
package com.obterex.sdk.bi.events;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.BiEventQueue;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ConfigUtils;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * BI SDK base event for all The Events.
 *
 */

public class BiBaseEvent {

    private static final String LOG_TAG = BiBaseEvent.class.getSimpleName();

    protected String eventName;
    /**
     * Top-level envelope fields; toString later inserts the properties object into it under the
     * key "properties".
     */
    protected JSONObject attributes;
    /**
     * Device, user and event-specific fields; subclasses add to it after super returns.
     */
    protected JSONObject properties;
    protected EventTag eventTag;

    /**
     * Reads the current activity and user once. With no user, every user-derived value is null and
     * the fallbacks below apply, such as the stored server id and level, or the literal "null"
     * user id.
     */
    public BiBaseEvent(String event, EventTag eventTag){
        eventName = event;
        this.eventTag = eventTag;
        Activity activity = ContextUtils.getCurrentActivity();
        UserInfo userInfo = ContextUtils.getCurrentUser();
        String userId = (userInfo == null ? null : userInfo.getUid());
        String gameServerId = (userInfo == null ? null : userInfo.getGameServerId());
        String level = (userInfo == null ? null : userInfo.getLevel());
        String vipLevel = (userInfo == null ? null : userInfo.getVipLevel());
        String gameUserId = (userInfo == null ? null : userInfo.getGameUserId());
        String userIdCreateTs = (userInfo == null ? null : userInfo.getUidCreateTs());
        String gameUserIdCreateTs = (userInfo == null ? null : userInfo.getGameUserIdCreatedTs());
        String gameVersionName = DeviceUtils.getGameVersionName(activity);
        int gameVersionCode = DeviceUtils.getGameVersionCode(activity);
        // Joins name and code, so name "1.4" with code 27 gives "1.4.27"; a null name gives
        // "null.27".
        String appVersion = gameVersionName + "." + gameVersionCode;

        attributes = new JSONObject();
        properties = new JSONObject();
        try {
            attributes.put("event", eventName);
            attributes.put("app_id", BiEventQueue.getAppTag());
            attributes.put("data_version", BiEventQueue.getDataVersion());
            // loop ids wrap back to 1 after 30
            if (eventTag == EventTag.Core) {
                if (ObterexBi.getInstance().kpiLoopId > ObterexBi.getInstance().MAX_LOOP_ID) {
                    ObterexBi.getInstance().kpiLoopId = 1;
                }
                attributes.put("loop_id", ObterexBi.getInstance().kpiLoopId);
            } else if (eventTag == EventTag.Custom) {
                if (ObterexBi.getInstance().customLoopId > ObterexBi.getInstance().MAX_LOOP_ID) {
                    ObterexBi.getInstance().customLoopId = 1;
                }
                attributes.put("loop_id", ObterexBi.getInstance().customLoopId);
            }
            long appLiveTimeMilliSecond = SystemUtil.getAppLiveTime();
            Log.i(LOG_TAG, "bi base event ts :"+appLiveTimeMilliSecond);
            // A positive app-live time is stored as a number. Otherwise the else branch always
            // stores the local clock as a string and marks it with ts_from, so ts can arrive as
            // either type.
            if (appLiveTimeMilliSecond > 0) {
                //长参数
                attributes.put("ts", appLiveTimeMilliSecond);
                attributes.put("event_ts", appLiveTimeMilliSecond);

            }else {
                //获取系统时间
                attributes.put("ts", appLiveTimeMilliSecond > 0 ? appLiveTimeMilliSecond : System.currentTimeMillis()+"");
                attributes.put("event_ts",appLiveTimeMilliSecond > 0 ? appLiveTimeMilliSecond : System.currentTimeMillis()+"");
                attributes.put("ts_from", "from_local");
            }
            attributes.put("session_id", ContextUtils.getSessionId());

            // A missing or empty id is sent as the string "null" rather than left out.
            if (userId != null && !userId.isEmpty()) {
                attributes.put("user_id", userId);
            } else {
                attributes.put("user_id", "null");
            }
            properties.put("android_id", DeviceUtils.getAndroidId(activity));
            properties.put("device", DeviceUtils.getDeviceName());
            if (ObterexBi.getInstance().getGooglePlayAdId() != null) {
                properties.put("gaid", ObterexBi.getInstance().getGooglePlayAdId());
            }

            // Without a server id from the user, the last value saved under this storage key is
            // used; with neither, the key is left out. Level and vip level below follow the same
            // pattern.
            if (gameServerId != null) {
                properties.put("gameserver_id", gameServerId);
            } else {
                String recentlyServerId = LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_SERVERID", null);
                if (recentlyServerId != null) {
                    properties.put("gameserver_id",recentlyServerId);
                }
            }

            if (level != null) {
                properties.put("level", level);
            } else {
                String recentlyLevel =  LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_LEVEL", null);
                if (recentlyLevel != null) {
                    properties.put("level",recentlyLevel);
                }
            }
            if (vipLevel != null) {
                properties.put("vip_level", vipLevel);
            } else {
                String recentlyVipLevel = LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_VIPLEVEL",null);
                if (recentlyVipLevel != null) {
                    properties.put("vip_level",recentlyVipLevel);
                }
            }

            float cpuRate = DeviceUtils.getProcessCpuRate();
            // A rate of exactly 0 is sent as an empty string instead of a number.
            if (cpuRate != 0f) {
                properties.put("cpu_rate", cpuRate);
            } else {
                properties.put("cpu_rate", "");
            }
            String memorySize = DeviceUtils.getSystemAvaialbeMemorySize();
            if (memorySize != null) {
                properties.put("available_memory", memorySize);
            }

            properties.put("app_version", appVersion);
            properties.put("os", DeviceUtils.getOsName());
            properties.put("os_version", DeviceUtils.getOsVersion());
            properties.put("ip", ContextUtils.getExternalIp());
            // The language code set by the game takes precedence over the runtime default.
            if(ObterexSdk.gameLanguageCode != null){
                properties.put("lang", ObterexSdk.gameLanguageCode);
            }else {
                properties.put("lang", RuntimeConstantsUtils.getLanguageCode());
            }

            properties.put("device_lang", DeviceUtils.getLanguage(Locale.getDefault()));
            properties.put("install_source", ObterexBi.getInstance().getInstallSource());
            // Put without a null check; org.json's put with a null value removes the key, so a
            // missing id leaves game_user_id absent.
            properties.put("game_user_id", gameUserId);
            String cacheAppInstallTs = ConfigUtils.getAppInstallTs();
            if (cacheAppInstallTs != null) {
                properties.put("app_install_ts", cacheAppInstallTs);
            }
            // The stored entry is JSON text. When it has an fpid key, its created_ts field
            // replaces the user's creation time, and that value is sent as both fpid_create_ts and
            // install_ts. Malformed JSON, or fpid without created_ts, throws JSONException and
            // skips every property after this point.
            String createTsJson = LocalStorageUtils.retrieve("created_ts",null);
            Log.i(LOG_TAG,"BIBaseEvent createTsJson = "+createTsJson);
            if (!TextUtils.isEmpty(createTsJson)) {
                JSONObject createTsJsonObj = new JSONObject(createTsJson);
                if (createTsJsonObj.has("fpid")) {
                    userIdCreateTs = createTsJsonObj.getString("created_ts");
                }
                Log.i(LOG_TAG,"userIdCreateTs:"+userIdCreateTs);
                properties.put("fpid_create_ts", userIdCreateTs);
                properties.put("install_ts",userIdCreateTs);
            } else {
                // With nothing stored, install_ts falls back to the game user's creation time,
                // then to an empty string.
                if(gameUserIdCreateTs != null)
                    properties.put("install_ts",gameUserIdCreateTs);
                else properties.put("install_ts","");
            }
            String timeZone = DeviceUtils.getCurrentTimeZone();
            if (timeZone  != null) {
                properties.put("time_zone", timeZone);
            }
            // The Adjust helper is loaded by name, so this class works when that module is not
            // bundled. Each listed reflection failure is only logged; adid then stays null and the
            // key is left out.
            String adid = null;
            try {
                Class classz = Class.forName("com.obterex.sdk.marketing.adjust.ObterexAdjustHelper");
                Object object = classz.newInstance();
                Method getadjustId = classz.getMethod("getAdjustId");
                adid = (String)getadjustId.invoke(object);
            } catch (ClassNotFoundException e) {
                Log.e(LOG_TAG, "ADJUST module not support(ClassNotFoundException)");
            } catch (NoSuchMethodException e) {
                Log.e(LOG_TAG, "ADJUST module not support(NoSuchMethodException)");
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "ADJUST module not support(IllegalAccessException)");
            } catch (InvocationTargetException e) {
                Log.e(LOG_TAG, "ADJUST module not support(InvocationTargetException)");
            } catch (InstantiationException e) {
                Log.e(LOG_TAG, "ADJUST module not support(InstantiationException)");
            }
            if (adid != null) {
                properties.put("adid", adid);
            }

            String packageChannel = ObterexSdk.getPackageChannel();
            if (packageChannel != null) {
                properties.put("package_channel", packageChannel);
            }

            String deviceId = DeviceUtils.getDeviceId(activity);
            if (deviceId != null) {
                properties.put("imei", deviceId);
            }

            String sdkVersion = ObterexSdk.getSdkVersion();
            if (sdkVersion != null) {
                properties.put("sdk_version", sdkVersion);
            }

            String uuid = DeviceUtils.getDeviceUUID(activity);
            // A null or empty UUID both produce an empty device_id.
            if (uuid != null && !TextUtils.isEmpty(uuid)) {
                properties.put("device_id", uuid);
            } else {
                properties.put("device_id", "");
            }

        } catch (JSONException e) {
            // The event keeps whatever was put before the failing step; construction itself still
            // succeeds.
            e.printStackTrace();
        }
    }

    /**
     * Logs the event's name, not its payload (it carries device and user ids), then hands this
     * event to the BI instance for sending.
     */
    public void trace() {
        Log.i(LOG_TAG, "BI Trace event: " + eventName);
        ObterexBi.getInstance().traceEvent(this);
    }

    /**
     * Returns the live object rather than a copy, so changes made by callers alter what toString
     * later serializes.
     */
    public JSONObject getAttributes() {
        return attributes;
    }

    /**
     * Also returned without copying; subclass constructors add their fields to this same object.
     */
    public JSONObject getProperties() {
        return properties;
    }

    public EventTag getEventTag() {
        return eventTag;
    }

    /**
     * Serializes by putting properties into attributes, which mutates attributes. A second call
     * overwrites the same key, so repeated calls give the same shape,
     * {"event":...,"properties":{...}}. An empty string is returned if the put fails.
     */
    public String toString() {
        try {
            attributes.put("properties", properties);
            return attributes.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
