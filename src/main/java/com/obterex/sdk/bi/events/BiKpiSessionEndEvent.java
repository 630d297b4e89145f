package com.obterex.sdk.bi.events;

import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONException;

/**
 * KPI event for the end of a user's session, with its length in milliseconds.
 */
public class BiKpiSessionEndEvent extends BiBaseEvent {

    /**
     * The length is read when the event is built, so build it only once the session has ended.
     */
    public BiKpiSessionEndEvent() {
        super("session_end", EventTag.Core);
        try {
            properties.put("session_length", ContextUtils.getSessionLength());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
