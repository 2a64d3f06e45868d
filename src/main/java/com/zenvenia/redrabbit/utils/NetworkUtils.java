package com.zenvenia.redrabbit.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    private NetworkUtils() {
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isOnline(Context context) {
        NetworkInfo network = activeNetwork(context);
        return network != null && network.isConnected();
    }

    /**
     * The ConnectivityManager type of the connected network (TYPE_WIFI is 1), or -1 when offline.
     */
    public static int connectionType(Context context) {
        NetworkInfo network = activeNetwork(context);
        return network != null && network.isConnected() ? network.getType() : -1;
    }
}
