/*
 * Gives callers a static online check by passing the context to RestClient.isOnline.
 */
package com.caltelor.assets.util;

import android.content.Context;

public class Utils {

    /**
     * The rule of RestClient.isOnline: true when there is an active network that is connected or
     * connecting.
     */
    public static boolean isOnline(Context n) {
        return RestClient.isOnline(n);
    }
}
