/*
 * Stand-in for com.google.android.gms.common.api.Result of Google Play services, which does not run
 * under Robolectric. What a PendingResult delivers.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
