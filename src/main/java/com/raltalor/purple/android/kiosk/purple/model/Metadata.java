package com.raltalor.purple.android.kiosk.purple.model;

import java.util.Map;

/**
 * The named properties of a kiosk item, as the kiosk server sends them.
 */
public final class Metadata {

    private final Map<String, String> properties;

    public Metadata(Map<String, String> properties) {
        // Keeps the caller's map itself, so later changes to it show through getProperties.
        this.properties = properties;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
