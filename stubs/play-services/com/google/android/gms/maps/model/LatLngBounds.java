/*
 * Stand-in for com.google.android.gms.maps.model.LatLngBounds of the Google Maps Android API (Play
 * services), which does not run under Robolectric. A box given by its south-west and north-east corners.
 */
package com.google.android.gms.maps.model;

/**
 * Holds a corner pair only, without the real Builder, contains or getCenter.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
