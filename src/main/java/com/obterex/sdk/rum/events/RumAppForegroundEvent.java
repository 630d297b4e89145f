package com.obterex.sdk.rum.events;

/**
 * Records that the app came to the foreground.
 */
public class RumAppForegroundEvent extends RumBaseEvent {

    public RumAppForegroundEvent() {
        // Every instance carries this same name, set at construction.
        super("app_foreground");
    }
}
