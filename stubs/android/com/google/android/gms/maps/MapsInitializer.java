package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the Google Maps library, which is not served: there is nothing to initialise.
 */
public final class MapsInitializer {

    public static void initialize(Context context) {
    }
}
