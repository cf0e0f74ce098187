// Stand-in for Firebase's FirebaseInstanceId (firebase-iid is not served): the token is made once per
// install, on first request, and kept in the app's preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    static Context context;
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Never null here, unlike Firebase, which may return null.
     */
    public synchronized String getToken() {
        if (context == null) {
            if (token == null)
                token = UUID.randomUUID().toString().replace("-", "");
            return token;
        }
        SharedPreferences prefs = context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String saved = prefs.getString("token", null);
        if (saved == null) {
            saved = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", saved).apply();
        }
        return saved;
    }
}
