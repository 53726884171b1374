// Stand-in for the Google Play services class of the same name (play-services-location), not available on this
// machine. How often and how precisely fused location updates are wanted; the project builds one and requests nothing
// with it (its locations come from Android's LocationManager).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private long interval;
    private long fastestInterval;
    private int priority;

    private LocationRequest() {
    }

    /**
     * Fields start at zero here; Play services' create gives balanced power, a one-hour interval
     * and a ten-minute fastest interval.
     */
    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getPriority() {
        return priority;
    }
}
