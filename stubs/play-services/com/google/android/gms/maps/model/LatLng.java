/*
 * Stand-in for com.google.android.gms.maps.model.LatLng of the Google Maps Android API (Play services),
 * which does not run under Robolectric. A geographic point; like the real class it clamps the latitude
 * to [-90, 90] and wraps the longitude into [-180, 180).
 */
package com.google.android.gms.maps.model;

/**
 * There is no value-based equals or hashCode here, unlike the real LatLng.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        if (-180.0 <= longitude && longitude < 180.0) {
            this.longitude = longitude;
        } else {
            this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        }
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
    }
}
