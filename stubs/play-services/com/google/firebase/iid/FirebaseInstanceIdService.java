/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService of the Firebase SDK (no longer in the
 * served firebase-messaging, and run by Google Play services on a phone). The app's own subclass is a
 * plain Service; onTokenRefresh is called on it directly.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called when the push token has changed. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
