/*
 * Loads the game's config set and keeps the last good copy in local storage, tagged with a meta ID
 * built from game ID, environment, config version and game version. When the stored meta ID
 * matches, loadConfig serves the cached copy at once and then refreshes it in the background
 * through asyncLoadConfig, which makes up to three attempts. Otherwise loadRemoteConfig fetches
 * the config and reports through the listener, falling back to any cache or the SDK default config
 * on a network error. Both request paths parse the response the same way, write the shared static
 * configSet and local storage, and sign the request with makeSignature.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.ObterexJsonRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and shared by every caller, so a later load overwrites configSet for
 * everyone reading it through getConfigSet.
 */
public class ConfigUtils {

    private static final String LOG_TAG = ConfigUtils.class.getSimpleName();

    /**
     * Local storage key under which the last parsed config set is saved as JSON text.
     */
    private static final String KEY_CONFIG = "config_set";
    /**
     * Local storage key for the meta ID saved next to the cached config; loadConfig compares it
     * with the current meta ID to decide whether the cache is still valid.
     */
    private static final String KEY_CONFIG_META_ID = "config_meta_id";

    /**
     * Local storage key for the first "ts" value received from the config server; saveAppInstallTS
     * writes it once and never overwrites it.
     */
    private static final String KEY_FPCS_APP_INSTALL_TS = "fp_fpcs_app_install_ts";

    /**
     * Last config parsed from cache, server or fallback; null until one of those succeeds.
     */
    private static JSONObject configSet;

    /**
     * Set by loadConfig before any request is sent, then saved by both response handlers so the
     * next loadConfig can match the cache.
     */
    private static String configMetaID = null;

    /**
     * Attempts left for the background refresh: loadConfig sets it to 3 and each asyncLoadConfig
     * decrements it before sending. A failure calls again only while it is nonzero, so the values
     * after each decrement are 2, 1 and 0, which makes three requests at most.
     */
    private static int asyncLoadConfigFlag = 0;

    /**
     * Each loadConfig call leads to exactly one of these callbacks; the background refresh never
     * calls the listener.
     */
    public interface OnLoadConfigListener {
        void onSuccess(JSONObject config);
        void onError(ObterexError error);
    }

    /**
     * Needs ContextUtils.initialize first, since local storage and the meta ID both read the
     * current activity and game ID.
     */
    public static void loadConfig(final OnLoadConfigListener listener) {

        boolean needReloadConfig = true;
        try {
            // Both cached values are needed: a config without a matching meta ID is treated as
            // stale.
            String configMetaIDRet = LocalStorageUtils.retrieve(KEY_CONFIG_META_ID, null);
            String configRet = LocalStorageUtils.retrieve(KEY_CONFIG, null);
            // Example: game "101", environment "prod", config version "4.0", game version "1.2.3"
            // give "101-prod-4.0-1.2.3", so changing any of these invalidates the cache.
            configMetaID = getConfigMetaID(ContextUtils.getGameId(), RuntimeConstantsUtils.getEnvironment(),
                    RuntimeConstantsUtils.getConfigVersion(),
                    DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity()));
            boolean sameConfigID = configMetaID != null && configMetaIDRet != null && configMetaID.equals(configMetaIDRet);

            if (configMetaID != null && configMetaIDRet != null && configRet != null && sameConfigID) {
                needReloadConfig = false;
                // A stored text that no longer parses throws JSONException before the listener is
                // called, so control falls through to a remote load.
                configSet = new JSONObject(configRet);
                listener.onSuccess(configSet);
                Log.i(LOG_TAG, "load config from cache success");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            needReloadConfig = true;
        }

        if (needReloadConfig) {
            loadRemoteConfig(listener);
        } else {
            // use cached config first, then async load remote config
            asyncLoadConfigFlag = 3;
            asyncLoadConfig();
        }

    }

    // only happen when got app_install_ts from fpcs
    private static void saveAppInstallTS(String ts) {

        String retTs = LocalStorageUtils.retrieve(KEY_FPCS_APP_INSTALL_TS, null);
        if (retTs == null && ts != null) {
            LocalStorageUtils.save(KEY_FPCS_APP_INSTALL_TS, ts);
        }

    }

    public static String getAppInstallTs() {

        return LocalStorageUtils.retrieve(KEY_FPCS_APP_INSTALL_TS, null);
    }

    /**
     * String.format prints a null part as "null", so the result is never null.
     */
    private static String getConfigMetaID(String gameID, String env, String ver, String game_ver) {
        return String.format("%s-%s-%s-%s", gameID, env, ver, game_ver);
    }

