/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps Android API (Play services),
 * which does not run under Robolectric. A camera move made by CameraUpdateFactory; GoogleMap works out
 * the new camera from it, the current camera and the size of the map view.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (position != null) {
            return position;
        }
        if (target != null) {
            return CameraPosition.fromLatLngZoom(target, current.zoom);
        }
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                    + "Most likely, layout has not yet occured for the map view.");
        }
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) {
            // The box crosses the 180th meridian.
            east += 1.0;
        }
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        double zoomX = Math.log(Math.max(width - 2 * padding, 1) / ((east - west) * 256.0 * density)) / Math.log(2.0);
        double zoomY = Math.log(Math.max(height - 2 * padding, 1) / ((south - north) * 256.0 * density)) / Math.log(2.0);
        LatLng center = new LatLng(Projection.latitudeAt((north + south) / 2.0), Projection.longitudeAt((west + east) / 2.0));
        return CameraPosition.fromLatLngZoom(center, (float) Math.min(zoomX, zoomY));
    }
}
