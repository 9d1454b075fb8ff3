/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback of the Google Maps Android API (Play
 * services), which does not run under Robolectric.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
