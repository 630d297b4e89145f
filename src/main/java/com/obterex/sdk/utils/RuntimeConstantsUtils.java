/*
 * Holds the SDK's runtime settings in static fields: sandbox and production endpoints for the
 * passport client and server APIs, the passport and config versions, the config endpoint template
 * and the environment name, plus a fixed table of supported language codes. update overwrites
 * these from a key-value map, and the endpoint getters choose sandbox or production values on each
 * call by comparing the environment to "sandbox". Endpoints set on ObterexSdk take precedence in
 * the getters, so the stored endpoints are used only while those are null. The language helpers
 * map the default locale to a listed code or name, falling back to English.
 */
package com.obterex.sdk.utils;

import android.util.Log;

import com.obterex.sdk.ObterexSdk;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RuntimeConstantsUtils {
    private static final String LOG_TAG = RuntimeConstantsUtils.class.getSimpleName();
    /**
     * Sandbox endpoints, read only while the environment is "sandbox".
     */
    private static String passportClientEndpointDev = "https://passport-sandbox.example/client_api.php";
    private static String passportServerEndpointDev = "https://passport-sandbox.example/server_api.php";

    private static String passportClientEndpoint = "https://passport.example/client_api.php";
    private static String passportServerEndpoint = "https://passport.example/server_api.php";
    private static String passportVersion = "3";
    /**
     * update fills ${env} with "-" plus the environment when that is "sandbox", giving "-sandbox",
     * and with nothing otherwise.
     */
    private static String configEndpoint = "https://config${env}.example/api/config";
    private static String configVersion = "4.0";
    private static String environment = "production";
    /**
     * Keys are two-letter language codes, except Chinese, which is keyed with its region as zh_CN
     * and zh_TW; values are the English names returned by the name lookups.
     */
    private static final Map<String, String> supportedLanguages = new HashMap<>();

    static {
        supportedLanguages.put("ar", "Arabic");
        supportedLanguages.put("nl", "Dutch");
        supportedLanguages.put("en", "English");
        supportedLanguages.put("fr", "French");
        supportedLanguages.put("de", "German");
        supportedLanguages.put("id", "Indonesian");
        supportedLanguages.put("it", "Italian");
        supportedLanguages.put("ja", "Japanese");
        supportedLanguages.put("ko", "Korean");
        supportedLanguages.put("nb", "Norwegian");
        supportedLanguages.put("pl", "Polish");
        supportedLanguages.put("pt", "Portuguese");
        supportedLanguages.put("ru", "Russian");
        supportedLanguages.put("zh_CN", "Simplified Chinese");
        supportedLanguages.put("es", "Spanish");
        supportedLanguages.put("sv", "Swedish");
        supportedLanguages.put("th", "Thai");
        supportedLanguages.put("zh_TW", "Traditional Chinese");
        supportedLanguages.put("tr", "Turkish");
    }

    /**
     * This method is aim to configure SDK request server endpoints, config server endpoints, etc., this kind of settings.
     */
    public static void update(Map<String, String> conf) {
        // check config is not null
        if (conf == null)
            return;
        // The environment is read first, so endpoints given with it go to that environment's fields.
        if (conf.containsKey("environment")) {
            environment = conf.get("environment");
        }
        if (conf.containsKey("passport_client_api_endpoint")) {
            // For example, a map with environment "sandbox" and a client endpoint X stores X in
            // the sandbox field and leaves the production field untouched.
            if ("sandbox".equals(environment)) {
                passportClientEndpointDev = conf.get("passport_client_api_endpoint");
            } else {
                // an endpoint set on ObterexSdk takes precedence over the configured one
                if (ObterexSdk.passportClientEndpoint != null) {
                    passportClientEndpoint = ObterexSdk.passportClientEndpoint;
                } else {
                    passportClientEndpoint = conf.get("passport_client_api_endpoint");
                }
            }
        }
        if (conf.containsKey("passport_server_api_endpoint")) {
            if ("sandbox".equals(environment)) {
                passportServerEndpointDev = conf.get("passport_server_api_endpoint");
            } else {
                if (ObterexSdk.passportServerEndpoint != null) {
                    passportServerEndpoint = ObterexSdk.passportServerEndpoint;
                } else {
                    passportServerEndpoint = conf.get("passport_server_api_endpoint");
                }
            }
        }
        if (conf.containsKey("passport_version")) {
            passportVersion = conf.get("passport_version");
        }
        if (conf.containsKey("config_version")) {
            configVersion = conf.get("config_version");
        }
        Log.w(LOG_TAG, "Note: You're changing the SDK's settings, be careful of what you're doing.");
        Log.i(LOG_TAG, "------------------------------");
        if ("sandbox".equals(environment)) {
            Log.i(LOG_TAG, " # Passport API Endpoint: " + passportClientEndpointDev);
            configEndpoint = configEndpoint.replace("${env}", "-" + environment);
        } else {
            Log.i(LOG_TAG, " # Passport API Endpoint: " + passportClientEndpoint);
            configEndpoint = configEndpoint.replace("${env}", "");
        }
        // The template is filled before config_endpoint is read, so an explicit config_endpoint
        // replaces the whole URL.
        if (conf.containsKey("config_endpoint")) {
            configEndpoint = conf.get("config_endpoint");
        }
        Log.i(LOG_TAG, " # Passport Version: " + passportVersion);
        Log.i(LOG_TAG, " # Config API Endpoint: " + getConfigEndpoint());
        Log.i(LOG_TAG, " # Config Version: " + configVersion);
        Log.i(LOG_TAG, " # Environment: " + environment);
        Log.i(LOG_TAG, "------------------------------");

    }

    /**
     * Get Config API Endpoint
     */
    public static String getConfigEndpoint() {
        // A configServerEndpoint set on ObterexSdk takes precedence over anything update stored.
        return ObterexSdk.configServerEndpoint != null?
                ObterexSdk.configServerEndpoint : configEndpoint;
    }

    /**
     * Get Config API Version
     */
    public static String getConfigVersion() {
        return configVersion;
    }

    /**
     * Get SDK runtime environment
     */
    public static String getEnvironment() {
        return environment;
    }

    /**
     * Get Passport API Endpoint
     */
    public static String getPassportClientEndpoint() {
        // Both branches append "?ver=" and the passport version, and an ObterexSdk override
        // applies in either environment, so the environment only chooses between the two stored
        // endpoints. With environment "sandbox", no override and version "3", the result is the
        // sandbox client URL followed by "?ver=3".
        return "sandbox".equals(RuntimeConstantsUtils.getEnvironment()) ?
                ObterexSdk.passportClientEndpoint != null?
                        (ObterexSdk.passportClientEndpoint + "?ver=" + passportVersion) :
                        (passportClientEndpointDev + "?ver=" + passportVersion) :
                ObterexSdk.passportClientEndpoint != null?
                        (ObterexSdk.passportClientEndpoint + "?ver=" + passportVersion) :
                        (passportClientEndpoint + "?ver=" + passportVersion);
    }

    public static String getPassportServerEndpoint() {
        // Unlike the client endpoint, no version query is appended here.
        if ("sandbox".equals(RuntimeConstantsUtils.getEnvironment())) {
            if (ObterexSdk.passportServerEndpoint != null) {
                return ObterexSdk.passportServerEndpoint;
            }
            return passportServerEndpointDev;
        } else {
            return ObterexSdk.passportServerEndpoint != null?
                    ObterexSdk.passportServerEndpoint : passportServerEndpoint;
        }
    }

    /**
     * Get Passport API Version
     */
    public static String getPassportVersion() {
        return passportVersion;
    }

    public static boolean isProduction() {
        // Only the exact string "production" counts; "sandbox" or any other value gives false.
        return environment.equals("production");
    }

    /**
     * Get user specific language code, if user's language code not in supported languages list,
     * specific languages to 'en'
     */
    public static String getLanguageCode() {
        // Any code missing from the table, such as "fi", becomes "en", so the result is always a
        // listed key.
        String languageCode = DeviceUtils.getLanguage(Locale.getDefault());
        // Chinese is listed only with its region, which getLanguageTag picks.
        if (languageCode.equals("zh")) {
            // getLanguageTag names zh_CN and zh_SG locales Simplified Chinese, so those become
            // zh_CN; any other Chinese locale, such as zh_HK, becomes zh_TW.
            languageCode = "Simplified Chinese".equals(getLanguageTag()) ? "zh_CN" : "zh_TW";
        }
        if (!supportedLanguages.containsKey(languageCode)) {
            languageCode = "en";
        }
        return languageCode;
    }


    /**
     * Get the name of the device language, like 'English' or 'Traditional Chinese',
     * falling back to 'English' for unsupported languages.
     **/
    public static String getLanguageTag() {
        String languageCode = DeviceUtils.getLanguage(Locale.getDefault());
        if (languageCode.equals("zh")) {
            // Locale.toString joins language and country with an underscore, for example zh_SG.
            String langCodeWithCountry = Locale.getDefault().toString();
            if (langCodeWithCountry.equals("zh_CN") || langCodeWithCountry.equals("zh_SG")) {
                languageCode = "zh_CN";
            } else {
                languageCode = "zh_TW";
            }
        }
        return supportedLanguages.containsKey(languageCode)? supportedLanguages.get(languageCode): "English";
    }

    public static String getLanguageNameWithLanguageCode(String languageCode) {
        // A null or unlisted code gives "English", so callers always receive a language name.
        if (languageCode == null) {
            return "English";
        }
        return supportedLanguages.containsKey(languageCode)? supportedLanguages.get(languageCode): "English";
    }
}
