/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId of the Firebase SDK, which runs inside Google
 * Play services and so not under Robolectric. The push token is made at random on first use and kept in
 * the app's own preferences, so an install has one token for its lifetime.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String PREFERENCES = "com.google.android.gms.appid";
    private static final String KEY_TOKEN = "token";

    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    /** Needs FirebaseApp.initializeApp first, like the real one. */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance());
    }

    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences preferences =
                    app.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = preferences.getString(KEY_TOKEN, null);
            // The real getToken gives null until a token has been fetched in the background, but
            // this stub makes one at once on the calling thread.
            if (token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                preferences.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }
}