    /**
     * Sends one signed POST and reports exactly one result to the listener: the server config, the
     * cached or default config after a network error, or an error code.
     */
    private static void loadRemoteConfig(final OnLoadConfigListener listener) {
        final Activity activity = ContextUtils.getCurrentActivity();
        final String configVersion = RuntimeConstantsUtils.getConfigVersion();

        // These values are also the input of makeSignature, so adding or changing a key changes
        // the auth header the server checks.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("game_id", ContextUtils.getGameId());
        parameters.put("version", configVersion);
        parameters.put("environment", RuntimeConstantsUtils.getEnvironment());
        parameters.put("game_version", DeviceUtils.getGameVersionName(activity));
        parameters.put("android_id", DeviceUtils.getAndroidId(activity));
        parameters.put("device", "android");
        parameters.put("domain", "funsdk");
        Log.i(LOG_TAG, "Request for game config, parameters: " + parameters.toString());

        final String rumServiceUrl = RuntimeConstantsUtils.getConfigEndpoint();
        // Only used as a label in the monitoring event sent from the error handler.
        final String rumTargetUserId = parameters.toString();
        final String rumRequestId = UUID.randomUUID().toString();
        // Captured before the request is queued so the error handler can compute latency as
        // response time minus this value.
        final long rumRequestTs = System.currentTimeMillis();

        ObterexJsonRequest request = new ObterexJsonRequest(
                Request.Method.POST,
                rumServiceUrl,
                parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing "status" throws and ends in FailedToParseConfig; any value
                            // other than 1 gives InvalidConfigRequestData.
                            int status = response.getInt("status");
                            if (status == 1) {
                                // For config versions "3.0" and "4.0", config_set arrives as
                                // cipher text decrypted with the game key; any other version
                                // carries it as a plain JSON object.
                                if ("4.0".equals(configVersion) || "3.0".equals(configVersion)) {
                                    Log.i(LOG_TAG, "System.currentTimeMillis() = " + System.currentTimeMillis());
                                    if (response.has("ts")) {
                                        // Stored only if no value was saved before, so the first
                                        // response's value is kept for the life of the install.
                                        saveAppInstallTS(response.getString("ts"));

                                        // A "ts" that is not numeric makes getLong throw, which
                                        // ends in FailedToParseConfig; a value of zero or less is
                                        // replaced by the current time, e.g. 0 becomes
                                        // System.currentTimeMillis().
                                        long timestamp = response.getLong("ts");
                                        if (timestamp <= 0) {
                                            timestamp = System.currentTimeMillis();
                                        }
                                        SystemUtil.saveApkOpenTime(timestamp);
                                    }

                                    String cipherText = response.getString("config_set");
                                    String jsonText = DeviceUtils.decryptAES(cipherText, ContextUtils.getGameKey());
                                    configSet = new JSONObject(jsonText);
                                } else {
                                    configSet = response.getJSONObject("config_set");
                                }
                                // Saving the config and the current meta ID together lets the next
                                // loadConfig for the same build take the cache path.
                                LocalStorageUtils.save(KEY_CONFIG, configSet.toString());
                                LocalStorageUtils.save(KEY_CONFIG_META_ID, ConfigUtils.configMetaID);

                                listener.onSuccess(configSet);
                            } else {
                                Log.e(LOG_TAG, "Invalid configuration response: " + response);

                                listener.onError(ObterexError.InvalidConfigRequestData);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            listener.onError(ObterexError.FailedToParseConfig);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        long responseTs = System.currentTimeMillis();
                        // The cast to int holds as long as the wait stays under about 24 days of
                        // milliseconds.
                        int requestLatency = (int) (responseTs - rumRequestTs);
                        Bundle params = new Bundle();

                        params.putString("rumServiceName", "load_config");
                        params.putString("rumServiceUrl", rumServiceUrl);
                        params.putString("rumHttpStatus", "connect_error");
                        params.putInt("rumRequestLatency", requestLatency);
                        params.putInt("rumRequestSize", 0);
                        params.putInt("rumResponseSize", 0);
                        params.putString("rumTargetUserId", rumTargetUserId);
                        params.putString("rumRequestId", rumRequestId);
                        params.putString("rumGameServerId", "sdk");
                        params.putLong("rumRequestTs", rumRequestTs);
                        params.putLong("rumResponseTs", responseTs);

                        // Reports the failure as a "connect_error" event with zero sizes; the call
                        // goes through ObterexSdk.callApi by name rather than by a direct
                        // reference.
                        ObterexSdk.callApi("rum.traceServiceMonitoringWithBundle",
                                new Class[]{Bundle.class}, params);
                        // A cache is used here even when its meta ID does not match the current
                        // build, because it serves as the last resort after a network failure;
                        // without a cache, the config set by ObterexSdk.setDefaultConfig is used.
                        String localConfig = LocalStorageUtils.retrieve(KEY_CONFIG, ObterexSdk.defaultConfigString);
                        // Null only when nothing is cached and ObterexSdk.defaultConfigString is
                        // also null.
                        if (localConfig != null) {
                            try {
                                configSet = new JSONObject(localConfig);
                                listener.onSuccess(configSet);
                            } catch (JSONException e) {
                                e.printStackTrace();

                                listener.onError(ObterexError.FailedToConnectToConfigServer);
                            }
                        } else {
                            Log.e(LOG_TAG, "Can neither load config from server nor load config from local cache");

                            listener.onError(ObterexError.FailedToConnectToConfigServer);
                        }
                    }
                }

        );
        // The header must be set before the request is queued, because the queue may send it right
        // away.
        request.setAuth(makeSignature(parameters));
        NetworkUtils.add(request);
    }

    /**
     * Same signed request as loadRemoteConfig, but it only refreshes configSet and the cache; on a
     * bad status, a parse failure or a network error it calls itself again while attempts remain,
     * and otherwise gives up silently.
     */
    private static void asyncLoadConfig() {
        Log.i(LOG_TAG, "Async load config request asyncLoadConfigFlag = " + asyncLoadConfigFlag);
        // Decremented before sending so the retry check in the handlers sees the attempts left
        // after this one.
        asyncLoadConfigFlag--;

        final Activity activity = ContextUtils.getCurrentActivity();
        final String configVersion = RuntimeConstantsUtils.getConfigVersion();

        Map<String, String> parameters = new HashMap<>();
        parameters.put("game_id", ContextUtils.getGameId());
        parameters.put("version", configVersion);
        parameters.put("environment", RuntimeConstantsUtils.getEnvironment());
        parameters.put("game_version", DeviceUtils.getGameVersionName(activity));
        parameters.put("android_id", DeviceUtils.getAndroidId(activity));
        parameters.put("device", "android");
        parameters.put("domain", "funsdk");
        Log.i(LOG_TAG, "Request for game config, parameters: " + parameters.toString());

        String rumServiceUrl = RuntimeConstantsUtils.getConfigEndpoint();

        ObterexJsonRequest request = new ObterexJsonRequest(
                Request.Method.POST,
                rumServiceUrl,
                parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int status = response.getInt("status");
                            if (status == 1) {

                                if ("4.0".equals(configVersion) || "3.0".equals(configVersion)) {
                                    Log.i(LOG_TAG, "System.currentTimeMillis() = " + System.currentTimeMillis());
                                    if (response.has("ts")) {
                                        saveAppInstallTS(response.getString("ts"));

                                        long timestamp = response.getLong("ts");
                                        if (timestamp <= 0) {
                                            timestamp = System.currentTimeMillis();
                                        }
                                        SystemUtil.saveApkOpenTime(timestamp);
                                    }

                                    String cipherText = response.getString("config_set");
                                    String jsonText = DeviceUtils.decryptAES(cipherText, ContextUtils.getGameKey());
                                    configSet = new JSONObject(jsonText);
                                } else {
                                    configSet = response.getJSONObject("config_set");
                                }

                                // Replaces the cache with the fresh server copy so the next
                                // loadConfig for this build starts from it.
                                LocalStorageUtils.save(KEY_CONFIG, configSet.toString());
                                LocalStorageUtils.save(KEY_CONFIG_META_ID, ConfigUtils.configMetaID);

                                Log.i(LOG_TAG, "async config from server success");
                            } else {
                                Log.e(LOG_TAG, "Invalid configuration response: " + response);

                                // Retries on a non-success status as well as on transport errors.
                                if (asyncLoadConfigFlag != 0) {
                                    asyncLoadConfig();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            if (asyncLoadConfigFlag != 0) {
                                asyncLoadConfig();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e(LOG_TAG, "Can neither load config from server");

                        if (asyncLoadConfigFlag != 0) {
                            asyncLoadConfig();
                        }
                    }
                }
        );
        request.setAuth(makeSignature(parameters));
        NetworkUtils.add(request);
    }

    /**
     * Null until a load has succeeded from cache, server or fallback.
     */
    public static JSONObject getConfigSet() {
        return configSet;
    }

    /**
     * Concatenates the parameter values in sorted key order, each followed by "#", appends the
     * game key, and hashes the result with MD5. Example: {a:"1", b:"2"} with key "K" hashes
     * "1#2#K" and returns "FP <gameId>:<hash>". Keys sort by natural String order, so the header
     * does not depend on map iteration order.
     */
    public static String makeSignature(Map<String, String> parameters) {
        String signString = "";
        SortedSet<String> keySet = new TreeSet<String>(parameters.keySet());
        for (String key : keySet) {
            signString += parameters.get(key) + "#";
        }
        signString += ContextUtils.getGameKey();
        return "FP " + ContextUtils.getGameId() + ":" + DeviceUtils.md5(signString);
    }

}
