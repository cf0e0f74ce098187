package com.example.apologize.excetek.Base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWork {
    // True when there is an active network and it is connected.
    public static boolean CheckNetWorkState(Context context) {
        // Without the connectivity service the check gives false rather than failing.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
