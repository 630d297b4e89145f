/*
 * Maps module names to modules and passes each user, payment, activity lifecycle and
 * install-referrer hook on to every module. Because it is a LinkedHashMap, each loop over values()
 * visits modules in the order their names were first put, and putting an existing name again keeps
 * its place. An empty map makes every hook do nothing. An exception from one module ends the loop,
 * so the modules after it miss that call.
 */
package com.obterex.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.BaseModule;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The enabled modules by name, in the order they were enabled. Each hook passes the call on to
 * every module.
 */
public class EnabledModules extends LinkedHashMap<String, BaseModule> {

    public void onNewUser(String uid) {
        // A module that adds or removes entries during a hook makes this loop throw
        // ConcurrentModificationException.
        for (BaseModule module : values()) {
            module.onNewUser(uid);
        }
    }

    public void onUserLogin(String uid) {
        for (BaseModule module : values()) {
            module.onUserLogin(uid);
        }
    }

    public void onUserLogout() {
        for (BaseModule module : values()) {
            module.onUserLogout();
        }
    }

    public void onUserInfoUpdate(Map<String, String> userInfo) {
        for (BaseModule module : values()) {
            module.onUserInfoUpdate(userInfo);
        }
    }

    public void onPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData) {
        for (BaseModule module : values()) {
            module.onPayment(productId, orderId, throughCargo, purchaseData);
        }
    }

    public void onStart() {
        for (BaseModule module : values()) {
            module.onStart();
        }
    }

    public void onResume() {
        for (BaseModule module : values()) {
            module.onResume();
        }
    }

    public void onPause() {
        for (BaseModule module : values()) {
            module.onPause();
        }
    }

    public void onStop() {
        for (BaseModule module : values()) {
            module.onStop();
        }
    }

    public void onDestroy() {
        for (BaseModule module : values()) {
            module.onDestroy();
        }
    }

    /**
     * Every module gets every activity result, whatever its request code, and nothing here tells a
     * module which one started the request.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseModule module : values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (BaseModule module : values()) {
            module.onInstallReferrerReceiver(context, intent);
        }
    }
}
