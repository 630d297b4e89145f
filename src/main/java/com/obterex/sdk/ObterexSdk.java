package com.obterex.sdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.obterex.sdk.internal.EnabledModules;
import com.obterex.sdk.internal.JobQueue;
import com.obterex.sdk.utils.ConfigUtils;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Obterex SDK core class */
public class ObterexSdk {
    /** Obterex SDK version */
    private static final String SDK_VERSION = "3.0.104";
    /** Obterex SDK name */
    private static final String SDK_NAME = "Obterex SDK for Android";
    /** Tag for log messages */
    private static final String LOG_TAG = ObterexSdk.class.getSimpleName();
    /** To record whether the SDK has been installed */
    private static boolean sdkInstalled = false;
    /** The queue for jobs waiting for execution */
    private static final JobQueue jobQueue = new JobQueue();
    public static final EnabledModules enabledModules = new EnabledModules();
    /** Modules enabled but waiting for a user login before initialization */
    private static final Map<String, JSONObject> pendingModules = new HashMap<String, JSONObject>();

    public static OnReceivePushNotificationListener notificationListener = null;

    //Listener to marketing message
    public interface OnReceiveMarketingMessageListener {
        void onReceiveMarketingMessage(String scheme, String code, String userId);
    }
    public static OnReceiveMarketingMessageListener marketingListener = null;
    //Listener to deep link message
    public interface OnReceiveDeepLinkURLListener {
        void OnReceiveDeepLinkURL(String url);
    }
    public static OnReceiveDeepLinkURLListener deepLinkURLListener = null;
    //Record marketing Code
    public static String marketingCode = null;
    public static String marketingScheme = null;
    //Record current user id
    public static String currentUserId = null;
    //Record game language code
    public static String gameLanguageCode = null;

    //Business intelligence
    public static String biAppTag = null;
    public static String biAppKey = null;
    public static String biLogServerUrl = null;
    public static String configServerEndpoint = null;
    public static String passportClientEndpoint = null;
    public static String passportServerEndpoint = null;
    public static String paymentServerEndpoint = null;
    public static String thirdPartyPaymentServerEndpoint = null;

    //game package channel
    private static String gamePackageChannel = null;
    public static long accountCacheTimeout = 0;
    public static boolean accountSessionRefreshable = false;
    public static long configServerTs = 0;

    public static boolean isBiActionLogReport = false;
    public static int biActionLogThreshold = 1;
    public static boolean sdkLog = false;

    private static String currentIntentDataString = null;

    public static String defaultConfigString = null;

    /**
     *  Apply the SDK settings contained in a json config string.
     *  @param sdkConfigString A json string containing the SDK config
     *  @param configServerTsString The config server timestamp as a numeric string
     */
    public static void obterexSDKInit(String sdkConfigString, String configServerTsString){
        if(sdkConfigString != null){
            try{
                JSONObject sdkJsonConfig = new JSONObject(sdkConfigString);
                // The cache timeout and server timestamp are only updated together; a config
                // without a timestamp string leaves both at their earlier values.
                if(sdkJsonConfig.has("account_cache_timeout") && (configServerTsString != null)){
                    accountCacheTimeout = sdkJsonConfig.getLong("account_cache_timeout");
                    // A non-numeric timestamp throws here after accountCacheTimeout has already
                    // changed, and the remaining keys in the config are skipped.
                    configServerTs = Long.parseLong(configServerTsString);
                }
                if(sdkJsonConfig.has("account_session_refreshable")){
                    accountSessionRefreshable = sdkJsonConfig.getBoolean("account_session_refreshable");
                }
                if(sdkJsonConfig.has("sdk_log")){
                    sdkLog = sdkJsonConfig.getBoolean("sdk_log");
                }
                if(sdkJsonConfig.has("is_bi_actionLog_report")){
                    isBiActionLogReport = sdkJsonConfig.getBoolean("is_bi_actionLog_report");
                }
                if(sdkJsonConfig.has("bi_actionLog_threshold")){
                    biActionLogThreshold = sdkJsonConfig.getInt("bi_actionLog_threshold");
                }
                Log.i(LOG_TAG, "[ObterexSdk] obterexSDKInit success !"); 
            }catch (Exception e){
                e.printStackTrace();
                Log.e(LOG_TAG, "[ObterexSdk] obterexSDKInit sdkJsonConfig format error !");
            }
        }else{
            Log.e(LOG_TAG, "[ObterexSdk] obterexSDKInit sdkJsonConfig is null !");
        }
    }
    //Store the default config string
    public static void setDefaultConfig(String configString){
        defaultConfigString = configString;
    }

