/*
 * Registers itself with both providers once, at construction, and forwards every fix, cached or
 * live, as a fresh Message through the same path, sendLocation. Nothing is queued or filtered here
 * beyond the platform's time and distance limits. Fixes from GPS and network therefore arrive
 * interleaved, and the receiver tells them apart by Type. stopUpdates must be called when the
 * service ends, or the listener stays registered.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Location source of ScanTaxiService. Fixes from the GPS and network providers of the framework
 * LocationManager are sent to the service's messenger as what 1 with the String values Type
 * (provider), Altitude, Latitude, Longtitude and Precision (accuracy in metres). The last known
 * fix of each provider is sent at once. The constructor does not throw: a provider that is
 * missing or not permitted is only logged.
 */
public class LocationTracker implements LocationListener {
    // At most one update every 5 s, and only after a move of at least 10 m.
    private static final long MIN_TIME = 5000;
    private static final float MIN_DISTANCE = 10;
    private Messenger messenger;
    private LocationManager locationManager;

    /**
     * requestLocationUpdates without a Looper argument delivers callbacks on the calling thread's
     * looper, so the constructor must run on a thread that has one, such as the main thread.
     */
    public LocationTracker(Service service, Messenger messenger) {
        this.messenger = messenger;
        locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        // With no location service, stopUpdates later has nothing to remove and returns.
        if (locationManager == null) return;
        startProvider(LocationManager.GPS_PROVIDER);
        startProvider(LocationManager.NETWORK_PROVIDER);
    }

    private void startProvider(String provider) {
        try {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                // The cached fix is sent before registering, so the receiver gets a position at
                // once even if no new fix arrives; that position may be old.
                sendLocation(last);
            }
            locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
        } catch (SecurityException | IllegalArgumentException ex) {
            Log.e("iTaxi", "Location provider " + provider + ": " + ex.getMessage());
        }
    }

    public void stopUpdates() {
        if (locationManager != null) {
            // Removes the registrations for both providers in one call.
            locationManager.removeUpdates(this);
        }
    }

    private void sendLocation(Location location) {
        Message msg = Message.obtain();
        msg.what = 1;
        Bundle b = new Bundle();
        // The concatenation turns a null provider into "null" rather than storing a null value.
        b.putString("Type", "" + location.getProvider());
        b.putString("Altitude", String.valueOf(location.getAltitude()));
        b.putString("Latitude", String.valueOf(location.getLatitude()));
        // The key is spelled "Longtitude", and the receiver must read it with that exact spelling.
        b.putString("Longtitude", String.valueOf(location.getLongitude()));
        b.putString("Precision", String.valueOf(location.getAccuracy()));
        msg.setData(b);
        try {
            // RemoteException means the receiving side is gone; the fix is dropped after logging.
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e("iTaxi", "Location not sent: " + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        sendLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
