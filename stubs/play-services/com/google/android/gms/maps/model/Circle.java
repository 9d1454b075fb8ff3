/*
 * Stand-in for com.google.android.gms.maps.model.Circle of the Google Maps Android API (Play services),
 * which does not run under Robolectric. A circle on a GoogleMap: it keeps its centre, radius (metres) and
 * colours, and remove() takes it off the map's list of circles.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> mapCircles;
    private final LatLng center;
    private double radius;
    private final int fillColor;
    private final int strokeColor;

    /**
     * Made by GoogleMap.addCircle, which passes the list of circles it keeps.
     */
    public Circle(CircleOptions options, List<Circle> mapCircles) {
        this.mapCircles = mapCircles;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
    }

    public void remove() {
        mapCircles.remove(this);
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
