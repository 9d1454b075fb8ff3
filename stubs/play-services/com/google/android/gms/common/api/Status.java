/*
 * Stand-in for com.google.android.gms.common.api.Status of Google Play services, which does not run
 * under Robolectric. The status code of a call into Play services.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Holds only a code; the real Status also has a message, a resolution and isSuccess.
 */
public final class Status implements Result {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    /**
     * Starts the screen that would resolve the problem. No status of these stand-ins carries such a
     * resolution, and the real method also returns at once without one.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
