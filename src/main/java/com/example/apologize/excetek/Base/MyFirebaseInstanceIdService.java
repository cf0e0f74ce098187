/*
 * On each token refresh, reads the current Firebase instance-ID token, keeps it in
 * Common.firebaseID and stores it in the local database through MyDBHelper.
 */
package com.example.apologize.excetek.Base;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        Common.firebaseID = FirebaseInstanceId.getInstance().getToken();
        new MyDBHelper(this).InsertFireBaseID(Common.firebaseID);
        Log.e("", "refresh token");
    }
}
