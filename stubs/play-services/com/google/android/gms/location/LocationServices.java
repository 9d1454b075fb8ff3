/*
 * Stand-in for com.google.android.gms.location.LocationServices of Google Play services, which does not
 * run under Robolectric. Its settings check answers from the device's location providers: SUCCESS when
 * each request's provider is on (GPS for high accuracy, the network provider for the others), else
 * RESOLUTION_REQUIRED. The answer reaches the callback on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("LocationServices.API");

    public static final SettingsApi SettingsApi = new SettingsApi() {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                LocationSettingsRequest locationSettingsRequest) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            int code = LocationSettingsStatusCodes.SUCCESS;
            for (LocationRequest request : locationSettingsRequest.locationRequests) {
                String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                        ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                if (!manager.isProviderEnabled(provider)) {
                    // This RESOLUTION_REQUIRED carries no resolution, so nothing can be shown; the
                    // real result carries one to turn location on.
                    code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
                }
            }
            final LocationSettingsResult result = new LocationSettingsResult(new Status(code));
            return new PendingResult<LocationSettingsResult>() {
                @Override
                public void setResultCallback(final ResultCallback<? super LocationSettingsResult> callback) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            };
        }
    };

    private LocationServices() {
    }
}
