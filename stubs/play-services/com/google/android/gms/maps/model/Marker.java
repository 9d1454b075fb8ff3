/*
 * Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps Android API (Play services),
 * which does not run under Robolectric. A marker on a GoogleMap: it keeps its position, icon, rotation,
 * title and visibility, and remove() takes it off the map's list of markers.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Keeps a marker's state for a GoogleMap, but it has no isVisible or getRotation, so those values
 * cannot be read back.
 */
public final class Marker {
    private final List<Marker> mapMarkers;
    private LatLng position;
    private BitmapDescriptor icon;
    private float rotation;
    private String title;
    private boolean visible = true;

    /**
     * Made by GoogleMap.addMarker, which passes the list of markers it keeps.
     */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.mapMarkers = mapMarkers;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.rotation = options.getRotation();
    }

    public void remove() {
        mapMarkers.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        this.position = latlng;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
