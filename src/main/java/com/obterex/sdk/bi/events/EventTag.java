package com.obterex.sdk.bi.events;

/**
 * The BI log a event goes to; the log server tag is the app tag followed by the suffix.
 */
public enum EventTag {
    /**
     * The server tag is the app tag plus the suffix. For example, app tag "game" with Finance
     * gives "game.finance".
     */
    Core(".core"),
    Finance(".finance"),
    Custom(".custom"),
    Action(".action");

    private final String tagSuffix;

    EventTag(String tagSuffix) {
        this.tagSuffix = tagSuffix;
    }

    /**
     * Get the suffix added to the app tag, such as ".core"
     * @return The tag suffix
     */
    public String getTagSuffix() {
        return tagSuffix;
    }
}
