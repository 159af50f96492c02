package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps library, which is not served: either fits the camera to bounds or
 * centres it on a point, keeping the shown span.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final LatLngBounds bounds;

    CameraUpdate(LatLng target, LatLngBounds bounds) {
        this.target = target;
        this.bounds = bounds;
    }

    LatLngBounds apply(LatLngBounds shown) {
        // Shown exactly, not widened to the view's aspect ratio.
        if (bounds != null)
            return bounds;
        LatLng center = shown.getCenter();
        double dLat = target.latitude - center.latitude;
        double dLng = target.longitude - center.longitude;
        return new LatLngBounds(new LatLng(shown.southwest.latitude + dLat, shown.southwest.longitude + dLng),
                new LatLng(shown.northeast.latitude + dLat, shown.northeast.longitude + dLng));
    }
}
