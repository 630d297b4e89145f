/*
 * Decides whether RUM events are sent. initialize reads a sample rate and four string lists from a
 * config, then fixes a per-install sampling decision that is drawn at random and persisted with
 * the rate, so it holds across launches until the rate changes. isEventShouldBeSent applies the
 * user blacklist, then the whitelists, and falls back to that decision. All state sits on the
 * singleton; before initialize the rate is 1.0, the lists are null and nothing is sampled out.
 */
package com.obterex.sdk.rum;

import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.utils.LocalStorageUtils;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class RumSampler {
    private static final String LOG_TAG = RumSampler.class.getSimpleName();
    private static final String KEY_RUM_IS_SAMPLED_OUT = "rum_is_sampled_out";
    private static final String KEY_RUM_SAMPLE_RATE = "rum_sample_rate";

    private static final RumSampler instance = new RumSampler();

    public static RumSampler getInstance() {
        return RumSampler.instance;
    }

    private double sampleRate = 1.0;
    private ArrayList<String> eventWhiteList = null;
    private ArrayList<String> serviceNameWhiteList = null;
    private ArrayList<String> userWhiteList = null;
    private ArrayList<String> userBlackList = null;
    private boolean isSampledOut = false;

    /**
     * Copies a JSON array into a list of string items; a null array gives null, which the later
     * checks read as no list at all rather than an empty one.
     */
    private ArrayList<String> convertJSONArrayToArrayList(JSONArray jsonArr) {
        ArrayList<String> list;
        if (jsonArr != null) {
            list = new ArrayList<>();
            for (int i = 0; i < jsonArr.length(); i++) {
                String item = jsonArr.optString(i);
                if (item != null) {
                    list.add(item);
                }
            }
        } else
            list = null;
        return list;
    }

    public void initialize(JSONObject config) throws Exception {
        if (config != null) {
            if (config.has("sample_rate")) {
                // optDouble falls back to 1.0 when the value is not a number; without the key the
                // previous rate stays.
                sampleRate = config.optDouble("sample_rate", 1.0);
            }

            // Each list is replaced on every call, so a config without one of these keys clears
            // that list to null.
            eventWhiteList = convertJSONArrayToArrayList(config.optJSONArray("event_white_list"));
            serviceNameWhiteList = convertJSONArrayToArrayList(config.optJSONArray("service_name_white_list"));
            userWhiteList = convertJSONArrayToArrayList(config.optJSONArray("user_white_list"));
            userBlackList = convertJSONArrayToArrayList(config.optJSONArray("user_black_list"));
        }

        isSampledOut = isUserSampledOut();
    }

    private boolean isUserSampledOut() {
        // The stored decision is reused while the stored rate, compared as a float, equals the
        // current rate; with nothing stored the defaults are false and 1.0, so a first run at rate
        // 1.0 keeps everything without a draw.
        boolean isSampledOut = LocalStorageUtils.retrieveBoolean(KEY_RUM_IS_SAMPLED_OUT, false);
        float sampleRateBefore = LocalStorageUtils.retrieveFloat(KEY_RUM_SAMPLE_RATE, 1.0f);

        if (sampleRateBefore != (float)sampleRate) {
            // For 0.25, Double.toString gives "0.25", 2 decimals, base 100; a draw of 1..100 above
            // 0.25*100 = 25 is sampled out, so 25 of 100 stay in.
            int baseNumber = (int) Math.pow(10, calculateDigitsAfterFloatingPoint(sampleRate));
            Random rand = new Random();
            // nextInt gives 0 to base-1, so the draw runs from 1 to base; at rate 1.0 the base is
            // 10 and no draw exceeds 10, so nothing is sampled out.
            int randomNumber = rand.nextInt(baseNumber) + 1;
            isSampledOut = randomNumber > (sampleRate * baseNumber);

            LocalStorageUtils.save(KEY_RUM_IS_SAMPLED_OUT, isSampledOut);
            LocalStorageUtils.save(KEY_RUM_SAMPLE_RATE, (float)sampleRate);
        }

        return isSampledOut;
    }

    /**
     * Counts the characters after the dot in Double.toString, so 0.5 gives 1 and 1.0 also gives 1.
     */
    private int calculateDigitsAfterFloatingPoint(double num) {
        String text = Double.toString(num);
        int integerPlaces = text.indexOf('.');

        return (integerPlaces < 0) ? 0 : text.length() - integerPlaces - 1;
    }

    /**
     * The blacklist wins over every whitelist, and an event, service or user whitelist match then
     * bypasses sampling. Empty ids match nothing, and without attributes or properties only the
     * sampling decision counts.
     */
    public boolean isEventShouldBeSent(RumBaseEvent event) {
        boolean shouldBeSent = true;

        if (event.getAttributes() != null && event.getProperties() != null) {
            String userId = event.getAttributes().optString("user_id");
            if (userBlackList != null && !userId.isEmpty() && userBlackList.contains(userId)) {
                return false;
            }

            String eventName = event.getAttributes().optString("event");
            if (eventWhiteList != null && !eventName.isEmpty() && eventWhiteList.contains(eventName)) {
                return shouldBeSent;
            }

            String serviceName = event.getProperties().optString("service_name");
            if ((serviceNameWhiteList != null && !serviceName.isEmpty() && serviceNameWhiteList.contains(serviceName)) ||
                    (userWhiteList != null && !userId.isEmpty() && userWhiteList.contains(userId))) {
                return shouldBeSent;
            }
        }

        return !this.isSampledOut;
    }
}
