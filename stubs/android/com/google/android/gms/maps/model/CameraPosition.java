package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps library, which is not served: only the camera's target is kept.
 */
public final class CameraPosition {

    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
