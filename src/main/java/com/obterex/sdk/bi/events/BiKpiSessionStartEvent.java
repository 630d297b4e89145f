package com.obterex.sdk.bi.events;

/**
 * KPI event for the start of a user's session.
 */
public class BiKpiSessionStartEvent extends BiBaseEvent {

    /**
     * This goes to the core log and carries no properties of its own.
     */
    public BiKpiSessionStartEvent() {
        super("session_start", EventTag.Core);
    }
}
