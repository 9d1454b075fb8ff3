/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps Android API (Play
 * services), which does not run under Robolectric. A marker image: it holds the bitmap or the drawable
 * resource id it was made from.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
