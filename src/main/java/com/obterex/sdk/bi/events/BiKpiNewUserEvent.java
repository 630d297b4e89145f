package com.obterex.sdk.bi.events;

/**
 * KPI event for a newly registered user.
 */
public class BiKpiNewUserEvent extends BiBaseEvent {

    /**
     * This goes to the core log and carries no properties of its own.
     */
    public BiKpiNewUserEvent() {
        super("new_user", EventTag.Core);
    }
}
