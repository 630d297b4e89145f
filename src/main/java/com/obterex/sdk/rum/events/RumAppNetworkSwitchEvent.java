/*
 * Builds a network_switch RUM event carrying the previous and the new network state in its
 * properties; a JSON error is only printed.
 */
package com.obterex.sdk.rum.events;

import org.json.JSONException;

public class RumAppNetworkSwitchEvent extends RumBaseEvent {

    public RumAppNetworkSwitchEvent(String sourceState, String currentState) {
        super("network_switch");
        try {
            properties.put("source_state", sourceState);
            properties.put("current_state", currentState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
