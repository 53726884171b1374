// Stand-in for the Google Play services class of the same name (play-services-basement), which only forwards to the
// Play services program on a device; not available on this machine. The outcome of connecting to Play services.
package com.google.android.gms.common;

/**
 * Holds only SUCCESS, unlike Play services' many result codes.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
