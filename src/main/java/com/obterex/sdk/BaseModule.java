package com.obterex.sdk;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.Map;

/**
 * Base of every module that ObterexSdk creates by name from the config. A module keeps its config
 * and initialized state here and overrides the hooks it needs; the others do nothing.
 */
public abstract class BaseModule {
    /** The module's part of the config, set by initialize */
    protected JSONObject moduleConfig = null;
    /** Whether initialize completed */
    protected boolean moduleInitialized = false;

    /**
     * Check whether the module has been initialized
     * @return The initialization status
     */
    public boolean isModuleInitialized() {
        // The base never sets this. Each module's initialize must set it to true.
        return moduleInitialized;
    }

    /**
     * Initialize the module with its config
     * @param moduleConfig The module's part of the config
     */
    public abstract void initialize(JSONObject moduleConfig) throws Exception;

    /**
     * Check whether the module waits for a user login before it is initialized
     * @return True when a logged-in user is required
     */
    public boolean isUserLoginRequired() {
        // Modules that return true are initialized only once a user has logged in.
        return false;
    }

    /**
     * Check whether a featured helper of the module is switched on in its config
     * @param helperName The name of the helper
     * @return Is the helper enabled
     */
    public boolean isHelperEnabled(String helperName) {
        // A missing config or missing key means off. Only a JSON true or the string "true"
        // switches the helper on.
        return moduleConfig != null && moduleConfig.optBoolean(helperName, false);
    }

    /** Called when a new user registered */
    public void onNewUser(String uid) {
    }

    /** Called when a user logged in */
    public void onUserLogin(String uid) {
    }

    /** Called when the user logged out */
    public void onUserLogout() {
    }

    /** Called when the user's information changed */
    public void onUserInfoUpdate(Map<String, String> userInfo) {
    }

    /** Called when the user paid */
    public void onPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData) {
    }

    /** Called from the activity's onStart */
    public void onStart() {
    }

    /** Called from the activity's onResume */
    public void onResume() {
    }

    /** Called from the activity's onPause */
    public void onPause() {
    }

    /** Called from the activity's onStop */
    public void onStop() {
    }

    /** Called from the activity's onDestroy */
    public void onDestroy() {
    }

    /** Called from the activity's onActivityResult */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Called when the install referrer broadcast arrives */
    public void onInstallReferrerReceiver(Context context, Intent intent) {
    }
}
