/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability of Google Play services, which does
 * not run under Robolectric. Play services here are these stand-ins, which are always installed.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS and the context is ignored; the real method checks the device's Play
        // services.
        return ConnectionResult.SUCCESS;
    }

    /** The errors a user can fix by installing, updating or enabling Play services. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED
                || errorCode == ConnectionResult.SERVICE_INVALID;
    }
}
