package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for Google Analytics v3, which is not served: hands out a tracker that sends nothing.
 */
public class EasyTracker {

    /**
     * New each call, unlike the library's single instance.
     */
    public static Tracker getInstance(Context context) {
        return new Tracker();
    }
}
