/*
 * Wraps one private SharedPreferences file named PREF_NAME, opened through ContextUtils' current
 * activity on every call, so every method needs that activity set. Writes use commit, which blocks
 * until the data is stored. The typed getters return the given default when the key is missing or
 * holds another type, because ClassCastException is caught. On top of these it keeps a stable GUID
 * and a first-launch marker, and stores serialized objects as Base64 strings.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LocalStorageUtils {

    private static final String PREF_NAME = "com.obterex.sdk";

    public static final String KEY_SESSION_TS = "fp_session_ts";

    private static final String KEY_GUID = "guid";

    public static final String GOOGLE_GMC_PUSH_TOKEN_CAFFINE = "google_gmc_push_token";

    public static final String KEY_UID_CREATE_TS = "created_ts";

    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_FIRST_LAUNCH_TS = "first_launch_ts";

    /**
     * Only String, Long, Integer, Boolean and Float are stored; any other type, or null, writes
     * nothing, though commit still runs.
     */
    public static void save(String key, Object value) {
        SharedPreferences settings = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        }
        editor.commit();
    }

    /**
     * Returns defRet both when the key is missing and when it holds a non-string value.
     */
    public static String retrieve(String key, String defRet) {
        String result = defRet;
        SharedPreferences sp = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            result = sp.getString(key, defRet);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static long retrieveLong(String key, long defRet) {
        long result = defRet;
        SharedPreferences sp = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            result = sp.getLong(key, defRet);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static float retrieveFloat(String key, float defRet) {
        float result = defRet;
        SharedPreferences sp = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            result = sp.getFloat(key, defRet);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean retrieveBoolean(String key, boolean defRet) {
        boolean result = defRet;
        SharedPreferences sp = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            result = sp.getBoolean(key, defRet);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void wipe(String key) {
        SharedPreferences settings = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * The first call fixes the GUID: the MD5 of androidId, or a random UUID when androidId is
     * null. Later calls return the stored value even if a different androidId is passed.
     */
    public static String retrieveOrCreateGuid(String androidId) {
        String guid = retrieve(KEY_GUID, null);
        if (guid == null) {
            if (androidId != null) {
                guid = DeviceUtils.md5(androidId);
            } else {
                guid = DeviceUtils.createUuid();
            }
            save(KEY_GUID, guid);
        }
        return guid;
    }

    /**
     * The timestamp is written before the flag is cleared, so isFirstLaunch turns false only after
     * a timestamp exists.
     */
    public static void saveFirstLaunchIfNeed() {
        if (isFirstLaunch()) {
            save(KEY_FIRST_LAUNCH_TS, System.currentTimeMillis());
            save(KEY_FIRST_LAUNCH, false);
        }
    }

    /**
     * Reads true until saveFirstLaunchIfNeed has run once.
     */
    public static boolean isFirstLaunch() {
        return retrieveBoolean(KEY_FIRST_LAUNCH, true);
    }

    /**
     * Returns 0 until saveFirstLaunchIfNeed has recorded the first launch.
     */
    public static long getFirstLaunchTs() {
        return retrieveLong(KEY_FIRST_LAUNCH_TS, 0);
    }

    /**
     * The object must be Java-serializable; any failure is printed and nothing is saved.
     */
    public static void writeObject(String key, Object object) {

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(baos);
            os.writeObject(object);

            // Base64.DEFAULT may insert line breaks; readObject decodes with the same flag, so the
            // two must stay matched.
            byte[] b = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
            LocalStorageUtils.save(key, new String(b));

            os.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null when the key is missing or the stored text cannot be decoded or deserialized.
     */
    public static Object readObject(String key) {
        Object object = null;

        try {
            String encoded = retrieve(key, null);
            if (encoded != null) {
                byte[] b = Base64.decode(encoded.getBytes(), Base64.DEFAULT);

                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                ObjectInputStream is = new ObjectInputStream(bais);
                object = is.readObject();
                is.close();
                bais.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Behaves like retrieve with a null default.
     */
    public static String getSubscriptionLocalSave(String key) {
        String result = null;
        SharedPreferences settings = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            result = settings.getString(key, null);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void saveSubscriptionToLocal(String key, String jsonSubscription) {
        SharedPreferences settings = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, jsonSubscription);
        editor.commit();
    }

    /**
     * Unlike the typed getters, this catches any exception, not only ClassCastException.
     */
    public static String getGoogleGmcPushTokenCaffine() {
        String result = null;
        SharedPreferences settings = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            result = settings.getString(GOOGLE_GMC_PUSH_TOKEN_CAFFINE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void clearGooglePushTokenCaffine() {
        SharedPreferences settings = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        // Writes an empty string instead of removing the key, so the getter returns "" afterwards
        // rather than null.
        editor.putString(GOOGLE_GMC_PUSH_TOKEN_CAFFINE, "");
        editor.commit();
    }
}
