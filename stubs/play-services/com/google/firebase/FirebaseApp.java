/*
 * Stand-in for com.google.firebase.FirebaseApp of the Firebase SDK, whose messaging runs inside Google
 * Play services and so not under Robolectric. It keeps the default app of the running Application.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Returns the default app, made on the first call. A new Application (a new process, and under
     * Robolectric a new test) gets a new default app.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // The result is never null here and no FirebaseOptions are read, whereas the real call
        // returns null when none are found.
        Context applicationContext = context.getApplicationContext();
        if (defaultApp == null || defaultApp.applicationContext != applicationContext) {
            defaultApp = new FirebaseApp(applicationContext);
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
