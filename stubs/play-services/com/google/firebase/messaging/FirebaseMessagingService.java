/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService of the Firebase SDK, whose pushes
 * come through Google Play services and so not under Robolectric. The app's own subclass is a plain
 * Service; a push is delivered by calling onMessageReceived on it with a RemoteMessage.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each push that reaches the app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