    public static void install(Activity activity, String gameId, String gameKey, OnInstallSdkListener listener) {
        install(activity, gameId, gameKey, null, listener);
    }

    /**
     * Install the Obterex SDK, load it's configuration information
     * @param activity A standard Android Activity
     * @param gameId The Obterex game ID
     * @param gameKey The Obterex game key
     * @param settings Runtime settings, may be null
     * @param listener An object of OnInstallSdkListener, make sure to implement the OnInstallSdkListener protocol
     */
    public static void install(Activity activity, String gameId, String gameKey,
                               Map<String, String> settings, final OnInstallSdkListener listener) {
        // A second call returns without notifying the listener, so a caller waiting on the
        // callback gets neither onSuccess nor onError.
        if (isSdkInstalled()) {
            Log.w(LOG_TAG, "ObterexSdk.install() is called more than once, please check your codes.");
            return;
        }

        ContextUtils.initialize(activity, gameId, gameKey);
        RuntimeConstantsUtils.update(settings);
        LocalStorageUtils.saveFirstLaunchIfNeed();

        ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
            @Override
            public void onSuccess(JSONObject config) {
                try {
                    // Parse enabled modules, and initialize the modules without
                    // user identifier
                    JSONArray moduleArray = config.getJSONArray("modules");
                    // A name listed in "modules" with no matching config object makes
                    // getJSONObject throw, which aborts the whole loop and fails the install with
                    // SdkNotInstall; modules already initialized before it stay in enabledModules.
                    for (int i = 0; i < moduleArray.length(); i++) {
                        String moduleName = moduleArray.getString(i);
                        JSONObject moduleConfig = config.getJSONObject(moduleName);
                        // Modules that need a logged-in user are only recorded here with their
                        // config; onNewUser or onUserLogin instantiates and initializes them
                        // later.
                        BaseModule moduleInstance = getModuleByName(moduleName);
                        if (!moduleInstance.isUserLoginRequired()) {
                            moduleInstance.initialize(moduleConfig);
                            enabledModules.put(moduleName, moduleInstance);
                        } else {
                            pendingModules.put(moduleName, moduleConfig);
                        }
                    }

                    // Print log
                    Log.i(LOG_TAG, "Obterex SDK version: " + SDK_VERSION);
                    Log.i(LOG_TAG, "Enabled modules: " + enabledModules.keySet());
                    Log.i(LOG_TAG, "Pending modules: " + pendingModules.keySet());

                    // Update status and run jobs in the queue
                    sdkInstalled = true;
                    // The flag must be set before draining the queue, because runJobsInQueue does
                    // nothing while isSdkInstalled() is false and the queued lifecycle jobs would
                    // never run.
                    runJobsInQueue();

                    // Don't forget to notify listener
                    listener.onSuccess();

                } catch (Exception e) {
                    Log.e(LOG_TAG, "The configuration document is not in a well format.");
                    e.printStackTrace();
                    listener.onError(ObterexError.SdkNotInstall);
                }
            }

            @Override
            public void onError(ObterexError error) {
                Log.e(LOG_TAG, "Failed to install Obterex SDK, error: " + error.getErrorMsg());
                listener.onError(error);
            }
        });
    }

    /**
     * Register the listener to receive push notifications
     * @param listener The push notification callback
     */

    public static void registerPushNotificationListener(OnReceivePushNotificationListener listener) {
        notificationListener = listener;

    }

    public static void registerMarketingListener(OnReceiveMarketingMessageListener listener){
        marketingListener = listener;
    }

    public static void registerDeepLinkURLListener(OnReceiveDeepLinkURLListener listener){
        deepLinkURLListener = listener;
        // Replays the most recent deep link right away if one arrived before this listener was
        // registered.
        if((currentIntentDataString != null) && (deepLinkURLListener != null)){
            deepLinkURLListener.OnReceiveDeepLinkURL(currentIntentDataString);
        }
    }

    public static void setSDKConfigServerEndpoint(String endpointDomain){
        configServerEndpoint = "https://" + endpointDomain + "/api/config";
        Log.i(LOG_TAG, "setSDKConfigServerEndpoint configServerEndpoint = " + configServerEndpoint);
    }

    public static void setSDKPassportServerEndpoint(String endpointDomain){
        passportClientEndpoint = "https://" + endpointDomain + "/client_api.php";
        passportServerEndpoint = "https://" + endpointDomain + "/server_api.php";
        Log.i(LOG_TAG, "setSDKPassportServerEndpoint passportClientEndpoint = " + passportClientEndpoint);
        Log.i(LOG_TAG, "setSDKPassportServerEndpoint passportServerEndpoint = " + passportServerEndpoint);
    }

    public static void setSDKPaymentServerEndpoint(String endpointDomain){
        paymentServerEndpoint = "https://" + endpointDomain + "/callback/googleplayiap/";
        thirdPartyPaymentServerEndpoint = "https://" + endpointDomain + "/payment/local_packages/";
        Log.i(LOG_TAG, "setSDKPaymentServerEndpoint paymentServerEndpoint = " + paymentServerEndpoint);
        Log.i(LOG_TAG, "setSDKPaymentServerEndpoint thirdPartyPaymentServerEndpoint = " + thirdPartyPaymentServerEndpoint);
    }

    public static void setGameLanguage(ObterexLanguage language){
        Log.i(LOG_TAG, "setGameLanguage language code = " + language);
        // An unmapped or null language is not handled: null throws NullPointerException in the
        // switch, and an unmapped value leaves the code null.
        gameLanguageCode = getLanguageCode(language);
    }

    public static void setGamePackageChannel(String packageChannel){
        Log.i(LOG_TAG, "setGamePackageChannel package packageChannel = " + packageChannel);
        gamePackageChannel = packageChannel;
    }

    public static String getPackageChannel(){
        Log.i(LOG_TAG, "getPackageChannel channel = " + gamePackageChannel);
        return gamePackageChannel;
    }

    public static String getLanguageCode(ObterexLanguage language) {
        String languageCode = null;
        switch (language) {
            case English:
                languageCode = "en";
                break;
            case Japanese:
                languageCode = "ja";
                break;
            case TraditionalChinese:
                languageCode = "zh_TW";
                break;
            case SimplifiedChinese:
                languageCode = "zh_CN";
                break;
            case French:
                languageCode = "fr";
                break;
            case German:
                languageCode = "de";
                break;
            case Italian:
                languageCode = "it";
                break;
            case Spanish:
                languageCode = "es";
                break;
            case Korean:
                languageCode = "ko";
                break;
            case Russian:
                languageCode = "ru";
                break;
            case Portuguese:
                languageCode = "pt";
                break;
            case Thai:
                languageCode = "th";
                break;
            case Indonesian:
                languageCode = "id";
                break;

            case Swedish:
                languageCode = "sv";
                break;
            case Arabic:
                languageCode = "ar";
                break;
            case Turkish:
                languageCode = "tr";
                break;
            case Norwegian:
                languageCode = "nb";
                break;
            case Dutch:
                languageCode = "nl";
                break;
            case Polish:
                languageCode = "pl";
                break;

            default:
                break;
        }
        return languageCode;
    }

    /**
     * Check whether Obterex SDK is installed successfully
     * @return The installation status
     */
    public static boolean isSdkInstalled() {
        return sdkInstalled;
    }

    /**
     * Check whether current launch is the user's first launch
     * @return The user's first launch status
     */
    public static boolean isFirstLaunch() {
        return LocalStorageUtils.isFirstLaunch();
    }

    /**
     * Get the Obterex SDK's name
     * @return The name of Obterex SDK
     */
    public static String getSdkName() {
        return SDK_NAME;
    }

    /**
     * Get the Obterex SDK's version
     * @return The version of Obterex SDK
     */
    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Get module instance by its name
     * @param moduleName The name of module
     * @return The module instance
     */
    public static BaseModule getModuleByName(String moduleName)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        // The class name is derived from the module name: "facebook" becomes
        // com.obterex.sdk.facebook.ObterexFacebook, whose static getInstance() is invoked. An
        // empty name throws StringIndexOutOfBoundsException from charAt(0).
        String lowercase = moduleName.toLowerCase();
        String className = String.format(
            "com.obterex.sdk.%s.Obterex%c%s",
            lowercase, Character.toUpperCase(lowercase.charAt(0)), lowercase.substring(1));
        return (BaseModule) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    /**
     * Check whether the specified module is enabled
     * @param moduleName The name of module should be checked
     * @return Is the specified module enabled
     */
    public static boolean isModuleEnabled(String moduleName) {
        return enabledModules.containsKey(moduleName);
    }

    /**
     * Check whether the specified module's featured helper is enabled
     * @param moduleName The name of the module should be checked
     * @param helperName The name of the featured helper should be checked
     * @return Is the specified module's featured helper is enabled
     */
    public static boolean isModuleHelperEnabled(String moduleName, String helperName) {
        // Requires a completed install, unlike isModuleEnabled, which only checks the map.
        return isSdkInstalled() && enabledModules.containsKey(moduleName) &&
                enabledModules.get(moduleName).isHelperEnabled(helperName);
    }

    /**
     * Call the specified API of the module
     * @param api The API name in the format of 'moduleName.api', such as 'facebook.invite'
     * @param argumentTypes The class types of the arguments
     * @param arguments The arguments which will be passed to the API
     * @return The returned object of the API, null if no object is returned or errors happened
     */
    public static Object callApi(String api, Class[] argumentTypes, Object... arguments) {
        Object result = null;
        // The api string must contain exactly one dot; "facebook.invite" splits into module
        // "facebook" and method "invite", while "invite" or "a.b.c" is rejected. split never
        // returns null, so only the length check can fail.
        String[] moduleNameAndMethodName = api.split("\\.");
        if (moduleNameAndMethodName == null || moduleNameAndMethodName.length != 2) {
            Log.e(LOG_TAG, "Error in callApi(), invalid api name: " + moduleNameAndMethodName);
            return null;
        }
        // Module names are lowercased to match the keys stored from the config, while the method
        // name keeps its case because reflection lookup is case sensitive.
        String moduleName = moduleNameAndMethodName[0].toLowerCase();
        String methodName = moduleNameAndMethodName[1];
        if (!isModuleEnabled(moduleName)) {
            Log.e(LOG_TAG, "Error in callApi(), module not enabled: " + moduleName);
            return null;
        }
        try {
            // Any reflection or API failure is swallowed and reported as a null result, the same
            // value as an API that returns nothing.
            result = ReflectionUtils.invokeInstanceMethod(enabledModules.get(moduleName), methodName, argumentTypes, arguments);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Call the specified API of the module
     * @param api The API name in the format of 'moduleName.api', such as 'facebook.invite'
     * @param params Arguments passed to the api
     * @param callback FP callback for the api, it should be called when request is handled
     */
    public static void callApi(String api, Bundle params, ObterexCallback callback) {
        String[] moduleNameAndMethodName = api.split("\\.");
        if (moduleNameAndMethodName == null || moduleNameAndMethodName.length != 2) {
            Log.e(LOG_TAG, "Error in callApi(), invalid api name: " + moduleNameAndMethodName);
            callback.onError(ObterexError.ReflectionError);
            return;
        }
        String moduleName = moduleNameAndMethodName[0].toLowerCase();
        String methodName = moduleNameAndMethodName[1];
        if (!isModuleEnabled(moduleName)) {
            Log.e(LOG_TAG, "Error in callApi(), module not enabled: " + moduleName);
            callback.onError(ObterexError.ReflectionError);
            return;
        }
        try {
            // Target methods must have exactly the signature (Bundle, ObterexCallback); any other
            // signature ends in ReflectionError on the callback.
            ReflectionUtils.invokeInstanceMethod(
                    enabledModules.get(moduleName), methodName,
                    new Class[]{Bundle.class, ObterexCallback.class}, params, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(ObterexError.ReflectionError);
        }
    }

    /** @see com.obterex.sdk.ObterexSdk#onNewUser */
    public static void logNewUser(String uid) {
        onNewUser(uid);
    }

    /** @see com.obterex.sdk.ObterexSdk#onUserLogin */
    public static void logUserLogin(String uid) {
        currentUserId = uid;
        // A marketing code captured in onStart before any login is delivered here once the user id
        // is known; onStart delivers it directly only if a user is already logged in.
        if(marketingCode != null && marketingScheme != null) {
            if( marketingListener != null){
                marketingListener.onReceiveMarketingMessage(marketingScheme, marketingCode, uid);
            }
        }
        onUserLogin(uid);
    }

    /** @see com.obterex.sdk.ObterexSdk#onUserLogout */
    public static void logUserLogout() {
        onUserLogout();
    }

    /** @see com.obterex.sdk.ObterexSdk#onUserInfoUpdate */
    public static void logUserInfoUpdate(Map<String, String> userInfo) {
        onUserInfoUpdate(userInfo);
    }

    /** @see com.obterex.sdk.ObterexSdk#onPayment */
    public static void logPayment(
            String productId, String orderId, String throughCargo, JSONObject purchaseData) {
        onPayment(productId, orderId, throughCargo, purchaseData);
    }


    /**
     * Notify the modules that a new user registered and is in the ready state
     * @param uid The unique identifier of new user
     */
    private static void onNewUser(String uid) {
        ContextUtils.startSession(uid);
        try {
            // Pending modules are not removed after initialization, so every later login or new
            // user creates and initializes them again through getInstance().
            for (String moduleName: pendingModules.keySet()) {
                BaseModule module = getModuleByName(moduleName);
                module.initialize(pendingModules.get(moduleName));
                enabledModules.put(moduleName, module);
            }
            Log.i(LOG_TAG, "Enabled modules: " + enabledModules.keySet());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // As in onUserLogin, the enabled modules learn of the new user even when a pending
            // module fails to initialize.
            enabledModules.onNewUser(uid);
        }
    }

    /**
     * Notify all the modules that the user is in the ready state
     * @param uid The unique identifier of user
     */
    private static void onUserLogin(String uid) {
        ContextUtils.startSession(uid);
        try {
            for (String moduleName: pendingModules.keySet()) {
                BaseModule module = getModuleByName(moduleName);
                module.initialize(pendingModules.get(moduleName));
                enabledModules.put(moduleName, module);
            }
            Log.i(LOG_TAG, "Enabled modules: " + enabledModules.keySet());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so the enabled modules learn of the login even when a pending module
            // fails to initialize.
            enabledModules.onUserLogin(uid);
        }
    }

    /**
     * Notify all the modules that user has logut
     */
    private static void onUserLogout() {
        enabledModules.onUserLogout();
        ContextUtils.endSession();
    }

    /**
     * Notify all the modules that user information updated
     * @param userInfo Map of user information updated
     */
    private static void onUserInfoUpdate(Map<String, String> userInfo) {
        ContextUtils.onUserInfoUpdate(userInfo);
        enabledModules.onUserInfoUpdate(userInfo);
    }

    /**
     * Notify all the modules that user has paid
     * @param productId Purchase product's unique identifier
     * @param orderId Payment' order id
     * @param throughCargo Payment's through cargo
     * @param purchaseData Purchase data of the payment
     */
    private static void onPayment(
            String productId, String orderId, String throughCargo, JSONObject purchaseData) {
        enabledModules.onPayment(productId, orderId, throughCargo, purchaseData);
    }

    /**
     * Notify the modules that the activity is starting - MUST be called within your Activities onStart handler
     * @param activity Android application Activity instance
     */
    public static void onStart(Activity activity) {
        Log.i(LOG_TAG, "Obterex sdk onStart()");

        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification shown by the app is cleared each time an activity starts.
        notificationManager.cancelAll();

        Intent intent = activity.getIntent();
        Uri data = intent.getData();
        if (data != null) {
            Log.i("ObterexSdk", "OnStart ObterexSdk install get intent data = " + data.toString() + " Scheme = " + data.getScheme() + " Query = " + data.getQuery());
            if(data.getScheme() != null){
                marketingScheme = data.getScheme();
            }
            String query = data.getQuery();
            // The match is by substring, so any parameter whose text contains "code" (such as
            // "promocode=x") also sets marketingCode; the last such parameter wins. For
            // "a=1&code=XYZ" the code is "XYZ".
            if(query != null && query.contains("code")){
                String queryList[] = query.split("&");
                for(int i = 0;i < queryList.length;i ++){
                    Log.i("ObterexSdk", "OnStart ObterexSdk query = " + queryList[i]);
                    if(queryList[i].contains("code")){
                        String parameterList[] = queryList[i].split("=");
                        // A value that itself contains '=' is cut at that sign, since only the
                        // second split part is kept.
                        if(parameterList.length > 1){
                            Log.i("ObterexSdk", "OnStart ObterexSdk code = " + parameterList[1]);
                            marketingCode = parameterList[1];
                        }
                    }
                }
            }
        }

        // The scheme is set from any intent with data, so a plain deep link also satisfies this
        // check once a code was captured earlier.
        if(marketingCode != null && marketingScheme != null){
            Log.i("ObterexSdk", "onStart ObterexSdk marketingCode = " + marketingCode + " marketingScheme = " + marketingScheme);
            if (currentUserId != null) {
                if( marketingListener != null){
                    marketingListener.onReceiveMarketingMessage(marketingScheme, marketingCode, currentUserId);
                }
            }
        }

        ContextUtils.setCurrentActivity(activity);
        ContextUtils.createSessionId();
        // Lifecycle events reaching the SDK before install finishes are queued and replayed in
        // call order once the config loads.
        runOrDelay(new JobQueue.Job(){public void run(){enabledModules.onStart();}});
    }

    private static void androidDeepLinkOperation(Intent intent){
        Log.i(LOG_TAG, "ObterexSdk androidDeepLinkOperation intent data =  " + intent.getDataString());
        // The last intent data is kept so a deep link listener registered later still receives it
        // in registerDeepLinkURLListener.
        currentIntentDataString = intent.getDataString();
        if((currentIntentDataString != null) && (deepLinkURLListener != null)){
            deepLinkURLListener.OnReceiveDeepLinkURL(currentIntentDataString);
        }
    }

    /**
     * Notify the module that the activity has resumed - MUST be called within your activities onResume handler
     * @param activity Android application Activity instance
     */
    public static void onResume(Activity activity) {
        Log.i(LOG_TAG, "Obterex sdk onResume()");
        // Called on every resume, so the listener receives the same deep link again each time the
        // activity resumes with the same intent.
        androidDeepLinkOperation(activity.getIntent());
        ContextUtils.setCurrentActivity(activity);
        ContextUtils.setIsAppInForeground(true);
        runOrDelay(new JobQueue.Job(){public void run(){enabledModules.onResume();}});
    }

    /**
     * Notify the module that the activity has paused - MUST be called within activity's onPause handler
     * @param activity Android application Activity instance
     */
    public static void onPause(Activity activity) {
        Log.i(LOG_TAG, "Obterex sdk onPause()");
        ContextUtils.setCurrentActivity(activity);
        ContextUtils.setIsAppInForeground(false);
        runOrDelay(new JobQueue.Job(){public void run(){enabledModules.onPause();}});
    }


    /**
     * Notify the module that the activity is stopping - MUST be called within activity's onStop handler
     * @param activity Android application Activity instance
     */
    public static void onStop(Activity activity){
        Log.i(LOG_TAG, "Obterex sdk onStop()");
        runOrDelay(new JobQueue.Job(){public void run(){
            enabledModules.onStop();
            // Clearing the session id runs in the same job after the modules' onStop, so modules
            // can still read it while stopping.
            ContextUtils.clearSessionId();
        }});
    }

    /**
     * Notify the module that activity is destroying - MUST be called within in activity's onDestroy handler
     * @param activity Android application Activity instance
     */
    public static void onDestroy(final Activity activity) {
        Log.i(LOG_TAG, "Obterex sdk onDestroy()");
        runOrDelay(new JobQueue.Job(){public void run(){enabledModules.onDestroy();}});
    }

    /**
     * Notify the modules about the result of launching an activity. MUST be called in your activity's onActivityResult handler
     * @param activity Your activity
     * @param requestCode The code you used when launching the activity
     * @param resultCode The result code received.
     * @param data Data (Intent) received.
     **/
    public static void onActivityResult(
            Activity activity, final int requestCode, final int resultCode, final Intent data) {
        Log.i(LOG_TAG, "onActivityResult()");
        ContextUtils.setCurrentActivity(activity);
        runOrDelay(new JobQueue.Job(){public void run(){enabledModules.onActivityResult(requestCode, resultCode, data);}});
    }

    public static void onNewIntent(Intent intent) {
        Log.i(LOG_TAG, "Obterex sdk onNewIntent()");
        androidDeepLinkOperation(intent);
    }

    public static void onInstallReferrerReceiver(final Context context, final Intent intent) {
        Log.i(LOG_TAG, "onInstallReferrerReceiver()");

        runOrDelay(new JobQueue.Job(){public void run(){enabledModules.onInstallReferrerReceiver(context, intent);}});
    }


    /**
     * Run the job immediately or add it into job queue, wait for execution later
     * @param job The target job
     */
    private static void runOrDelay(JobQueue.Job job) {
        if (job != null) {
            // There is no synchronization between this check and runJobsInQueue, so callers and
            // the load callback are expected to run on one thread.
            if (isSdkInstalled()) {
                job.run();
            } else {
                jobQueue.add(job);
            }
        }
    }

    /** Run all the jobs in the job queue */
    private static void runJobsInQueue() {
        // Jobs are polled one at a time until the queue is empty, so each queued job runs exactly
        // once and in the order it was added.
        if (isSdkInstalled()) {
            JobQueue.Job job;
            do {
                job = jobQueue.poll();
                if (job != null) {
                    job.run();
                }
            } while (job != null);
        }
    }

    public static String getVersionInfo(Context context){
        String versionInfo = null;
        try {
            // getIdentifier returns 0 when the resource is missing, and getString(0) then throws;
            // the exception is caught and null is returned.
            int infoId = context.getResources().getIdentifier("fp_versionInfo", "string", context.getPackageName());
            versionInfo = context.getString(infoId);
            Log.e(LOG_TAG, "versionInfo:"+versionInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionInfo;

    }

    public enum ObterexLanguage{
        Arabic,
        Dutch,
        English,
        French,
        German,
        Indonesian,
        Italian,
        Japanese,
        Korean,
        Norwegian,
        Polish,
        Portuguese,
        Russian,
        SimplifiedChinese,
        Spanish,
        Swedish,
        Thai,
        TraditionalChinese,
        Turkish
    };

    public interface OnInstallSdkListener {
        void onSuccess();
        void onError(ObterexError error);
    }

    public interface OnReceivePushNotificationListener {
        void onPushRegisterReady(boolean isSuccess, String errorMessage);
        void onReceivePushNotification(String userInfo, String title);
    }
}
