package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps library, which is not served.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
