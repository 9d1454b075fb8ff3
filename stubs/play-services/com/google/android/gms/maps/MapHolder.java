/*
 * Part of the stand-in for the Google Maps Android API (Play services), which does not run under
 * Robolectric: what MapFragment and SupportMapFragment share. It makes the fragment's MapSurface and
 * keeps getMapAsync callers that come before the view exists until it does.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class MapHolder {
    private MapSurface surface;
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

    View createView(Context context) {
        surface = new MapSurface(context);
        for (OnMapReadyCallback callback : waiting) {
            surface.deliver(callback);
        }
        waiting.clear();
        return surface;
    }

    void destroyView() {
        surface = null;
    }

    void getMapAsync(OnMapReadyCallback callback) {
        if (surface == null) {
            waiting.add(callback);
        } else {
            surface.deliver(callback);
        }
    }
}
