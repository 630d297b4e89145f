package com.obterex.sdk.rum.events;

/**
 * Records that the app went to the background.
 */
public class RumAppBackgroundEvent extends RumBaseEvent {

    public RumAppBackgroundEvent() {
        // Every instance carries this same name, set at construction.
        super("app_background");
    }
}
