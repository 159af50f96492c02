package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3, which is not served: builds an empty hit.
 */
public class MapBuilder {

    public static MapBuilder createAppView() {
        return new MapBuilder();
    }

    /**
     * Empty; the library's holds the hit type.
     */
    public Map<String, String> build() {
        return new HashMap<>();
    }
}
