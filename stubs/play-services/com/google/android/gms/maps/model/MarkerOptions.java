/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions of the Google Maps Android API (Play
 * services), which does not run under Robolectric. What GoogleMap.addMarker builds a Marker from.
 */
package com.google.android.gms.maps.model;

/**
 * Carries only position, icon and rotation, and the real title and other options are absent.
 */
public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private float rotation;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latlng) {
        this.position = latlng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getRotation() {
        return rotation;
    }
}
