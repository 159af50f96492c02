/*
 * Unlike the Maps library's Mercator projection, screen y here is linear in latitude.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps library, which is not served: maps the shown bounds linearly onto
 * the view, north at the top.
 */
public class Projection {

    private final LatLngBounds bounds;
    private final int width, height;

    Projection(LatLngBounds bounds, int width, int height) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double x = (location.longitude - bounds.southwest.longitude) / lngSpan() * width;
        double y = (bounds.northeast.latitude - location.latitude) / latSpan() * height;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(bounds.northeast.latitude - point.y * latSpan() / height,
                bounds.southwest.longitude + point.x * lngSpan() / width);
    }

    private double latSpan() {
        return bounds.northeast.latitude - bounds.southwest.latitude;
    }

    private double lngSpan() {
        return bounds.northeast.longitude - bounds.southwest.longitude;
    }
}
