/*
 * Turns SDK lifecycle, user, payment and trace calls into BI events and routes the queued strings
 * into one BiEventQueue held by a single shared instance. initialize reads the app tag, key, data
 * version, server URL and optional cache threshold from the module config, creates the queue and
 * starts a background lookup of the advertising ID. Until initialize succeeds the queue is null,
 * and the methods here that check it do nothing. Pause moves queued events to local storage and
 * resume restores them; stop traces a session end and forces a flush. kpiLoopId or customLoopId is
 * incremented before each KPI/finance or custom event is traced.
 */
package com.obterex.sdk.bi;

import android.content.Context;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.BiCustomEvent;
import com.obterex.sdk.bi.events.BiFinancePaymentEvent;
import com.obterex.sdk.bi.events.BiFinanceTransactionEvent;
import com.obterex.sdk.bi.events.BiKpiNewUserEvent;
import com.obterex.sdk.bi.events.BiKpiPaymentEvent;
import com.obterex.sdk.bi.events.BiKpiSessionEndEvent;
import com.obterex.sdk.bi.events.BiKpiSessionStartEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexBi extends BaseModule {
    private static final String LOG_TAG = ObterexBi.class.getSimpleName();

    /**
     * Eagerly created instance returned by getInstance.
     */
    private static final ObterexBi instance = new ObterexBi();

    private BiEventQueue eventQueue;

    public static final String KEY_GOOGLE_PLAY_AD_ID = "OBTEREX_BI_GOOGLE_PLAY_AD_ID";

    private String installSource;

    private String googlePlayAdId;

    public int kpiLoopId = 0;
    public int customLoopId = 0;
    public final int MAX_LOOP_ID = 30;

    public static ObterexBi getInstance() {
        return instance;
    }

    public void setInstallSource(String installSource) {
        this.installSource = installSource;
    }

    @Override
    public void initialize(JSONObject moduleConfig) throws Exception {
        // A second call returns at once, so config passed after the first successful initialize is
        // ignored.
        if (isModuleInitialized())
            return;

        // A missing required key throws JSONException before the queue is created. The exception
        // is caught below and the module stays uninitialized.
        try {
            String appTag = moduleConfig.getString("bi_app_tag");
            String appKey = moduleConfig.getString("bi_app_key");
            String dataVersion = moduleConfig.getString("data_version");
            String logServerUrl = moduleConfig.getString("log_server_url");
            // Defaults to 1, which makes the queue flush each event as soon as it is added.
            int cacheThreshold = 1;
            if (moduleConfig.has("cache_threshold"))
                cacheThreshold = moduleConfig.getInt("cache_threshold");

            // Started before the queue exists; the lookup runs on its own thread, so initialize
            // does not wait for it.
            initializeGooglePlayAdId();
            eventQueue = new BiEventQueue(appTag,appKey,dataVersion,logServerUrl,cacheThreshold);
            this.moduleConfig = moduleConfig;
            moduleInitialized = true;
            ObterexSdk.biAppTag = appTag;
            ObterexSdk.biAppKey = appKey;
            ObterexSdk.biLogServerUrl = logServerUrl;
            // store the BI app tag
            LocalStorageUtils.save("CONTEXT_UTILS_BI_APP_TAG", appTag);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "BI Module initialize failed");
        }
    }

    public void flush() {
        if (eventQueue != null)
            eventQueue.forceFlush();
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    public String getInstallSource() {
        return installSource;
    }

    public void traceEvent(BiBaseEvent event) {
        if (eventQueue != null)
            eventQueue.add(event);
    }

    /**
     *  Trace action
     */
    public void traceAction(String actionName, String ext) {
        // Action logs are built only when the SDK flag isBiActionLogReport is set; otherwise the
        // call does nothing.
        boolean isActionOpen = ObterexSdk.isBiActionLogReport;
        try{
            if (isActionOpen) {

                JSONObject json = new JSONObject();
                String eventName = "action";
                json.put("event", eventName);
                json.put("action_name", actionName);
                UserInfo userInfo = ContextUtils.getCurrentUser();
                // A missing user or an empty uid is recorded as the string "null" rather than
                // leaving the key out.
                String uid = userInfo == null ? null : userInfo.getUid();
                if (uid != null && !uid.isEmpty())
                    json.put("user_id", uid);
                else
                    json.put("user_id", "null");

                String sessionId = ContextUtils.getSessionId();
                json.put("session_id", sessionId);
                //ts保存为long型，
                long ts = SystemUtil.getAppLiveTime();
                // Uses the app live time when it is positive; otherwise it stores the local wall
                // clock in milliseconds as a string and adds ts_from to mark that fallback.
                if (ts > 0) {
                    json.put("ts", ts);
                } else {
                    json.put("ts", ts > 0 ? ts : System.currentTimeMillis() + "");
                    json.put("ts_from", "from_local");
                }
                // ext must be JSON object text; malformed ext throws, the exception is caught
                // below, and the whole action is dropped.
                if (ext != null) {
                    json.put("ext", new JSONObject(ext));
                }
                // The action goes to the Action deque through addActionLog, so it flushes on the
                // SDK action threshold rather than the module's cache threshold.
                Log.i(LOG_TAG, "ObterexBi action log = " + json.toString());
                // add to queue
                if (eventQueue != null)
                    eventQueue.addActionLog(json.toString());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Trace raw event
     */
    public void traceRawEvent(JSONObject event) {
        // Bypasses the event classes: the JSON text is queued as-is under the Custom tag.
        if (eventQueue != null)
            eventQueue.add(EventTag.Custom, event.toString());
    }

    /**
     * Trace event
     */
    public void traceEvent(String eventName, JSONObject properties) {
        // session_start, session_end and new_user map to fixed KPI event classes and ignore
        // properties. payment is traced twice with the same properties, once under Core and once
        // under Finance. Any other name becomes a Custom event.
        switch (eventName) {
            case "session_start": {
                kpiLoopId++;
                new BiKpiSessionStartEvent().trace();
                return;
            }
            case "session_end": {
                kpiLoopId++;
                new BiKpiSessionEndEvent().trace();
                return;
            }
            case "new_user": {
                kpiLoopId++;
                new BiKpiNewUserEvent().trace();
                return;
            }
            case "payment": {
                kpiLoopId++;
                // Core event
                new BiCustomEvent(eventName, EventTag.Core, properties).trace();
                // Finance event
                new BiCustomEvent(eventName, EventTag.Finance, properties).trace();
                return;
            }
            default: {
                customLoopId++;
                new BiCustomEvent(eventName, EventTag.Custom, properties).trace();
                return;
            }
        }
    }

    //Trace SDK log
    public enum SDKLogLevel {
        /**
         * The constants are already lower case, so getSDKLogLevelName returns, for example,
         * "warning".
         */
        info, warning, error;

        public String getSDKLogLevelName() {
            return this.name().toLowerCase();
        }
    }

    public void traceSDKLogEvent(SDKLogLevel logLevel, String logMessage) {
        // Runs only when ObterexSdk.sdkLog is on. A null level or message leaves that key out, so
        // with both null an sdk_log event with empty properties is still traced.
        if (ObterexSdk.sdkLog) {
            JSONObject customProperties = new JSONObject();
            try {
                if (logLevel != null)
                    customProperties.put("log_level", logLevel.getSDKLogLevelName());
                if (logMessage != null)
                    customProperties.put("log_message", logMessage);
                // Custom event
                customLoopId++;
                new BiCustomEvent("sdk_log", EventTag.Custom, customProperties).trace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void traceTransaction(
            String dCurrencyReceivedType,
            String mCurrencyReceived,
            String dCurrencySpentType,
            String mCurrencySpent,
            String dTransactionType,
            String dAction,
            String cItemsReceived,
            String cItemsUsed) {
        // Counted as a KPI-side event although a finance transaction event is what gets traced.
        kpiLoopId++;
        new BiFinanceTransactionEvent(
                dCurrencyReceivedType,
                mCurrencyReceived,
                dCurrencySpentType,
                mCurrencySpent,
                dTransactionType,
                dAction,
                cItemsReceived,
                cItemsUsed).trace();
    }

    @Override
    public void onNewUser(String uid) {
        kpiLoopId++;
        new BiKpiNewUserEvent().trace();

    }

    @Override
    public void onUserInfoUpdate(Map<String, String> userInfo) {

    }

    @Override
    public void onUserLogin(String uid) {
        // Traces a session start, then an eas_report custom event carrying whichever of email,
        // account type and social id are non-null.
        kpiLoopId++;
        new BiKpiSessionStartEvent().trace();
        UserInfo userInfo = ContextUtils.getCurrentUser();
        try {
            JSONObject customProperties = new JSONObject();
            if (userInfo.getEmail() != null) {
                customProperties.put("email", userInfo.getEmail());
            }
            if (userInfo.getAccountType() != null) {
                customProperties.put("social_type", userInfo.getAccountType());
            }
            if (userInfo.getSocialId() != null) {
                customProperties.put("social_id", userInfo.getSocialId());
            }
            // Custome event
            customLoopId++;
            new BiCustomEvent("eas_report", customProperties).trace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUserLogout() {
        kpiLoopId++;
        new BiKpiSessionEndEvent().trace();
    }

    @Override
    public void onPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData) {
        try {
            // All four keys are read before anything is traced, so one missing key throws
            // JSONException and neither payment event is sent.
            String realAmount = purchaseData.getString("real_amount");
            String realCurency = purchaseData.getString("real_currency");
            String virtualCurrency = purchaseData.getString("virtual_currency");
            String paymentType = purchaseData.getString("payment_type");
            String googleIapProductType = productId;
            // KPI event
            kpiLoopId++;
            // The same arguments go to a KPI payment event and a Finance payment event, with the
            // product id also passed as the product type; kpiLoopId is incremented once for both.
            new BiKpiPaymentEvent(
                    realAmount,
                    realCurency,
                    productId,
                    paymentType,
                    googleIapProductType,
                    orderId,
                    "googleiap",
                    virtualCurrency, "", "").trace();
            // Finance event
            new BiFinancePaymentEvent(
                    realAmount,
                    realCurency,
                    productId,
                    paymentType,
                    googleIapProductType,
                    orderId,
                    "googleiap",
                    virtualCurrency, "", "").trace();
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to trace payment event");
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        Log.d(LOG_TAG, "Obterex Bi onStart");
        String sessionId = ContextUtils.getSessionId();
        // Session events are traced only when a session id exists.
        if (sessionId != null) {
            kpiLoopId++;
            new BiKpiSessionStartEvent().trace();
        }
    }

    @Override
    public void onResume() {
        // Re-adds the events saved at pause; restore wipes storage, so the same events are not
        // added again on the next resume.
        if (eventQueue != null)
            eventQueue.restoreAll();
    }

    @Override
    public void onPause() {
        // Moves all queued events into local storage and empties the deques, so they are not sent
        // until a later resume restores them.
        if (eventQueue != null)
            eventQueue.saveAll();
    }

    @Override
    public void onStop() {
        Log.d(LOG_TAG, "Obterex Bi onStop");
        String sessionId = ContextUtils.getSessionId();
        if (sessionId != null) {
            kpiLoopId++;
            new BiKpiSessionEndEvent().trace();
            // Flushing after the session end is queued sends that event along with everything else
            // still in the deques.
            this.flush();
        }
    }

    @Override
    public void onDestroy() {
        // Unlike onStop, no flush follows, so this session end waits in the queue for the next
        // flush or save.
        String sessionId = ContextUtils.getSessionId();
        if (sessionId != null) {
            kpiLoopId++;
            new BiKpiSessionEndEvent().trace();
        }
    }

    /**
     * Initialize the GooglePlay Ad ID.
     *
     */
    private void initializeGooglePlayAdId() {
        Log.i(LOG_TAG, "ObterexBi initializeGooglePlayAdId");
        // A lookup starts only while no ID is cached; the field is written from the background
        // thread.
        if (googlePlayAdId == null) {
            final Thread getGooglePlayAdIdThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Calls the advertising ID client by reflection with the current activity
                        // as the Context; if the class is absent or the call fails, the exception
                        // is caught and the ID stays null.
                        Object adInfoObj = ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo", new Class<?>[]{Context.class}, ContextUtils.getCurrentActivity());
                        googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(adInfoObj, "getId", null);
                        if (googlePlayAdId != null) {
                            Log.i(LOG_TAG, "save google play ad id = " + googlePlayAdId);
                            // Persisted so that getGooglePlayAdId can return it from storage while
                            // a later lookup has not yet finished.
                            LocalStorageUtils.save(KEY_GOOGLE_PLAY_AD_ID, googlePlayAdId);
                        }
                        Log.i(LOG_TAG, "Google Play advertising ID: " + googlePlayAdId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, "Failed to retrieve Google Play advertising ID");
                    }
                }
            });
            getGooglePlayAdIdThread.start();
        }
    }

    /**
     * Get GooglePlay Ad ID.
     * @return String
     */
    public String getGooglePlayAdId() {
        Log.i(LOG_TAG, "ObterexBi getGooglePlayAdId");
        // The lookup started here runs asynchronously, so this call may still see null and fall
        // back to the stored value; a fresh ID only shows up on a later call.
        if (googlePlayAdId == null)
            initializeGooglePlayAdId();
        String adId;
        if (googlePlayAdId != null) {
            adId = googlePlayAdId;
        } else {
            adId = LocalStorageUtils.retrieve(KEY_GOOGLE_PLAY_AD_ID, null);
            Log.i(LOG_TAG, "get google play ad id from local = " + adId);
        }
        return adId;
    }
}
