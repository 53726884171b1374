// Stand-in for the Google Play services class of the same name (play-services-basement), not available on this
// machine. The callers compare activity result codes with SUCCESS.
package com.google.android.gms.common.api;

/**
 * Defines only SUCCESS here.
 */
public class CommonStatusCodes {
    public static final int SUCCESS = 0;
}
