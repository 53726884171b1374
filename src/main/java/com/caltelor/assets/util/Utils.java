package com.caltelor.assets.util;

import android.content.Context;
import android.net.ConnectivityManager;

public class Utils {

    /**
     * Same rule as RestClient.isOnline: true when there is an active network that is connected or
     * connecting.
     */
    public static boolean isOnline(Context n) {
        ConnectivityManager cm =
                (ConnectivityManager) n.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm.getActiveNetworkInfo() == null){
            return false;
        }
        return cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
}
