package com.google.analytics.tracking.android;

import java.util.Map;

/**
 * Stand-in for Google Analytics v3, which is not served: setting and sending do nothing.
 */
public class Tracker {

    public void set(String key, String value) {
    }

    public void send(Map<String, String> params) {
    }
}
