/*
 * Singleton RUM module that owns the event queue and routes traced events into it.
 * setRUMDefaultConfig builds the queue from direct arguments and marks RUM as preset. Otherwise
 * initialize builds it from a JSON config, and initialize also seeds the network snapshot and the
 * sampler. traceEvent filters events through RumSampler before queueing them. The lifecycle
 * callbacks save the queue to storage on pause, restore it on resume and force an upload on stop.
 */
package com.obterex.sdk.rum;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.rum.events.RumAppBackgroundEvent;
import com.obterex.sdk.rum.events.RumAppForegroundEvent;
import com.obterex.sdk.rum.events.RumAppNetworkSwitchEvent;
import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.rum.events.RumServiceMonitoringEvent;
import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONObject;

public class ObterexRum extends BaseModule {
    private static final String LOG_TAG = ObterexRum.class.getSimpleName();
    /**
     * Created once in the static block, so getInstance returns the same object to every caller,
     * including NetworkChangeReceiver.
     */
    private static final ObterexRum instance;
    /**
     * True only after setRUMDefaultConfig received non-null appId, secretKey and appTag; it makes
     * initialize keep that queue instead of building one from JSON.
     */
    private boolean isRUMInit;
    private RumEventQueue eventQueue;

    static {
        instance = new ObterexRum();
        instance.isRUMInit = false;
    }

    public static ObterexRum getInstance() {
        return instance;
    }

    public void setRUMDefaultConfig(Activity currentActivity, String appId, String secretKey, String appTag, String rumVersion, String rumUrl, int cacheThreshold) {
        // Also registers the rum module with the SDK; a failure there is printed and does not stop
        // the queue setup below.
        ContextUtils.initialize(currentActivity, null, null);
        try {
            BaseModule rumModule = ObterexSdk.getModuleByName("rum");
            ObterexSdk.enabledModules.put("rum", rumModule);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If any of the three credentials is null, no queue is created here and initialize later
        // reads the settings from the JSON config.
        if (appId != null && secretKey != null && appTag != null) {
            this.isRUMInit = true;
            this.eventQueue = new RumEventQueue(appId, appTag, secretKey, rumVersion, rumUrl, cacheThreshold);
        }
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // moduleInitialized is set only at the end of the try, so a failed attempt leaves it
        // false.
        if (!isModuleInitialized()) {

            try {
                if (!this.isRUMInit) {
                    // getString throws when a key is missing, which jumps to the catch and skips
                    // building the queue and the sampler setup.
                    String appId = config.getString("rum_app_id");
                    String appTag = config.getString("rum_app_tag");
                    String secretKey = config.getString("rum_app_key");
                    String rumVersion = config.getString("rum_version");
                    String url = config.getString("log_server_url");
                    // With the default threshold of 1, the queue uploads each event as soon as it
                    // is added.
                    int cacheThreshold = 1;
                    if (config.has("cache_threshold")) {
                        cacheThreshold = config.getInt("cache_threshold");
                    }
                    this.eventQueue = new RumEventQueue(appId, appTag, secretKey, rumVersion, url, cacheThreshold);
                }
                NetworkChangeReceiver.initialize(ContextUtils.getCurrentActivity());
                JSONObject sampling = config.optJSONObject("sampling");
                RumSampler.getInstance().initialize(sampling);
                moduleConfig = config;
                moduleInitialized = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "RUM module initialize failed");
            }
        }
    }

    public void flush() {
        eventQueue.forceFlush();
    }

    public void traceEvent(RumBaseEvent event) {
        // Events are dropped when no queue exists yet or when the sampler rejects them.
        if(eventQueue!=null && RumSampler.getInstance().isEventShouldBeSent(event)) {
            eventQueue.add(event);
        }
    }

    public void traceServiceMonitoringWithBundle(Bundle bundle) {
        Log.i(LOG_TAG, "ObterexRum traceServiceMonitoringWithBundle bundle = " + bundle);
        String serviceName = bundle.getString("rumServiceName");
        String httpUrl = bundle.getString("rumServiceUrl");
        String httpStatus = bundle.getString("rumHttpStatus");
        // Bundle.getInt and getLong return 0 for absent keys and getString returns null, so
        // missing fields arrive as zero or null.
        int httpLatency = bundle.getInt("rumRequestLatency");
        int requestSize = bundle.getInt("rumRequestSize");
        int responseSize = bundle.getInt("rumResponseSize");
        String targetUserId = bundle.getString("rumTargetUserId");
        String requestId = bundle.getString("rumRequestId");
        String gameserverId = bundle.getString("rumGameServerId");
        long requestTs = bundle.getLong("rumRequestTs");
        long receivedTs = bundle.getLong("rumResponseTs");
        traceServiceMonitoring(serviceName, httpUrl, httpStatus, httpLatency, requestSize, responseSize, targetUserId, requestId, gameserverId, requestTs, receivedTs);
    }

    public void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus, int httpLatency, int requestSize, int responseSize) {
        new RumServiceMonitoringEvent(serviceName, httpUrl, httpStatus, httpLatency, requestSize, responseSize).trace();
    }

    public void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus, int httpLatency, int requestSize, int responseSize, String targetUserId, String requestId, String gameserverId, long requestTs, long receivedTs) {
        if (!ObterexSdk.isSdkInstalled()) {
        }
        new RumServiceMonitoringEvent(serviceName, httpUrl, httpStatus, httpLatency, requestSize, responseSize, targetUserId, requestId, gameserverId, requestTs, receivedTs).trace();
    }

    public void onNetworkChange(String oldValue, String newValue) {
        Log.i(LOG_TAG, "Network changed: " + oldValue + "-->" + newValue);
        new RumAppNetworkSwitchEvent(oldValue, newValue).trace();
    }

    @Override
    public void onPause() {
        // Skipped entirely before a queue exists; otherwise pending events are written to local
        // storage and the in-memory queue is emptied.
        if (this.eventQueue != null) {
            new RumAppBackgroundEvent().trace();
            this.eventQueue.save();
        }
    }

    @Override
    public void onResume() {
        if (this.eventQueue != null) {
            this.eventQueue.restore();
            new RumAppForegroundEvent().trace();
        }
    }

    @Override
    public void onStop() {
        if (this.eventQueue != null) {
            flush();
        }
    }
}
