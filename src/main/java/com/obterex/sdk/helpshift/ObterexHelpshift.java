/*
 * Installs Helpshift once from this module's config section and opens the support conversation or
 * FAQ screens on the current activity. A second initialize call returns at once if the module is
 * already initialized. A failed install is caught and logged and leaves the module uninitialized.
 * The show methods then only log an error and return, so a successful initialize must come first.
 */
package com.obterex.sdk.helpshift;

import android.util.Log;

import com.helpshift.Helpshift;
import com.obterex.sdk.BaseModule;
import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONObject;

/**
 * Helpshift module: installed from its config section, it opens the support screens.
 */
public class ObterexHelpshift extends BaseModule {
    private static final String LOG_TAG = ObterexHelpshift.class.getSimpleName();

    private static final ObterexHelpshift instance = new ObterexHelpshift();

    public static ObterexHelpshift getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject moduleConfig) throws Exception {
        if (isModuleInitialized())
            return;

        // All three config strings are read before install runs, so a missing api_key, domain_name
        // or app_id throws into the catch and Helpshift is never installed.
        try {
            Helpshift.install(ContextUtils.getCurrentActivity(),
                    moduleConfig.getString("api_key"),
                    moduleConfig.getString("domain_name"),
                    moduleConfig.getString("app_id"));
            // The config and flag are set only after install returns, so a failed attempt leaves
            // them unchanged and a later initialize can try again.
            this.moduleConfig = moduleConfig;
            moduleInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Helpshift Module initialize failed");
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    /**
     * Open the conversation with support
     */
    public void showConversation() {
        if (!isModuleInitialized()) {
            Log.e(LOG_TAG, "Helpshift module not initialized");
            return;
        }
        Helpshift.showConversation(ContextUtils.getCurrentActivity());
    }

    /**
     * Open the FAQs
     */
    public void showFAQs() {
        if (!isModuleInitialized()) {
            Log.e(LOG_TAG, "Helpshift module not initialized");
            return;
        }
        Helpshift.showFAQs(ContextUtils.getCurrentActivity());
    }
}
