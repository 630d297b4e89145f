package com.obterex.sdk.bi.events;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * An event named by the game or the SDK; its own properties are added to the shared context.
 */
public class BiCustomEvent extends BiBaseEvent {

    public BiCustomEvent(String eventName, JSONObject customProperties) {
        this(eventName, EventTag.Custom, customProperties);
    }

    /**
     * A null customProperties gives an event with only the shared properties. A custom key with
     * the same name as one already in properties replaces it.
     */
    public BiCustomEvent(String eventName, EventTag eventTag, JSONObject customProperties) {
        super(eventName, eventTag);
        if (customProperties != null) {
            try {
                Iterator<String> keys = customProperties.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    properties.put(key, customProperties.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
