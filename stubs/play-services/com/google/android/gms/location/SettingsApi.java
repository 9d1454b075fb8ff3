/*
 * Stand-in for com.google.android.gms.location.SettingsApi of Google Play services, which does not run
 * under Robolectric. Checks whether the device's location settings suit a set of location requests.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface SettingsApi {
    PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest locationSettingsRequest);
}
