package com.dallarix.remix.mantul;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, for any component of the app. The application hands in its context
 * when it starts.
 */
public final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    static void init(Context appContext) {
        context = appContext;
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
